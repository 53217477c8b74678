/*
 * Runs a bound service that turns the device's Wi-Fi hotspot on and off and reports its SSID and
 * key to a single registered remote callback. Requests arrive through the binder's startAp/stopAp
 * or through two custom broadcast actions, and both choose a path by platform level: reflective
 * setWifiApEnabled below 7.1, ConnectivityManager tethering from 7.1 up. If the hotspot is already
 * up or coming up with an unusable stored config, the path stops it and sets a pending flag. The
 * AP-state receiver then sees the disabled or failed state and calls the same path again to enable
 * it. A state listener reads the live config and hands credentials to the callback, or clears them
 * on stop or failure.
 */
package com.cyvivik.zlink.wireless.apservice;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import wireless.ApCallback;
import wireless.ApOptService;
import app.config.GlobalDataManager;
import app.auth.ContextUtils;
import app.util.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;

public class APService extends Service {
    /**
     * Every onBind returns this one binder, so all clients share it and the single callback slot
     * below.
     */
    LocalBinder binder = new LocalBinder();
    /**
     * One slot, written by registerCallback; a later registration replaces the earlier one, and
     * while it is null results are only logged.
     */
    ApCallback remoteCallback = null;

    /**
     * Drives the two-step restart: a disabled or failed AP state consumes at most one pending
     * flag, checked in the order above-7.1, legacy, broadcast. Only when no flag is set is the
     * event reported as a stop.
     */
    private BroadcastReceiver apStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("apopt", " mBtServiceReceiver onReceive a:" + action);
            // Dumps every extra into one log line, so each AP-state broadcast shows its previous
            // state and reason keys too.
            if (intent.getExtras() != null && intent.getExtras().keySet() != null) {
                String str = "";
                for (String key : intent.getExtras().keySet()) {
                    str = str + " " + key + " ='" + intent.getExtras().get(key) + "', ";
                }
                Log.i("apopt", " onReceive, Extras: " + str);
            }
            if (WifiManager.WIFI_AP_STATE_CHANGED_ACTION.equalsIgnoreCase(action)) {
                // A missing extra reads as 0, which matches none of the handled AP states and
                // falls to default.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0);
                Log.i("zj", " state changed, state:" + state);
                switch (state) {
                    case WifiManager.WIFI_AP_STATE_ENABLED: {
                        // Ready is reported on every enabled broadcast, including the one that
                        // ends a restart, so the callback receives the corrected credentials at
                        // that point.
                        apListener.onReady();
                    }
                    break;
                    case WifiManager.WIFI_AP_STATE_DISABLED:
                    case WifiManager.WIFI_AP_STATE_FAILED: {

                        // The flag is cleared before re-enabling so a second disabled broadcast
                        // cannot start another round; the called method clears it again and may
                        // set it anew if the AP is still up.
                        if (restartPending) {
                            restartPending = false;
                            Log.i("zj", " step2, ENABLE-AP-AGAIN (os >= 7.1)");
                            setApAbove71(true);
                        } else if (legacyRestartPending) {
                            legacyRestartPending = false;
                            Log.i("zj", " step2, ENABLE-AP-AGAIN (os <= 7.0)");
                            setApLegacy(true);
                        } else if (broadcastRestartPending) {
                            broadcastRestartPending = false;
                            Log.i("zj", " step2, ENABLE-AP-AGAIN ( by broadcast!)");
                            setApByBroadcast(true);
                        } else {
                            // Only a stop that no restart was waiting on clears the credentials
                            // and reaches the callback as a stop.
                            apListener.onChange();
                        }

                    }
                    break;
                    default:
                        break;
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equalsIgnoreCase(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                Log.i("zj", " state changed, state:" + state);
                switch (state) {
                    case WifiManager.WIFI_STATE_DISABLED: {
                        // Below 7.1 the station Wi-Fi is switched off before the AP starts, so its
                        // disabled broadcast can also finish a pending legacy restart; setApLegacy
                        // clears the flag, so whichever broadcast comes first does the restart.
                        if (legacyRestartPending) {
                            setApLegacy(true);
                        }
                    }
                    break;

                }
            } else if ("com.zlink.startap".equalsIgnoreCase(action)) {
                // Broadcast requests take the same level-dependent paths as the binder calls.
                startAp();
            } else if ("com.zlink.stopap".equalsIgnoreCase(action)) {
                stopAp();
            }
        }
    };

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    /**
     * Guards ssid and password, the above-7.1 enable sequence and the listener callbacks; the
     * pending flags and the legacy path are used outside it.
     */
    Object lock = new Object();
    private Handler handler;
    /**
     * Credentials given to the callback; empty means no hotspot is known to be up. They are filled
     * by loadApCredentials on each start, refreshed from the live config on ready, and cleared on
     * stop or failure.
     */
    String ssid = "", password = "";

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("apopt", "onBind: ");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the looper of the thread running onCreate, the main thread, so the reflective
        // tethering result is delivered there.
        handler = new Handler();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        Log.i("apopt", " started ");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zlink.startap");
        filter.addAction("com.zlink.stopap");
        filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Only senders holding the app's own signature permission (and the system) reach it.
        registerReceiver(apStateReceiver, filter, "com.cyvivik.zlink.permission.AP_CONTROL", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("apopt", "onDestroy: ");
        // Pairs with the registration in onCreate; after this no start or stop broadcasts reach
        // the service.
        unregisterReceiver(apStateReceiver);
    }

