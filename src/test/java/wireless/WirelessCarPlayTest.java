/*
 * Drives the app's wireless module end to end under Robolectric. Each test picks a channel, which
 * restarts WirelessManager and the Bluetooth backend service it starts. It then feeds Bluetooth,
 * Wi-Fi and daemon events, and checks what the daemon receives through rule.await and what the
 * phone's RFCOMM socket receives. The main test walks one launch through two backends in order,
 * because singletons from that launch outlive a test in the sandbox. The other tests check the
 * channel-to-service table, a mode change with no callback registered, a serial line split across
 * reads, and a device with no UUIDs.
 */
package wireless;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;

import com.cyvivik.zlink.StandIns;
import com.cyvivik.zlink.main.view.MainActivity;
import com.cyvivik.zlink.wireless.btservice.BtLocalSocketService;
import com.cyvivik.zlink.wireless.btservice.BtSerialFileOptService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import host.HeadUnit;
import host.HeadsetClient;
import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: wireless CarPlay through WirelessManager, the channel's BT backend, APService and DeamonService,
 * against the daemon stand-in.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WirelessCarPlayTest {
    /**
     * The UUID the RFCOMM socket is made for; in wirelessCarPlay only the phone that advertises it
     * besides HFP gets a connected socket.
     */
    static final String IAP2 = "00000000-deca-fade-deca-deafdecacafe";
    static final String HFP = "0000111e-0000-1000-8000-00805f9b34fb";

    @Rule
    public StandIns rule = new StandIns();

    Application app = RuntimeEnvironment.getApplication();

    /**
     * The app as built for channel (its manifest TD_CHANNEL_ID): the wireless module, started on the
     * manifest's channel when the app was created, is started again on this one.
     */
    public static void channel(Application app, String channel) {
        // Writes the channel to both the package meta-data and the system property, then calls
        // deInit before init so the manager, already started when the app was created, picks its
        // backend again; backendByChannel relies on init starting the BT backend service first and
        // ApOptService second.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("TD_CHANNEL_ID", channel);
        ShadowSystemProperties.override("rw.zlink.channel", channel);
        WirelessManager.getInstance().deInit();
        WirelessManager.getInstance().init(app);
    }

    /** Activated with reg mode W, the launcher on screen and talking to the daemon. */
    private void start(String channel) {
        ShadowLog.stream = System.out;
        channel(app, channel);
        StandIns.activate(app, "WLA");
        Host.launch(MainActivity.class);
        // Gives the launcher 1.5 s of real time, in 50 ms host steps with the main looper running,
        // before any event is fed.
        Host.run(1500);
    }

    /**
     * Every phone is named iPhone, so only the UUID list tells the two phones in wirelessCarPlay
     * apart.
     */
    private static BluetoothDevice phone(String mac, String... uuids) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ParcelUuid[] parcels = new ParcelUuid[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            parcels[i] = ParcelUuid.fromString(uuids[i]);
        }
        shadowOf(d).setName("iPhone");
        shadowOf(d).setUuids(parcels);
        return d;
    }

    /**
     * The stock-Android backend (channel zhuxiansm) whole, the AP from BT info and from the openAp todo,
     * then the default channel's Microntek backend up to the vendor's RFCOMM call. One launch: the app's
     * singletons (LogicManager's binding) outlive a test in Robolectric's sandbox.
     */
    @Test
    public void wirelessCarPlay() throws Exception {
        // Set before start so the head unit MAC reported to the daemon in the BT MAC line is this
        // address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        HeadsetClient hfp = new HeadsetClient(app);
        start("zhuxiansm");
        BluetoothDevice headset = phone("11:22:33:44:55:66", HFP);
        // The test later feeds this socket and reads from it as the phone's end; while only an HFP
        // device is connected it must stay unconnected.
        BluetoothSocket socket = headset.createRfcommSocketToServiceRecord(UUID.fromString(IAP2));
        hfp.connect(headset);
        Host.run(500);
        assertFalse(socket.isConnected());

        BluetoothDevice iphone = phone("A4:5E:60:11:22:33", HFP, IAP2);
        hfp.connect(iphone);
        assertEquals("BT MAC 00:11:22:AA:BB:CC", rule.await("BT MAC", 3000));
        assertEquals("BT CONNECTED", rule.await("BT CONNECTED", 3000));
        assertTrue(socket.isConnected());
        // Bytes the phone sends reach the daemon as hex: {1, 2, 3} shows up as RFCOMM 010203.
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {1, 2, 3});
        assertEquals("RFCOMM 010203", rule.await("RFCOMM", 3000));
        // The reverse path: the daemon's rfcomm 0a0b must arrive on the socket as bytes 10 and 11;
        // the loop below polls in 50 ms host steps, for up to 3 s, until both bytes are there.
        rule.daemon.command("rfcomm 0a0b");
        InputStream toPhone = shadowOf(socket).getOutputStreamSink();
        for (int t = 0; t < 3000 && toPhone.available() < 2; t += 50) {
            Host.run(50);
        }
        byte[] got = new byte[2];
        toPhone.read(got);
        assertArrayEquals(new byte[] {10, 11}, got);
        // The daemon's btdisconnect must drop the phone from the headset-client profile and close
        // the socket; the wait ends as soon as the phone is gone.
        rule.daemon.command("btdisconnect");
        for (int t = 0; t < 3000 && hfp.getConnectedDevices().contains(iphone); t += 50) {
            Host.run(50);
        }
        assertFalse(hfp.getConnectedDevices().contains(iphone));
        assertFalse(socket.isConnected());

        // With this property set, the AP is opened through the app's mock path; the empty
        // WifiConfiguration means no hotspot is configured yet.
        ShadowSystemProperties.override("persist.sys.zlink.mock.openap", "true");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiApConfiguration(new WifiConfiguration());
        // btinfo must lead to APINFO for the daemon and to the mock's SSID being written into the
        // AP configuration.
        rule.daemon.command("btinfo 00:11:22:AA:BB:CC HU A4:5E:60:11:22:33 iPhone");
        assertEquals("APINFO ssid=carplay-wifi psk=12345678", rule.await("APINFO", 3000)); // the mock's
        assertEquals("carplay-wifi", wifi.getWifiApConfiguration().SSID);
        wifi.setWifiApConfiguration(new WifiConfiguration());
        MainActivity.launchWithTodo(app, "openAp");
        Host.run(500);
        assertEquals("carplay-wifi", wifi.getWifiApConfiguration().SSID);
        // The AP-enabled broadcast makes the app send APINFO again, now with the key the AP
        // actually holds.
        app.sendBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_ENABLED));
        // no hotspot was configured: the AP got a random key, and the phone learns it from the AP info
        String key = wifi.getWifiApConfiguration().preSharedKey;
        // The key is passed as the assertion message, so a failure shows what was generated; it
        // must be exactly 16 lowercase hex digits.
        assertTrue(key, key.matches("[0-9a-f]{16}"));
        assertEquals("APINFO ssid=carplay-wifi psk=" + key, rule.await("APINFO", 3000));

        // BTAddr is stored without separators; the Microntek backend must report it as
        // 00:11:22:33:44:AA, colon-separated and upper case.
        Settings.System.putString(app.getContentResolver(), "BTAddr", "0011223344aa");
        // Switching to the default channel restarts the manager on the Microntek backend, which
        // binds the service HeadUnit.attach registered.
        channel(app, "cyvivik");
        Host.run(500);
        // Cleared so the btopt check below sees only messages from this connection.
        ShadowLog.clear();
        HeadUnit.microntek.connectPhone("04:5E:60:11:22:33", "iPhone", HFP, IAP2); // a MAC with a leading zero
        Host.run(500);
        // The backend must ask the vendor service for RFCOMM with the MAC exactly as given,
        // leading zero kept, and with the IAP2 UUID.
        assertTrue(ShadowLog.getLogsForTag("btopt").stream()
                .anyMatch(l -> l.msg.contains("connRfComm, mac:04:5E:60:11:22:33,uuid:" + IAP2)));
        // Reporting RFCOMM up must make the backend tell the daemon the head unit MAC and the
        // connection.
        HeadUnit.microntek.rfcommUp();
        assertEquals("BT MAC 00:11:22:33:44:AA", rule.await("BT MAC", 3000));
        assertEquals("BT CONNECTED", rule.await("BT CONNECTED", 3000));
    }

    @Test
    public void backendByChannel() {
        // Each row pairs a channel with the backend class init must start. The first started
        // service is resolved through the package manager to compare class names; the next one
        // must be ApOptService, started by action.
        String[][] table = {{"cyvivik", "BtOptService"}, {"zhuxiansm", "BtRawApiService"}, {"qiding", "BtLocalSocketService"}};
        for (String[] row : table) {
            shadowOf(app).clearStartedServices();
            channel(app, row[0]);
            Intent bt = shadowOf(app).getNextStartedService();
            assertEquals(row[0], "com.cyvivik.zlink.wireless.btservice." + row[1],
                    app.getPackageManager().resolveService(bt, 0).serviceInfo.name);
            assertEquals("com.cyvivik.zlink.wireless.apopt.ApOptService", shadowOf(app).getNextStartedService().getAction());
        }
    }

    /** The qiding backend: a BT mode change that comes before any client's callback is no crash. */
    @Test
    public void qidingModeChangeBeforeACallback() {
        // Only create runs, so no callback is registered when the change for the Bluetooth module
        // URI is notified; idling the main looper delivers it, and the test passes if nothing
        // throws.
        Robolectric.buildService(BtLocalSocketService.class).create();
        app.getContentResolver().notifyChange(Uri.parse("content://com.stt.sttprovider/moudle/Bluetooth/p"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The serial backend: a line the device hands over in two reads is still one message. */
    @Test
    public void serialLineSplitAcrossReads() throws Exception {
        BtSerialFileOptService service = Robolectric.buildService(BtSerialFileOptService.class).create().get();
        PipedOutputStream device = new PipedOutputStream();
        // The service's read stream is replaced by a pipe so the test can write as the device; the
        // field name must match the service's own field.
        ReflectionHelpers.setField(service, "rfInputStream", new PipedInputStream(device));
        List<byte[]> got = new CopyOnWriteArrayList<>();
        ((BtOptService) service.onBind(new Intent())).registerCallback(new BtCallback.BtOptCallbackStub() {
            @Override public void onGetData(byte[] data) {
                got.add(data);
            }
            @Override public void onBtEvent() {}
            @Override public void onBtDisconnected(String mac, String name) {}
            @Override public void onRfcommConnected(String mac, String name, boolean up) {}
            @Override public void onBtConnected(String mac, String name, String[] uuids, boolean justNow) {}
            @Override public void onDiscoverable(int seconds) {}
            @Override public void basicTypes(int i, long l, boolean b, float f, double d, String s) {}
        });
        // SI0a, then 300 ms later 0b with CRLF: the service must wait for the line end and deliver
        // one message whose hex 0a0b gives 10 and 11, without the leading SI.
        device.write("SI0a".getBytes());
        device.flush();
        Thread.sleep(300);
        device.write("0b\r\n".getBytes());
        device.flush();
        // Real sleeps and a CopyOnWriteArrayList are used because onGetData may run on a thread
        // other than the test's.
        for (int t = 0; t < 3000 && got.isEmpty(); t += 50) {
            Thread.sleep(50);
        }
        // Exactly one delivery; two would mean the first read was passed on as a message of its
        // own.
        assertEquals(1, got.size());
        assertArrayEquals(new byte[] {10, 11}, got.get(0));
    }

    @Test
    public void noUuidsIsNoTarget() {
        // An empty UUID array, not null, must make checkTargetDev return false rather than throw.
        WirelessManager.LocalBtDev dev = new WirelessManager.LocalBtDev();
        dev.setUuids(new String[0]);
        assertFalse(WirelessManager.getInstance().checkTargetDev(dev));
    }
}
