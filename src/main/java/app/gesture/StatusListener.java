/*
 * Callback for toggling an enabled state and receiving status messages tagged with an integer
 * type.
 */
package app.gesture;

public interface StatusListener {
    public void setEnabled(boolean enabled);

    public void notifyStatus(String message, int type);
}