    private void startAp() {
        loadApCredentials();
        Log.i("apopt", " SDK_INT:" + Build.VERSION.SDK_INT + ", N_MR1:" + Build.VERSION_CODES.N_MR1);
        // N_MR1 is API 25, so 7.0 and older go through the reflective legacy call and 7.1 and
        // newer through tethering.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            setApLegacy(true);
        } else {
            setApAbove71(true);
        }
    }

    private void stopAp() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            setApLegacy(false);
        } else {
            setApAbove71(false);
        }
    }


    /**
     * Prefers the stored hotspot config when both SSID and key are set. Otherwise it uses a fixed
     * SSID and a fresh 16-hex-digit key, e.g. nextLong 255 formats as 00000000000000ff. On
     * SecurityException both fields keep their previous values and a toast is shown.
     */
    private void loadApCredentials() {
        try {
            WifiConfiguration configuration = wifiManager.getWifiApConfiguration();
            if (configuration != null && !TextUtils.isEmpty(configuration.SSID) && !TextUtils.isEmpty(configuration.preSharedKey)) {
                ssid = configuration.SSID;
                password = configuration.preSharedKey;
            } else {
                ssid = "carplay-wifi";
                // No configured hotspot: a random key, which the AP info hands to the phone.
                password = String.format("%016x", new SecureRandom().nextLong());
            }
        } catch (SecurityException e) {
            Log.e("apopt", "zj WifiManager getWifiApCFG Err.", e);
            AppUtils.showToast(GlobalDataManager.getInstance().getToast(), "zj WifiManager getWifiApCFG Err.");
        }
    }

    /**
     * Unlike loadApCredentials, it leaves the fields unchanged when the live config lacks an SSID
     * or key, and it lets exceptions propagate; onReady catches them.
     */
    private void refreshApCredentials() {
        WifiConfiguration configuration = wifiManager.getWifiApConfiguration();
        if (configuration != null && !TextUtils.isEmpty(configuration.SSID) && !TextUtils.isEmpty(configuration.preSharedKey)) {
            ssid = configuration.SSID;
            password = configuration.preSharedKey;
        }
    }

    /**
     * Hands the hotspot work to whatever receives the app's command broadcast, and checks the
     * current state first so it does not send a redundant start.
     */
    private void setApByBroadcast(boolean toEnableAP) {
        Log.i("apopt", "optApByBroadcast: " + (toEnableAP ? "enable-ap" : "disable-ap"));
        broadcastRestartPending = false;
        if (toEnableAP) {
            WifiConfiguration configuration = wifiManager.getWifiApConfiguration();
            // Only the SSID and key are checked here; the key-management bits are not, unlike the
            // other two paths.
            boolean ssidIsNull = TextUtils.isEmpty(configuration.SSID) || TextUtils.isEmpty(configuration.preSharedKey);
            int apState = wifiManager.getWifiApState();
            // Up or coming up with missing credentials: send a stop and set the flag, so the
            // disabled broadcast sends the start command afterward.
            if (ssidIsNull && (apState == WifiManager.WIFI_AP_STATE_ENABLED || apState == WifiManager.WIFI_AP_STATE_ENABLING)) {
                broadcastRestartPending = true;
                Log.i("apopt", "ap-opened but ssid or pwd empty! Stop-AP-first! return!");
                sendStopApBroadcast();
                return;
            }

            if (!ssidIsNull && apState == WifiManager.WIFI_AP_STATE_ENABLED) {
                apListener.onReady();
                Log.i("apopt", " ap-already-opened, return!");
                return;
            } else if (!ssidIsNull && apState == WifiManager.WIFI_AP_STATE_ENABLING) {
                Log.i("apopt", " ap-is-enabling, return!");
                return;
            }

            // Disabled, disabling or failed states fall through to a start command carrying the
            // current ssid and password fields.
            sendStartApBroadcast();
        } else {
            sendStopApBroadcast();
        }
    }

    /**
     * Below 7.1, drives the hidden setWifiApEnabled(config, enable) by reflection. Any exception
     * thrown here, such as a missing method or a null config when enabling, ends in onFail.
     */
    private void setApLegacy(boolean toEnableAP) {
        try {
            legacyRestartPending = false;
            WifiConfiguration configuration = wifiManager.getWifiApConfiguration();
            Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            if (toEnableAP) {
                // needReset means the stored config lacks an SSID, a key or the WPA2-PSK bit, so a
                // running AP must be restarted with the service's own values.
                boolean needReset = TextUtils.isEmpty(configuration.SSID) || TextUtils.isEmpty(configuration.preSharedKey)
                        || !configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK);
                Log.i("apopt", " os below_7.1, toEnableAP :" + (toEnableAP) + ", needRestAp:" + (needReset) + ", ssid:" +
                        configuration.SSID + ", pwd:" + (TextUtils.isEmpty(configuration.preSharedKey) ? "" : "***")
                        + ", akm:" + configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK));

                int state = wifiManager.getWifiApState();
                //enable-ap & (ssid or pwd NULL), restart ap!
                //enableing & (ssid or pwd NULL), restart ap!
                configuration.SSID = ssid;
                // The copy is overwritten before the state check, so both the stop call and the
                // later enable pass the service's ssid and password with WPA2-PSK as the only key
                // management.
                configuration.preSharedKey = password;
                configuration.allowedKeyManagement.clear();
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
                // Enabled with a good config only reports ready. With a bad config it stops first,
                // and the AP-disabled broadcast calls back here to enable.
                if (WifiManager.WIFI_AP_STATE_ENABLED == state) {
                    if (needReset) {
                        Log.i("apopt", " os < 7.1, ap-info should reset! " + "step1 STOP-AP-FIRST!");
                        legacyRestartPending = true;
                        setWifiApEnabled.invoke(wifiManager, configuration, false);
                    } else {
                        Log.i("apopt", "<7.1 toEnableAP, Ap is opened.");
                        apListener.onReady();
                    }
                    return;
                } else if (WifiManager.WIFI_AP_STATE_ENABLING == state) {
                    if (needReset) {
                        Log.i("apopt", " os < 7.1, ap-info should reset! " + "step1 STOP-AP-FIRST!");
                        legacyRestartPending = true;
                        setWifiApEnabled.invoke(wifiManager, configuration, false);
                    } else {
                        Log.i("apopt", "<7.1 toEnableAP, Ap is opening.");
                    }
                    return;
                }
                int wifiState = wifiManager.getWifiState();
                // Station Wi-Fi that is enabled, enabling or disabling is switched off through
                // reflective setWifiEnabled(false); the result is only logged and the AP enable
                // follows without waiting.
                if (wifiState == WifiManager.WIFI_STATE_DISABLING || wifiState == WifiManager.WIFI_STATE_ENABLED
                        || wifiState == WifiManager.WIFI_STATE_ENABLING) {
                    Method m = wifiManager.getClass().getMethod("setWifiEnabled", boolean.class);
                    boolean wifiCloseRs = (boolean) m.invoke(wifiManager, false);
                    Log.i("apopt", " set WifiDisable, " + " wifiCloseRs:" + wifiCloseRs);
                }
                Log.i("apopt", " ApOpt :" + (toEnableAP ? " To Enable-Ap " : "To Stop-Ap"));
                // A false result is only logged; success or failure later shows up as an AP-state
                // broadcast.
                boolean rs = (boolean) setWifiApEnabled.invoke(wifiManager, configuration, true);
                Log.i("apopt", "ApOpt, rs:" + rs);
            } else {
                setWifiApEnabled.invoke(wifiManager, configuration, false);
            }
        } catch (Exception e) {
            Log.e("zj", " enable ap err101", e);
            apListener.onFail();
        }
    }

    private void setApAbove71(boolean toEnableAP) {
        // Cleared before taking the lock, so a re-entry from the receiver starts from a reset
        // flag.
        restartPending = false;
        synchronized (lock) {
            if (toEnableAP) {
                // hotspot 配置信息
                WifiConfiguration configuration = wifiManager.getWifiApConfiguration();

                // Same test as the legacy path: a missing SSID, a missing key or no WPA2-PSK bit
                // marks the stored config as unusable.
                boolean needReset = TextUtils.isEmpty(configuration.SSID) || TextUtils.isEmpty(configuration.preSharedKey)
                        || !configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK);
                Log.i("apopt", " toEnableAP7_1_above, toEnableAP :" + (toEnableAP) + ", needRestAp:" + (needReset) + ", ssid:" +
                        configuration.SSID + ", pwd:" + (TextUtils.isEmpty(configuration.preSharedKey) ? "" : "***")
                        + ", akm:" + configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA2_PSK));
                //enable-ap & (ssid or pwd NULL), restart ap!
                //enableing & (ssid or pwd NULL), restart ap!
                int state = wifiManager.getWifiApState();
                if (WifiManager.WIFI_AP_STATE_ENABLED == state) {
                    if (needReset) {
                        Log.i("apopt", " ssid:" + configuration.SSID + ", pwd:"
                                + (TextUtils.isEmpty(configuration.preSharedKey) ? "" : "***") +
                                ", both SHOULD-NOT-NULL, " + "step1 STOP-AP-FIRST!");
                        restartPending = true;
                        // Stops tethering; once the AP reports disabled or failed, the receiver
                        // sees restartPending and calls this method again.
                        connectivityManager.stopTethering(ConnectivityManager.TYPE_MOBILE);
                    } else {
                        Log.i("apopt", " toEnableAP, Ap is opened.");
                        apListener.onReady();
                    }
                    return;
                } else if (WifiManager.WIFI_AP_STATE_ENABLING == state) {
                    if (needReset) {
                        Log.i("apopt", " ssid:" + configuration.SSID + ", pwd:"
                                + (TextUtils.isEmpty(configuration.preSharedKey) ? "" : "***") +
                                ", both should NOT-NULL, " + "stop-ap-first!");
                        restartPending = true;
                        connectivityManager.stopTethering(ConnectivityManager.TYPE_MOBILE);
                    } else {
                        Log.i("apopt", " toEnableAP, Ap is opening.");
                    }
                    return;
                } else if (needReset) {
                    configuration.SSID = ssid;
                    configuration.preSharedKey = password;
                    configuration.allowedKeyManagement.clear();
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
                    try {
                        Log.i("apopt", "toEnableAP, " + " setWifiApConfiguration ! " + configuration);
                        wifiManager.setWifiApConfiguration(configuration);
                    } catch (SecurityException e) {
                        Log.e("apopt", "zj WifiManager setWifiApCFG Err." + e.getMessage());
                        AppUtils.showToast(GlobalDataManager.getInstance().getToast(), "zj WifiManager setWifiApCFG Err.");
                    }
                } else {
                    Log.i("apopt", "toEnableAP, configuration no-need-update, skip it!  " + configuration);
                }
                // Exactly API 25 uses the reflective service call; later levels call
                // ConnectivityManager.startTethering with a callback.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    startTetheringReflect();
                } else {
                    startTetheringCallback();
                }
            } else {
                connectivityManager.stopTethering(ConnectivityManager.TYPE_MOBILE);
            }
        }
    }

    /**
     * Carries whatever ssid and password hold at send time, so a start sent after a stop cleared
     * them has empty values.
     */
    private void sendStartApBroadcast() {

        Intent intent = new Intent();
        intent.setAction("com.cyvivik.zlink");
        intent.putExtra("command", "OS_START_AP");
        intent.putExtra("ssid", ssid);
        intent.putExtra("password", password);
        getApplicationContext().sendBroadcast(intent);
    }

    private void sendStopApBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.cyvivik.zlink");
        intent.putExtra("command", "OS_STOP_AP");
        getApplicationContext().sendBroadcast(intent);
    }

    // Starts tethering through the hidden connectivity service by reflection
    private void startTetheringReflect() {
        try {
            // Reads the manager's private mService field and calls startTethering(int,
            // ResultReceiver, boolean) on it by reflection. Class.forName on the object's own
            // class name yields that same runtime class. Any failure is logged and shown as a
            // toast, not sent to onFail.
            Field iConnMgrField = connectivityManager.getClass().getDeclaredField("mService");
            iConnMgrField.setAccessible(true);
            Object iConnMgr = iConnMgrField.get(connectivityManager);
            Class<?> iConnMgrClass = Class.forName(iConnMgr.getClass().getName());

            Method startTethering = iConnMgrClass.getMethod("startTethering", int.class,
                    ResultReceiver.class, boolean.class);

            // The result code is only logged along with the live SSID; readiness still comes from
            // the AP-enabled broadcast.
            ResultReceiver receiver = new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    WifiConfiguration wificonfig = wifiManager.getWifiApConfiguration();
                    Log.i("apopt", "--- setHotpointEnabled();onReceiveResult: " + resultCode
                    + ", ssid:"+wificonfig.SSID+","+(TextUtils.isEmpty(wificonfig.preSharedKey) ? "" : "***"));
                }
            };
            startTethering.invoke(iConnMgr, ConnectivityManager.TYPE_MOBILE, receiver, true);
        } catch (Exception e) {
            Log.e("apopt", "zj os_7.1 start-ap Err!", e);
            AppUtils.showToast(GlobalDataManager.getInstance().getToast(), "zj os_7.1 start-ap Err.");
        }
    }

    /**
     * Each flag marks a stop issued only so that its path can re-enable with a corrected config;
     * the next AP disabled or failed broadcast consumes it.
     */
    private boolean legacyRestartPending = false;
    private boolean restartPending = false;
    private boolean broadcastRestartPending = false;

    /**
     * Turns AP outcomes into callback calls and keeps ssid and password in step with them under
     * the shared lock.
     */
    ContextUtils.StateListener apListener = new ContextUtils.StateListener() {
        @Override
        public void onReady() {
            synchronized (lock) {
                try {
                    refreshApCredentials();
                }catch (Exception e){
                    Log.e("apopt", "onStarted: ui-inbackground \n", e);
                }
                // Nothing is sent unless both values are non-empty. For example, a refresh that
                // finds an incomplete live config after a stop cleared the fields leaves the
                // callback silent.
                if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password)) {
                    if (remoteCallback != null) {
                        try {
                            remoteCallback.onApInfo(ssid, password);
                        } catch (RemoteException e) {
                            Log.e("apopt", "onStarted: ", e);
                        }
                    }
                }
            }
        }

        @Override
        public void onChange() {
            Log.i("zj", " ap Stoped");
            synchronized (lock) {
                ssid = "";
                password = "";
            }
            // Read once into a local, so a concurrent registerCallback cannot swap it between the
            // null check and the call.
            ApCallback cb = remoteCallback;
            if (cb != null) {
                try {
                    cb.onApStopped();
                } catch (RemoteException e) {
                    Log.e("apopt", "onStoped: ", e);
                }
            }
        }

        @Override
        public void onFail() {
            synchronized (lock) {
                Intent intent = new Intent();
                intent.setAction("com.zlink.apopenfaild");

                Log.d("apopt", " broadcast: " + ContextUtils.describeIntentExtras(intent));

                // Failure clears the credentials under the lock before telling the callback, so a
                // later ready only reports freshly read values.
                ssid = "";
                password = "";
                if (remoteCallback != null) {
                    try {
                        remoteCallback.onApOpenFailed();
                    } catch (RemoteException e) {
                        Log.e("apopt", "onApOpenFaild: ", e);
                    }
                }
            }
        }
    };

    /**
     * registerCallback replaces any earlier callback, and passing null turns notifications off;
     * startAp and stopAp run the same code as the broadcast actions.
     */
    class LocalBinder extends ApOptService.ApOptServiceStub {
        @Override
        public void startAp() {
            APService.this.startAp();
        }

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {

        }

        @Override
        public void registerCallback(ApCallback cb) {
            APService.this.remoteCallback = cb;
        }

        @Override
        public void stopAp() {
            APService.this.stopAp();
        }
    }


    /**
     * Only failure is acted on here: it clears the credentials and goes through onFail. A start is
     * just logged, because the AP-enabled broadcast already triggers onReady.
     */
    private void startTetheringCallback() {
        connectivityManager
                .startTethering(ConnectivityManager.TYPE_MOBILE,
                        false, new ConnectivityManager.OnStartTetheringCallback() {
                            @Override
                            public void onTetheringFailed() {
                                super.onTetheringFailed();
                                Log.i("apopt", "Tethering Failed CB");
                                ssid = "";
                                password = "";
                                apListener.onFail();
                            }

                            @TargetApi(Build.VERSION_CODES.O)
                            @Override
                            public void onTetheringStarted() {
                                super.onTetheringStarted();

                                Log.i("apopt", "Tethering Started CB");
                            }
                        });
    }

}
