package app.bt.common.wireless;

/**
 * The BT backend API under the name the Microntek backend imports (its own class is named
 * BtOptService); the nested ApiStub is wireless.BtOptService's.
 */
public interface IBtOptService extends wireless.BtOptService {
}
