/*
 * Singleton that binds to two remote services in the same app package: one for Bluetooth
 * operations and one for access-point operations. It relays their callbacks to the registered
 * BtListener and ScanListener. A Bluetooth connect event must pass a UUID check, background and
 * auth rules, a wireless-mode check and a not-registered check before an RFCOMM connection is
 * requested. A successful RFCOMM callback schedules a one-minute rescan. AP credentials are cached
 * here, and an AP stop or failure clears them and disconnects the current Bluetooth device. btOpt
 * and apOpt stay null until the service connections arrive, so every remote call does nothing
 * before then.
 */
package wireless;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.auth.AuthManager;
import app.auth.ContextUtils;
import app.config.ConfigManager;
import app.config.GlobalDataManager;

import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.main.view.MainActivity;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class WirelessManager {
    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance always
     * returns this one object.
     */
    private static final WirelessManager instance = new WirelessManager();
    /**
     * A non-empty apSsid is what enableAp treats as "AP started"; disconnectBtOnApStop and deInit
     * reset it to empty.
     */
    private String apSsid = "";
    private String apPassword = "";
    private Context context;
    private BtListener listener;
    private ScanListener scanListener;

    /**
     * Set by init from the channel id and static, so it keeps its value across deInit and a later
     * init. It stays empty for unlisted channels, and then no Bluetooth service is bound or
     * unbound.
     */
    private static String btServiceAction = "";
    private BtOptService btOpt;
    /**
     * MAC address passed to the remote disconnect call. onBtConnected sets it before connecting
     * and onRfcommConnected sets it again. onBtDisconnected clears it.
     */
    private String currBtMac = "";
    /**
     * Set only by the rescan timer task and cleared by the next onRfcommConnected, so a connection
     * that comes from a rescan does not start yet another timer.
     */
    boolean retryScan = false;
    Timer scanTimer;

    private int btState = 0;// 0-disconn,1-connecting, 2-connected

    /**
     * Registered with the remote Bluetooth service in btConn.onServiceConnected; until then none
     * of these methods fire.
     */
    private BtCallback btCallback = new BtCallback.BtOptCallbackStub() {
        @Override
        public void onBtEvent() {
            if (listener != null) {
                listener.onBtEvent();
            }
        }

        @Override
        public void onBtDisconnected(String btMac, String name) {
            AppLog.logInfoMessage(TAG, " onBtDisConnected, mac:" + btMac);

            // The MAC is cleared before listeners run, so a disconnect they trigger from here
            // passes an empty address.
            currBtMac = "";
            if (scanListener != null) {
                scanListener.onBtDisconnected();
            }

            btState = 0;
            if (listener != null) {
                listener.onConnectionChanged(false, btMac);
            }
            GlobalDataManager.getInstance().setBtConnected(false);
        }

        @Override
        public void onGetData(byte[] recvData) {
            AppLog.logInfoMessage(TAG, " onGetData, ");
            if (listener != null) {
                listener.onDataReceived(recvData);
            }
        }

        @Override
        public void onRfcommConnected(String mac, String name,
                      boolean conned) {
            Log.i("zj", " rfCom conn, mac:" + mac + ", suc:" + conned);
            currBtMac = mac;

            if (listener != null) {
                listener.onConnectionChanged(conned, mac);
            }
            // Set to 2 after the listener is told, whatever value conned carries.
            btState = 2;

            // a retry-triggered connection does not schedule another retry
            if (retryScan) {
                retryScan = false;
            } else {
                scheduleRetryScan();
            }
        }

        @Override
        public void onBtConnected(String btMac, String btName,
                      String[] uuids, boolean justNow) {
            Log.i("zj", " onBtConn, btMac:" + btMac
                    + ", name:" + btName + ", justNow:" + justNow + ",ipRun:" + GlobalDataManager.getInstance().isRegistered());

            // Marked connected before any filtering, so a device that is ignored below still
            // counts as connected globally.
            GlobalDataManager.getInstance().setBtConnected(true);
            if (uuids == null || uuids.length == 0
                    || TextUtils.isEmpty(btMac)) {
                Log.i("zj", "onBtConnect uuids null, return! ");
                return;
            }

            LocalBtDev btDev = new LocalBtDev();
            btDev.setAddress(btMac);
            btDev.setUuids(uuids);
            btDev.setName(btName);

            // Only devices whose UUIDs pass checkTargetDev go on; a null or empty UUID list
            // already returned above.
            if (!checkTargetDev(btDev)) {
                Log.i("zj", "onBtConnect: not iPhone! return ");
                return;
            }

            boolean ifAuthed = AuthManager.getInstance().isLocalAuthed(context);
            Activity activity = AppApplication.getCurrentActivity();
            // A null current activity is treated as running in the background, where a connection
            // proceeds only if background connection is enabled.
            if (activity == null && !GlobalDataManager.getInstance().isBgConnEnabled()) {
                Log.i("zj", "onBtConnect, onBg, bgConn=false, return! ");
                return;
            }

            // In the background without local auth, the main screen is launched with the "toAuth"
            // task instead of connecting. A foreground app without auth continues past this check.
            if (!ifAuthed && activity == null) {
                Log.i("zj", " onBtConnect, not auth, toAuth ");
                MainActivity.launchWithTodo(AppApplication.getInstance().getApplicationContext(),
                        "toAuth");
                return;
            }

            if (!ContextUtils.isWirelessMode()) {
                Log.i("zj", "onBtConnect, Wireless-cp NOT Support! regMode:" + ConfigManager.getRegMode());
                return;
            }

            // 根据通道设置默认值
            boolean bgConnDisable = false;
            if ("qiding".equalsIgnoreCase(ContextUtils.getApkTdChannelId())) {
                bgConnDisable = true;
                Log.i("zj", "CHANNEL-qiding persist.sys.zlink.wcp.bgc.disa default:true");
            }
            // 具体由系统定制值设置, 默认值如上
            bgConnDisable = SystemProperties.getBoolean("persist.sys.zlink.wcp.bgc.disa", bgConnDisable);
            // For the one channel matched above with the property unset, the value is true and
            // background connects stop here; a system property value of false lets them continue.
            if (activity == null && bgConnDisable) {
                Log.i("zj", "BT-DEV-IGNORE! persist.sys.zlink.wcp.bgc.disa: " + bgConnDisable + ", and zlink in-background.");
                return;
            }

            // btState becomes 1 and the MAC is stored before the request. connectRfcomm's return
            // value is not used here; the outcome arrives later through onRfcommConnected.
            if (!GlobalDataManager.getInstance().isRegistered()) {//不在carplay主界面才启动bluetoothopt
                btState = 1;
                currBtMac = btMac;
                Log.i("zj", " onBtConnect, ifAuthed:" + ifAuthed
                        + ",mCurrBtMac:" + currBtMac);
                connectRfcomm(btDev);
            } else {
                AppLog.logInfoMessage(TAG, " carplay in session,so not to Rfcomm ");
            }
        }

        @Override
        public void onDiscoverable(int timeOutSec) {
            AppLog.logInfoMessage(TAG, " discoverAble, timeOutSec:" + timeOutSec);
            if (scanListener != null) {
                scanListener.onDiscoverable(timeOutSec);
            }
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean,
                float aFloat, double aDouble, String aString) {
        }
    };

    /**
     * Any pending timer is cancelled first, so at most one rescan is pending, and a new Timer is
     * built because a cancelled java.util.Timer cannot schedule again. After 60000 ms the task
     * runs on the timer's own thread and rescans only when not registered.
     */
    private void scheduleRetryScan() {
        if (scanTimer != null) {
            scanTimer.cancel();
        }

        // BT-scan-Timer
        scanTimer = new Timer();
        Log.i("zj", " Timer, 60s-later check is to scan-BT ");
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!GlobalDataManager.getInstance().isRegistered()) {
                    Log.i("zj", " RETRY to scan-BT.");
                    WirelessManager.this.retryScan = true;
                    scanNow();
                } else {
                    Log.i("zj", " phone Running, donot to scan-BT ");
                }
            }
        }, 60000);
    }

    /**
     * Turns the binder into btOpt and registers btCallback. If registration throws, btOpt stays
     * set but no callbacks will arrive.
     */
    ServiceConnection btConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("zj", " btOpt onServiceConnected, name:" + name);
            btOpt = BtOptService.ApiStub.asInterface(service);
            try {
                btOpt.registerCallback(btCallback);
            } catch (RemoteException e) {
                AppLog.logInfoMessage(TAG, " onServiceConnected, Err");
                AppLog.logException(TAG, e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("zj", " btOpt onServiceDisconnected, ");
            // Any call made after this point does nothing until onServiceConnected provides a new
            // binder.
            btOpt = null;
        }
    };

    ApOptService apOpt = null;
    ServiceConnection apConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("zj", " apOpt onServiceConnected, name:" + name);
            apOpt = ApOptService.ApOptServiceStub.asInterface(service);
            try {
                apOpt.registerCallback(apCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: ", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("zj", " apOpt onServiceDisconnected, ");
            apOpt = null;
        }
    };

    /**
     * Internal AP listener: only onStarted reaches the outside, as BtListener.onApStarted. Stop
     * only logs and open failure does nothing.
     */
    ApListener apListener = new ApListener() {
        @Override
        public void onStarted() {

            Log.i("zj", " onStarted, ");
            if (listener != null) {
                listener.onApStarted();
            }
        }

        @Override
        public void onStopped() {
            AppLog.logInfoMessage(TAG, " user stop AP ");
        }

        @Override
        public void onOpenFailed() {
        }

    };
    private static final String TAG = "WirelessManager";
    /**
     * Registered with the remote AP service. Credentials are stored before apListener.onStarted,
     * so a listener can read them through getApSsid and getApPassword. Stop and open failure both
     * go through disconnectBtOnApStop first.
     */
    ApCallback apCallback = new ApCallback.ApCallbackStub() {

        @Override
        public void onApInfo(String ssid, String pwd) {
            apSsid = ssid;
            apPassword = pwd;
            apListener.onStarted();
        }

        @Override
        public void onApStopped() {
            disconnectBtOnApStop();
            apListener.onStopped();
        }

        @Override
        public void onApOpenFailed() {
            disconnectBtOnApStop();
            apListener.onOpenFailed();
        }

        // 不用
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
        }
    };

    /**
     * The receiver built here handles the same three AP events as apCallback, matching action
     * names case-insensitively. Missing extras leave apSsid null, which TextUtils.isEmpty treats
     * as empty.
     */
    private WirelessManager() {

        BroadcastReceiver apInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Log.i("zj", " onReceive, " + ContextUtils.describeIntentExtras(intent));

                String action = intent.getAction();
                if ("com.zlink.apinfo"
                        .equalsIgnoreCase(action)) {
                    apSsid = intent.getStringExtra("ssid");
                    apPassword = intent.getStringExtra("pwd");
                    apListener.onStarted();
                } else if ("com.zlink.apstoped"
                        .equalsIgnoreCase(action)) {
                    disconnectBtOnApStop();
                    apListener.onStopped();
                } else if ("com.zlink.apopenfaild"
                        .equalsIgnoreCase(action)) {
                    disconnectBtOnApStop();
                    apListener.onOpenFailed();
                }
            }
        };
    }

    /**
     * Enabling with a non-empty SSID reports started at once without a remote call. Otherwise
     * startAp is requested and the SSID arrives later through apCallback.onApInfo. Disabling with
     * an empty SSID returns at once. With apOpt null, neither branch reaches the service and no
     * callback follows.
     */
    private void enableAp(Context context, boolean toEnable, ApListener listener) {
        Log.i("zj", " enableAp, enable:" + toEnable);

        if (toEnable) {
            if (!TextUtils.isEmpty(apSsid)) {
                Log.i("zj",
                        " enableAp, AP already started, return.");
                if (listener != null) {
                    listener.onStarted();
                }
                return;
            }
            try {
                if (apOpt != null) {
                    apOpt.startAp();
                }
            } catch (Exception e) {
                AppLog.logException(TAG, e);
            }
        } else {
            if (TextUtils.isEmpty(apSsid)) {
                Log.i("zj",
                        " enableAp, AP already stoped, return.");

                return;
            }
            try {
                if (apOpt != null) {
                    apOpt.stopAp();
                }
            } catch (Exception e) {
                AppLog.logException(TAG, e);
            }
        }
    }

    public static WirelessManager getInstance() {
        return instance;
    }

    /**
     * The credentials are cleared first so a later enableAp(true) asks the service again. Any
     * btState above 0 (connecting or connected) disconnects currBtMac. btState itself is only
     * reset when onBtDisconnected arrives.
     */
    private void disconnectBtOnApStop() {
        apPassword = "";
        apSsid = "";

        if (btState == 2) {
            AppLog.logInfoMessage(TAG, " =========================== set ifCanResendBtPaired =TURE! ");
        }

        if (btState > 0) {
            if (btOpt != null) {
                try {
                    AppLog.logInfoMessage(TAG, " Ap disabled, so auto disconn BT.");
                    btOpt.disconnect(currBtMac);
                } catch (RemoteException e) {
                    AppLog.logException(TAG, e);
                }
            }
        }
    }

    /**
     * Requires an earlier init, because context is dereferenced. The Bluetooth service is unbound
     * only under the same non-empty action that made init bind it. Nulling context lets a later
     * init run again.
     */
    public void deInit() {
        if (!TextUtils.isEmpty(btServiceAction)) {
            Log.d("zj", "deInit: unbind btopt");
            context.unbindService(btConn);
        }

        Log.d("zj", "deInit: unbind apopt");
        context.unbindService(apConn);
        context = null;
        apSsid = "";
        apPassword = "";
    }

    /**
     * The result comes back through btCallback.onDiscoverable, which passes the service's timeout
     * to the ScanListener.
     */
    public void requestDiscoverable(
            int timeoutSeconds) {
        AppLog.logInfoMessage(TAG, " reqScanAble remainS: "
                + timeoutSeconds);
        if (btOpt != null) {
            try {
                btOpt.makeDiscoverable();
            } catch (RemoteException e) {
                AppLog.logException(TAG, e);
            }
        }
    }

    /**
     * A non-null context means init already ran, and the call returns without rebinding. Example:
     * a channel in the second case group selects the btrawapi action, while an unlisted channel
     * leaves the action empty and binds only the AP service.
     */
    public void init(Context context) {
        Log.i("zj", " init, ");
        if (this.context != null) {
            Log.i("zj", " init, already inited! ");
            return;
        }

        this.context = context;
        String channelId = ContextUtils.getApkTdChannelId();
        if (!TextUtils.isEmpty(channelId)) {
            switch (channelId) {
                case "cyvivik":
                case "hengchangtong":
                    btServiceAction = "com.cyvivik.zlink.wireless.btopt.btsocket";
                    break;
                case "zhuxiansm":
                case "nuoweida":
                case "quzhida":
                case "jiahuibo":
                case "quzhida_b":
                    btServiceAction = "com.cyvivik.zlink.wireless.btopt.btrawapi";
                    break;
                case "qiding":
                    btServiceAction = "com.cyvivik.zlink.wireless.btopt.btlocalsocket";
                    break;
            }
        }

        if (!TextUtils.isEmpty(btServiceAction)) {
            Intent serviceIntent = new Intent();
            serviceIntent.setPackage("com.cyvivik.zlink");
            serviceIntent.setAction(btServiceAction);
            // The application context is kept so the bindings are not tied to the caller's
            // lifetime; deInit unbinds through this same object.
            this.context = this.context.getApplicationContext();
            this.context.bindService(serviceIntent, btConn, Activity.BIND_AUTO_CREATE);
        }

        Log.i("zj", " to bind ap service.");
        Intent intent = new Intent();
        intent.setPackage("com.cyvivik.zlink");
        intent.setAction("com.cyvivik.zlink.wireless.apopt.ApOptService");
        this.context = this.context.getApplicationContext();

        this.context.bindService(intent, apConn, Activity.BIND_AUTO_CREATE);
    }

    public void setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public void setListener(BtListener listener) {
        this.listener = listener;
    }

    /**
     * buf must be non-null because its length is logged. The data is dropped without notice when
     * the service is not bound.
     */
    public void sendData(byte[] buf) {
        AppLog.logInfoMessage(TAG, " sendData:" + buf.length);
        if (btOpt != null) {
            try {
                btOpt.sendData(buf);
            } catch (RemoteException e) {
                AppLog.logException(TAG, e);
            }
        }
    }

    /**
     * Fails for a null device or a null or empty UUID array; otherwise ContextUtils.checkUuidMatch
     * decides.
     */
    public boolean checkTargetDev(LocalBtDev btDev) {
        AppLog.logInfoMessage(TAG, " checkIfTargetDev, dev:" + btDev);
        boolean ifRight = false;
        if (btDev == null || btDev.getUuids() == null
                || btDev.getUuids().length == 0) {
            Log.i("zj", " checkIfTargetDev, uuid err. return");
            ifRight = false;
        } else {
            ifRight = ContextUtils.checkUuidMatch(btDev.getUuids());
        }
        return ifRight;
    }

    /**
     * Pending connection attempts are stopped before the current device is disconnected; a null
     * MAC is sent as an empty string.
     */
    public void disconnectTargetBtDev() {
        Log.i("zj", " disconnectTargetBtDev, btOpt null?"
                + (btOpt == null)
                + " mCurrBtMac:" + currBtMac);
        if (btOpt != null) {
            try {
                btOpt.stopConnect();
                btOpt.disconnect(currBtMac == null ? "" : currBtMac);
            } catch (RemoteException e) {
                AppLog.logException(TAG, e);
            }
        }
    }

    /**
     * Returns false when the device or service is missing or the remote call throws; otherwise
     * returns the service's own result.
     */
    public boolean connectRfcomm(LocalBtDev localBtDev) {
        Log.i("zj", " toConnRfCom, localBtDev is: "
                + (localBtDev == null ? "Null." : "NOT-NULL"));

        boolean isConnect = false;
        if (localBtDev != null && btOpt != null) {
            try {
                isConnect = btOpt.connectRfcomm(localBtDev.getAddress(), "00000000-deca-fade-deca-deafdecacafe");
            } catch (RemoteException e) {
                Log.e("zj", e.getMessage());
            }
        }

        return isConnect;
    }

    public void startAp() {
        Log.i("zj", " enableAp, ");
        enableAp(context, true, apListener);
    }

    /**
     * Returns "" when the service is unbound or reports an empty address. If the remote call
     * throws, the preset literal is formatted instead.
     */
    public String getLocalBtMac() {
        AppLog.logInfoMessage(TAG, " getLocalBtMac, ");
        if (btOpt == null) {
            return "";
        }

        String btAddress = "00:11:22:33:44:55";
        try {
            btAddress = btOpt.getLocalBtMac();
            Log.i("zj", "getLocalBtMac: '" + btAddress + "'");
            AppLog.logInfoMessage(TAG, " =========== getLocalBtMac, mac:" + btAddress);
        } catch (RemoteException e) {
            AppLog.logException(TAG, e);
        }

        if (TextUtils.isEmpty(btAddress)) {
            return "";
        }

        // Every non-hex character is stripped and the rest upper-cased. Example:
        // "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF", then "AA:BB:CC:DD:EE:FF" after the loop
        // below.
        String hexDigits = btAddress.replaceAll("[^0-9a-fA-F]", "").toUpperCase();
        StringBuffer buffer = new StringBuffer();

        // regroup the hex digits in pairs separated by ':'
        int j;
        // Each step copies two digits and adds ':' only if more digits follow; a leftover single
        // digit at the end is never copied.
        for (int i = 0; i + 1 < hexDigits.length(); i = j) {
            j = i + 2;
            buffer.append(hexDigits.substring(i, j));
            if (j < hexDigits.length()) {
                buffer.append(":");
            }
        }
        // A result that does not match the pattern only triggers a toast on the stored context;
        // the string is still returned.
        if (!buffer.toString().matches("([A-f0-9]{2}:){5}[A-F0-9]{2}")) {
            Log.e("zj", "Not a correct mac address");
            Toast toast = Toast.makeText(context, "Not a correct mac address", Toast.LENGTH_SHORT);
            toast.show();
        }

        return buffer.toString();
    }

    public String getApSsid() {
        return apSsid;
    }

    public String getApPassword() {
        return apPassword;
    }

    /**
     * Called both by callers and by the rescan timer thread; it does nothing while btOpt is null.
     */
    public void scanNow() {
        Log.i("zj", "scanNowBt btOpt null?"
                + (btOpt == null));
        if (btOpt != null) {
            try {
                btOpt.scanNow();
            } catch (RemoteException e) {
                Log.e("zj", "wirelessMan scanNowBt Err!", e);
            }
        }

    }

    /**
     * Set through setScanListener and fed by btCallback's discoverable and disconnect events.
     */
    public interface ScanListener {
        void onDiscoverable(int timeoutSeconds);

        void onBtDisconnected();
    }

    /**
     * Holds what onBtConnected collected for one device; equality depends only on the address.
     */
    public static class LocalBtDev {
        private String address;
        private String[] uuids;
        private String name;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setUuids(String[] uuids) {
            this.uuids = uuids;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String[] getUuids() {

            return uuids;

        }

        /**
         * Addresses compare case-insensitively. A device with a null address is never equal to
         * anything, itself included.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof LocalBtDev)) {
                return false;
            }

            if (getAddress() == null) {
                return false;
            }

            return getAddress().equalsIgnoreCase(((LocalBtDev) obj).getAddress());
        }

        @Override
        public String toString() {
            return "LocalBtDev{" +
                    "address='" + address + '\'' +
                    ", uuids=" + Arrays.toString(uuids) +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * Implemented by the internal apListener field and passed into enableAp.
     */
    public interface ApListener {
        void onStarted();

        void onStopped();

        void onOpenFailed();
    }

    /**
     * The single listener set through setListener. btCallback feeds its Bluetooth events and
     * apListener feeds onApStarted.
     */
    public interface BtListener {
        void onBtEvent();

        void onApStarted();

        void onConnectionChanged(boolean success, String btAddress);

        void onDataReceived(byte[] data);
    }
}
