/*
 * Stand-in for the Microntek head unit's Bluetooth service (android.microntek.mtcser/.BlueToothService,
 * interface vendor.bt.remote.BtRemoteService) and its com.microntek.bt.report broadcasts, which the
 * app's Microntek backend (com.cyvivik.zlink.wireless.btservice.BtOptService) binds and listens to.
 * It holds the phone it is given: connectPhone / rfcommUp change that state and send the broadcast
 * the head unit would send. The host registers it for COMPONENT.
 */
package standin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vendor.bt.remote.BtRemoteService;

public class MicrontekBtService extends BtRemoteService.BtRemoteServiceStub {
    public static final ComponentName COMPONENT = new ComponentName("android.microntek.mtcser",
            "android.microntek.mtcser.BlueToothService");
    public static final String ACTION_REPORT = "com.microntek.bt.report";

    private final Context context;
    private byte connectState;
    private long address;
    private String name;
    private final List<String> uuids = new ArrayList<>();

    public MicrontekBtService(Context context) {
        this.context = context;
    }

    /**
     * A phone connects: mac as "AA:BB:CC:DD:EE:FF", uuids as the phone lists them.
     */
    public synchronized void connectPhone(String mac, String phoneName, String... phoneUuids) {
        address = Long.parseLong(mac.replace(":", ""), 16);
        name = phoneName;
        uuids.clear();
        uuids.addAll(Arrays.asList(phoneUuids));
        connectState = 1;
        report(new Intent().putExtra("connect_state", 1).putExtra("phone_uuids", phoneUuids));
    }

    /** The phone's RFCOMM (SPP) link is up. */
    public void rfcommUp() {
        report(new Intent().putExtra("spp_state", 2));
    }

    private void report(Intent intent) {
        intent.setAction(ACTION_REPORT);
        Log.i("mtcser", "report " + intent.getExtras());
        context.sendBroadcast(intent);
    }

    @Override
    public synchronized void sendRequest(String request) {
        Log.i("mtcser", "sendRequest " + request);
    }

    /**
     * The getters answer from the state held here, so there is nothing to refresh.
     */
    @Override
    public void refreshState() {
        Log.i("mtcser", "refreshState");
    }

    @Override
    public synchronized byte getConnectState() {
        return connectState;
    }

    @Override
    public synchronized String getNowDeviceName() {
        return name;
    }

    @Override
    public synchronized long getNowDeviceAddress() {
        return address;
    }

    @Override
    public synchronized List<String> getNowDeviceUuids() {
        return new ArrayList<>(uuids);
    }
}
