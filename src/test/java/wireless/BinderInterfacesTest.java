package wireless;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each wireless binder interface called through its Proxy, as from another process: the Stub gets the
 * arguments, the caller the results, and a callback handed over reaches its own Stub.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BinderInterfacesTest {
    final List<String> calls = new ArrayList<>();

    void call(Object... what) {
        calls.add(Arrays.deepToString(what));
    }

    /** The binder as another process holds it: no local interface, every call through transact. */
    static IBinder remote(IBinder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void btInterfacesRoundTrip() throws RemoteException {
        BtCallback cb = BtCallback.BtOptCallbackStub.asInterface(remote(new BtCallback.BtOptCallbackStub() {
            public void onBtEvent() { call("event"); }
            public void onBtDisconnected(String mac, String name) { call("disc", mac, name); }
            public void onGetData(byte[] data) { call("data", data); }
            public void onRfcommConnected(String mac, String uuid, boolean ok) { call("rfcomm", mac, uuid, ok); }
            public void onBtConnected(String mac, String name, String[] uuids, boolean now) { call("conn", mac, name, uuids, now); }
            public void onDiscoverable(int s) { call("discoverable", s); }
            public void basicTypes(int i, long l, boolean b, float f, double d, String s) { call(i, l, b, f, d, s); }
        }));
        BtOptService bt = BtOptService.ApiStub.asInterface(remote(new BtOptService.ApiStub() {
            BtCallback registered;
            public void registerCallback(BtCallback c) throws RemoteException {
                registered = c;
                c.onBtConnected("M", "N", new String[] {"U1", "U2"}, true);
            }
            public void scanNow() throws RemoteException { registered.onBtEvent(); }
            public int makeDiscoverable() { return 30; }
            public boolean stopConnect() { call("stop"); return true; }
            public boolean disconnect(String mac) { call("disconnect", mac); return true; }
            public boolean connectRfcomm(String mac, String uuid) { call("connect", mac, uuid); return true; }
            public boolean sendData(byte[] data) { call("send", data); return true; }
            public String getLocalBtMac() { return "00:11:22:33:44:55"; }
            public boolean getIfBtEnable() { return true; }
            public void enableAdapter() { call("enable"); }
            public void setBtName(String name) { call("name", name); }
            public void basicTypes(int i, long l, boolean b, float f, double d, String s) { call(i, l, b, f, d, s); }
        }));
        assertTrue(bt.getClass().getName().endsWith("Proxy"));
        bt.registerCallback(cb);
        bt.scanNow();
        assertEquals(30, bt.makeDiscoverable());
        assertTrue(bt.stopConnect() && bt.disconnect("M") && bt.connectRfcomm("M", "U") && bt.sendData(new byte[] {1, 2})
                && bt.getIfBtEnable());
        assertEquals("00:11:22:33:44:55", bt.getLocalBtMac());
        bt.enableAdapter();
        bt.setBtName("HU");
        bt.basicTypes(1, 2L, true, 3f, 4d, "s");
        cb.onBtDisconnected("M", "N");
        cb.onGetData(new byte[] {3});
        cb.onRfcommConnected("M", "U", true);
        cb.onDiscoverable(300);
        cb.basicTypes(5, 6L, false, 7f, 8d, null);
        assertEquals(Arrays.asList("[conn, M, N, [U1, U2], true]", "[event]", "[stop]", "[disconnect, M]",
                "[connect, M, U]", "[send, [1, 2]]", "[enable]", "[name, HU]", "[1, 2, true, 3.0, 4.0, s]",
                "[disc, M, N]", "[data, [3]]", "[rfcomm, M, U, true]", "[discoverable, 300]",
                "[5, 6, false, 7.0, 8.0, null]"), calls);
    }

    @Test
    public void apInterfacesRoundTrip() throws RemoteException {
        ApCallback cb = ApCallback.ApCallbackStub.asInterface(remote(new ApCallback.ApCallbackStub() {
            public void onApInfo(String ssid, String pwd) { call("info", ssid, pwd); }
            public void onApStopped() { call("stopped"); }
            public void onApOpenFailed() { call("failed"); }
            public void basicTypes(int i, long l, boolean b, float f, double d, String s) { call(i, l, b, f, d, s); }
        }));
        ApOptService ap = ApOptService.ApOptServiceStub.asInterface(remote(new ApOptService.ApOptServiceStub() {
            ApCallback registered;
            public void registerCallback(ApCallback c) { registered = c; }
            public void startAp() throws RemoteException { registered.onApInfo("carplay-wifi", "12345678"); }
            public void stopAp() throws RemoteException { registered.onApStopped(); }
            public void basicTypes(int i, long l, boolean b, float f, double d, String s) { call(i, l, b, f, d, s); }
        }));
        assertTrue(ap.getClass().getName().endsWith("Proxy"));
        ap.registerCallback(cb);
        ap.startAp();
        ap.stopAp();
        ap.basicTypes(1, 2L, true, 3f, 4d, "s");
        cb.onApOpenFailed();
        cb.basicTypes(5, 6L, false, 7f, 8d, null);
        assertEquals(Arrays.asList("[info, carplay-wifi, 12345678]", "[stopped]", "[1, 2, true, 3.0, 4.0, s]",
                "[failed]", "[5, 6, false, 7.0, 8.0, null]"), calls);
    }
}
