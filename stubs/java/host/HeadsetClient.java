/*
 * Stand-in for the head unit's Bluetooth HEADSET_CLIENT profile (the hidden BluetoothHeadsetClient,
 * profile 16), which Robolectric does not have: phones connect and disconnect through it as the BT
 * stack reports them (the headset-client connection-state broadcast), and disconnect(device), which
 * the app calls by reflection, drops the phone. It registers itself as the adapter's proxy for 16.
 */
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class HeadsetClient implements BluetoothProfile {
    public static final String ACTION = "android.bluetooth.headsetclient.profile.action.CONNECTION_STATE_CHANGED";

    private final Context context;
    private final List<BluetoothDevice> connected = new ArrayList<>();

    public HeadsetClient(Context context) {
        this.context = context;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(16, this);
    }

    public synchronized void connect(BluetoothDevice device) {
        connected.add(device);
        report(device, STATE_CONNECTED);
    }

    public synchronized boolean disconnect(BluetoothDevice device) {
        for (BluetoothDevice d : connected) {
            if (d.getAddress().equals(device.getAddress())) {
                connected.remove(d);
                report(d, STATE_DISCONNECTED);
                return true;
            }
        }
        return false;
    }

    private void report(BluetoothDevice device, int state) {
        context.sendBroadcast(new Intent(ACTION).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(EXTRA_STATE, state));
    }

    @Override
    public synchronized List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>(connected);
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        // The states are ignored: this stub always gives the connected phones, where
        // BluetoothProfile gives only the devices in those states.
        return getConnectedDevices();
    }

    @Override
    public synchronized int getConnectionState(BluetoothDevice device) {
        return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED;
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
