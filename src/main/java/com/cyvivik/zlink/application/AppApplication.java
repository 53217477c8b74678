/*
 * Runs one-time setup only in the main process, which it finds by matching the running process
 * name against the package name. In that process it records itself as the static instance and sets
 * up toasts and logging. It then loads configuration, applies first-start defaults and
 * channel-specific settings, and builds the key map. Next it starts the wireless module, gestures,
 * sound effects and reporting, and finally broadcasts an enter command. Static setters, called
 * from BaseActivity's onStart and onStop, track which activity is currently on screen.
 */
package com.cyvivik.zlink.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import app.auth.ContextUtils;
import brand.config.BrandChecker;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import app.config.ReportManager;
import app.config.SoundEfcPlayManager;
import app.gesture.GestureManager;
import app.wireless.WirelessModule;

import com.cyvivik.zlink.network.HttpClient;
import com.obsalix.commonlib.utils.log.AppLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppApplication extends Application {

    /**
     * Set in initInstance during main-process startup; in any other process getInstance returns
     * null.
     */
    private static AppApplication instance;
    /**
     * The activity last recorded as started. Only the same activity can clear it.
     */
    private static Activity currentActivity;

    /**
     * Searches the running processes for this pid and returns that entry's name. Returns null if
     * the activity service is unavailable or no entry matches.
     */
    private String getProcessName(int pid) {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            try {
                if (info.pid == pid)
                    return info.processName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * A null argument is ignored, so the previously recorded activity stays.
     */
    public static void setCurrentActivity(Activity activity) {
        if (null != activity) {
            currentActivity = activity;
        }
    }

    /**
     * Clears the record only if this activity is the one recorded. For example, when A starts B,
     * B's onStart records B before A's onStop runs, so B stays current.
     */
    public static void clearCurrentActivity(Activity activity) {
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    private boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        String processName = getProcessName(pid);
        Log.i("zj", "onceInit: " + processName);
        // Compared ignoring case against the package name; a process such as
        // "com.cyvivik.zlink:remote" does not match.
        if (processName != null && processName.equalsIgnoreCase("com.cyvivik.zlink")) {
            // 主进程
            return true;
        }
        return false;
    }

    public static AppApplication getInstance() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    private static final String TAG = "AppApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        // Secondary processes return here and skip all setup below.
        if (!isMainProcess()) {
            return;
        }
        Log.d("zj", "\n" + "\n APP-onCreate, apk-Info: buildTime:2020-08-15_03:54 \n ver:" + ContextUtils.getVersionName(this) + "\n\n");

        GlobalDataManager.getInstance().initToast(this);
        AppLog.initLogging();
        Log.i("zj", "onCreate...");
        initBase();
        // Broadcasts the enter command once per main-process start, after all setup in initBase
        // has finished.
        ContextUtils.sendBroadcastCommand(getApplicationContext(), "com.cyvivik.zlink", "ENTER", "");
    }

    /**
     * Logs the platform channel name, plus one extra line when the name matches one of a fixed set
     * (compared ignoring case).
     */
    private void logChannelInfo() {
        String channel = GlobalDataManager.getInstance().getPlatformName();
        AppLog.logInfoMessage(TAG, " onCreate, channel:" + channel);
        if ("qiding".equalsIgnoreCase(channel) ||
                "fangyitong".equalsIgnoreCase(channel) ||
                "hengchangtong_wl".equalsIgnoreCase(channel)) {
            AppLog.logInfoMessage(TAG, " onCreate, set NsEnable true");
        }
    }

    /**
     * Order matters here. The instance is set before ReportManager receives getInstance(), and
     * ConfigManager is initialised before the first-start check, channel settings and key map,
     * which all read or write it.
     */
    private void initBase() {
        String message;
        // Above Android 9 the auth path is not assigned here; up to Android 9 it is set to a fixed
        // external-storage folder.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            TextUtils.isEmpty("/sdcard/.zlink/");
            message = "initBase: Android OS >= 10.0, GlobalDataManager.authPath set Empty!";
        } else {
            GlobalDataManager.authPath = "/sdcard/.zlink/";
            message = "initBase: GlobalDataManager.ap: '" + GlobalDataManager.authPath + "'";
        }
        Log.i("zj", message);
        initInstance();
        logChannelInfo();
        //init configManager
        ConfigManager.init(this);
        BrandChecker.setFlags(false, false);
        BrandChecker.checkBrand();

        HttpClient.loadConfig();

        // Defaults are applied only when the first-start flag is set. The flag is then stored as
        // false, so later launches keep the saved settings.
        if (ConfigManager.isFirstStart()) {
            ConfigManager.resetDefaults();
            ConfigManager.setFirstStart(false);
        }
        // Runs after the defaults, so the channel-specific values it sets are not overwritten by
        // them.
        initChannelSpecCfg();

        initKeyMap();

        // init modules
        initModules();

        //init gesture manager
        GestureManager.getInstance().loadKeyMapping(getApplicationContext());
        SoundEfcPlayManager.getInstance().init(getApplicationContext());
        ReportManager.getInstance().setContext(getInstance());
    }


    private void initModules() {
        WirelessModule.getInstance().init();
    }

    /**
     * Starts from the stored key map, or an empty map if none is stored, then forces fixed entries
     * that overwrite any stored values for the same keys. Down and right map to one value, and up
     * and left to another.
     */
    private void initKeyMap() {
        GlobalDataManager.idMap = ConfigManager.getKeyRefMap();
        if (GlobalDataManager.idMap == null) {
            GlobalDataManager.idMap = new HashMap<Integer, Integer>();
        }
        GlobalDataManager.idMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 1502);
        GlobalDataManager.idMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 1502);
        GlobalDataManager.idMap.put(KeyEvent.KEYCODE_DPAD_UP, 1501);
        GlobalDataManager.idMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 1501);
        GlobalDataManager.idMap.put(1006, 6);
    }

    /**
     * Changes settings only when the channel name contains a set marker and the manufacturer
     * system property equals a set id. A null or empty channel name does nothing.
     */
    public void initChannelSpecCfg() {

        String channel = GlobalDataManager.getInstance().getPlatformName();
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        if (channel.contains("lsdt")) {
            String customerId = SystemProperties.get("ro.build.fytmanufacturer", "");
            Log.i("zj", "lsdt- initChannelSpecCfg, customerId:" + customerId);
            if ("112".equalsIgnoreCase(customerId)) {
                // 默认将mictype设置为1
                ConfigManager.setMicType(1);
                // Also hides the mic type option in the UI, so the value set above cannot be
                // changed there.
                ConfigManager.setMicTypeCfgUiHide(true);
            }
        }

    }

    /**
     * Publishes this object as the static instance returned by getInstance.
     */
    public void initInstance() {
        Handler mHandler = new Handler();
        long mainThreadId = android.os.Process.myTid();
        instance = this;
    }


}
