/*
 * Holds process-wide session state in one lazily created singleton. This covers phone type and
 * name, connection, Bluetooth, call, navigation, Siri, reverse-camera and audio-focus flags,
 * screen and video sizes, and a few cached byte arrays and UI helpers. Most members are plain
 * unsynchronized getters and setters, so readers see whatever the last writer stored, and several
 * setters also pass their value on to ConfigManager. Some decisions combine sources in priority
 * order: a ConfigManager value first, then a system property, then a built-in default. The stored
 * phone type string drives isIphone, isAndroidAuto, isCarlife and getCarPlayType.
 */
package app.config;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import app.auth.ContextUtils;
import app.util.FileUtil;
import com.obsalix.commonlib.utils.log.AppLog;
import com.cyvivik.zlink.R;
import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.deamonservice.message.MessageModels;
import com.cyvivik.zlink.main.view.MainActivity;
import deamon.client.LogicManager;

import java.util.HashMap;

public class GlobalDataManager {
    private static volatile GlobalDataManager instance;

    /**
     * Picks the microphone type by priority: a non-negative ConfigManager value wins, else a
     * non-negative persist.zlink.mic.type system property, else 0; a negative value means unset at
     * each level. Example: config -1 and property 2 give 2, and both -1 give 0.
     */
    public static int resolveMicType() {
        int micTypeCfg = ConfigManager.getMicType();
        int micTypeSys = SystemProperties.getInt("persist.zlink.mic.type", -1);
        int defaultMicType = 0;
        int toUse = -1;
        Log.i("zj", " micTypeCfg: u:" + micTypeCfg + ", s:" + micTypeSys + ", a:" + defaultMicType);
        if (micTypeCfg >= 0) {
            toUse = micTypeCfg;
        } else if (micTypeSys >= 0) {
            toUse = micTypeSys;
        } else {
            toUse = defaultMicType;
        }
        return toUse;
    }

    private boolean active = false;

    private boolean mainAudioPlaying;

    private String platformName;
    private String phoneType = "";
    private boolean foreground = false;
    private boolean hasConnection = false;
    boolean isBtConnected = false;
    /**
     * Public monitor for callers to synchronize on; no method in this class locks on it.
     */
    public Object sharedLock = new Object();


    private int screenWidth = 0;
    private int screenHeight = 0;
    private int displayMode = 0;
    private int audioChannel = 0;
    private int initVideoHeight = 0;
    private int initVideoWidth = 0;
    private int vehicleType;
    /**
     * Absolute wall-clock time in epoch milliseconds, computed by setDeadline from a relative
     * number of seconds.
     */
    private long deadline;
    private boolean siriActive = false;
    private boolean pendingRoute = false;
    private boolean callActive = false;
    private LogicManager logicManager = null;

    public int getCallState() {
        return this.callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    private int callState = 0;
    /**
     * Starts as an empty message so getLastModeChange returns an object before any mode change
     * arrives; setLastModeChange stores whatever it is given.
     */
    private MessageModels.CpModeChangeMsg lastModeChange = new MessageModels.CpModeChangeMsg();

    /**
     * Yields a session label only while hasConnection is true, and otherwise returns the empty
     * string. The switch matches the phone type case-sensitively, so "iphone" gives "" here even
     * though isIphone would return true. Unknown types also fall through to "".
     */
    public String getCarPlayType() {
        String result = "";
        if (hasConnection()) {
            switch (phoneType) {
                case "IPHONE":
                    result = "ios_carplay";
                    break;
                case "ANDROID-AUTO":
                    result = "android_auto_release";
                    break;
                case "ANDROID-CARLIFE":
                    result = "carlife_wired";
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private boolean autoConnect = true;
    private boolean registered = false;
    private boolean loaded = false;
    /**
     * Bound to the main looper at construction, so work posted through getHandler runs on the UI
     * thread unless setHandler swaps in another handler.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    public Dialog dialog;

    /**
     * Static lookup used by mapId; while it is null, ids pass through unchanged.
     */
    public static HashMap<Integer, Integer> idMap;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    private MainActivity mainActivity = null;
    private Toast toast;

    public Handler getHandler() {
        return handler;
    }

    private boolean stopped = false;

    /**
     * Filled on the first getAcfgBytes call and then reused for the life of the singleton.
     */
    private byte[] acfgBytes = null;

    public String getPhoneName() {
        return phoneName;
    }

    private String phoneName = "";

    private String controlState;

    public static HashMap<Integer, String> stringMap = new HashMap<>();

    public static String defaultValue = "";

    public static String authPath;
    public static String cacheDir;

    private boolean moveEventEnabled = true;
    private boolean specialBtMode = false;
    private boolean customAltVolume = false;

    public boolean isMoveEventEnabled() {
        return moveEventEnabled;
    }

    public boolean isSpecialBtMode() {
        return specialBtMode;
    }

    public boolean useCustomAltVolume() {
        return customAltVolume;
    }

    public boolean getIsMainAudioPlaying() {
        return mainAudioPlaying;
    }

    public boolean isMfiFake() {
        return mfiFake;
    }

    private boolean mfiFake = false;

    private int navState = 0;
    private boolean phoneCalling = false;

    /**
     * True only on the hengchangtong platform with a non-iPhone phone and no Bluetooth connection.
     */
    public boolean isHengchangtongWired() {
        return isHengchangtong() && !isIphone() && !isBtConnected();
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Returns null while the configured OEM icon path is one of the two rejected values. Otherwise
     * it memoizes the asset bytes keyed by that path, so repeated calls with an unchanged path
     * return the same array and a changed path triggers one fresh read.
     */
    public byte[] getCachedBytes() {
        if(!isOemPathValid()) {
            return null;
        }
        String oemPath = ConfigManager.getOemIcomPath();
        if(cachedKey.equals(oemPath)) {
            return cachedBytes;
        }
        // A null result from readAssetFile is cached along with the key, so later calls with the
        // same path return null without reading again.
        cachedBytes = ContextUtils.readAssetFile(oemPath);
        cachedKey = oemPath;
        return cachedBytes;
    }

    public boolean isAudioStoppedByBackCar() {
        return audioStoppedByBackCar;
    }

    private boolean audioStoppedByBackCar = false;

    /**
     * Builds the shared centered toast only once; later calls are ignored, so the toast keeps the
     * first context it was given.
     */
    public void initToast(Context ctx) {
        if (toast == null) {
            toast = Toast.makeText(ctx, "", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Compares the lazily resolved platform name ignoring case; getInstance returns this same
     * object.
     */
    public boolean isHengchangtong(){
        return (GlobalDataManager.getInstance().getPlatformName().equalsIgnoreCase("hengchangtong"));
    }

    private byte[] cachedBytes = null;
    private String cachedKey = "";

    /**
     * Private so the only instance comes from getInstance.
     */
    private GlobalDataManager() {

    }

    public int getInitVideoHeight() {
        return initVideoHeight;
    }

    public int getInitVideoWidth() {
        return initVideoWidth;
    }

    public String getPhoneType() {
		return phoneType;
	}
    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public Toast getToast() {
        return toast;
    }

    private boolean debugLogEnabled = false;
    private boolean debugInfo = false;


    private boolean lostAudioFocus = false;

    /**
     * Double-checked lazy creation; instance is volatile, so an unlocked read sees it whole.
     */
    public static GlobalDataManager getInstance() {
        if (instance == null) {
            synchronized (GlobalDataManager.class) {
                if (instance == null) {
                    instance = new GlobalDataManager();
                }
            }
        }
        return instance;
    }

    public int getVehicleType() {
        return vehicleType;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getAudioChannel() {
        return audioChannel;
    }

    public long getDeadline() {
        return deadline;
    }

    public boolean hasConnection() {
        return hasConnection;
    }

    public void setHasConnection(boolean hasConnection) {
        this.hasConnection = hasConnection;
    }

    /**
     * Treats the control link as connected only when controlState is non-empty and not "notCon" in
     * any case, so null, "" and "NOTCON" all give false.
     */
    public boolean isControlSocConnected() {
        AppLog.logInfoMessage("GlobalDataManager", " ifControlSocConn, controlSate:" + controlState);
        return !"notCon".equalsIgnoreCase(controlState) && !TextUtils.isEmpty(controlState);
    }

    /**
     * Only navigation state 2 counts as active; the default 0 and every other value do not.
     */
    public boolean isNavActive() {
        if (navState == 2) {
            return true;
        }
        return false;
    }

    public void setNavState(int navState) {
        this.navState = navState;
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Reports the path as usable unless it equals one of two sentinel strings, ignoring case. Null
     * and empty paths pass as valid here.
     */
    public boolean isOemPathValid() {
        String oemPath = ConfigManager.getOemIcomPath();
        if ("deficon".equalsIgnoreCase(oemPath) || "001Aaexit".equalsIgnoreCase(oemPath)) {

            return false;
        }

        return true;
    }

    public boolean isActive() {
        return active;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setLogicManager(LogicManager logicManager) {
        this.logicManager = logicManager;
    }

    public LogicManager getLogicManager() {
        return logicManager;
    }

    public void setLastModeChange(MessageModels.CpModeChangeMsg lastModeChange) {
        this.lastModeChange = lastModeChange;
    }

    public void setMainActivity(MainActivity mainActivity) {
        Log.i("zj", " Gl cache mainAct ");
        this.mainActivity = mainActivity;
    }

    public void setControlState(String controlSate) {
        this.controlState = controlSate;
    }

    public void setLoaded(boolean loaded){
        this.loaded = loaded;
}

    public boolean isBtConnected() {
        return isBtConnected;
    }

    public MessageModels.CpModeChangeMsg getLastModeChange() {
        return lastModeChange;
    }

    public void setPhoneName(String phoneName) {
        Log.i("zj", " Gl cache setPhoneName: '" + phoneName + "'");
        this.phoneName = phoneName;
    }

    public void setBtConnected(boolean isBtConnected) {
        Log.i("zj", "Gl BtConn: " + isBtConnected);
        this.isBtConnected = isBtConnected;
    }

    /**
     * Turns a relative count of seconds into an absolute deadline; for example, 30 gives
     * currentTimeMillis() plus 30000.
     */
    public void setDeadline(int deadline) {
        this.deadline = System.currentTimeMillis() + deadline * 1000;
    }

    /**
     * Reads the raw acfg resource through the application instance on first use and keeps the
     * bytes for later calls.
     */
    public byte[] getAcfgBytes(){
        if(acfgBytes==null){
            acfgBytes = FileUtil.readStreamBytes(AppApplication.getInstance().getResources().openRawResource(R.raw.acfg));
        }
        return acfgBytes;
    }

    public void setPhoneType(String phoneType) {
        Log.i("zj", "Gl cache phoneT:" + phoneType);
        this.phoneType = phoneType;
    }

    public void setDebugInfo(boolean isDebugInfo) {
        Log.i("zj", " Gl cache setIsDebugInfo: " + isDebugInfo);
        this.debugInfo = isDebugInfo;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Keeps the value locally and passes it to ConfigManager.setVInitH; setInitVideoWidth does the
     * same with setVInitW.
     */
    public void setInitVideoHeight(int initVideoHeight) {
        this.initVideoHeight = initVideoHeight;
        ConfigManager.setVInitH(initVideoHeight);
    }

    public void setInitVideoWidth(int initVideoWidth) {
        this.initVideoWidth = initVideoWidth;
        ConfigManager.setVInitW(initVideoWidth);
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setCallActive(boolean callActive) {
        this.callActive = callActive;
        Log.i("zj", "Gl cache phoneCall:" + phoneCalling);
    }

    public boolean isDebugInfo() {
        return debugInfo;
    }

    /**
     * Fills the name lazily from the APK channel id when it is null or empty. If that lookup also
     * returns empty, it repeats on every call.
     */
    public String getPlatformName() {
        if (TextUtils.isEmpty(platformName)) {
            platformName = ContextUtils.getApkTdChannelId();
        }
        return platformName;
    }

    public void setScreenHeight(int screenHeight) {
        Log.i("zj", "Gl-cache ScreenH:" + screenHeight);
        this.screenHeight = screenHeight;
        // The screen size is forwarded to ConfigManager as well as stored here; setScreenWidth
        // does the same for the width.
        ConfigManager.setScreenH(screenHeight);
    }

    public void setSilentMode(boolean silentMode) {
        Log.i("zj", " Gl cache silent: " + silentMode);
        this.silentMode = silentMode;
    }

    public void setScreenWidth(int screenWidth) {
        Log.i("zj", "Gl-cache screenW:" + screenWidth);
        this.screenWidth = screenWidth;
        ConfigManager.setScreenW(screenWidth);
    }

    public void setPendingRoute(boolean pendingRoute) {
        this.pendingRoute = pendingRoute;
    }

    public boolean isLoaded(){
        return loaded;
    }

    public void setActive(boolean active){
        this.active = active;
   }

    public boolean isCallActive() {
        return callActive;
    }

    /**
     * Returns true for any IPHONE phone type, ignoring case and platform.
     */
    public boolean isIphone() {
        if ("IPHONE".equalsIgnoreCase(phoneType)) {
            return true;
        } else {
            return false;
        }
    }

    public void setVehicleType(int vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * The display mode is forwarded to ConfigManager.setVH, and setAudioChannel forwards its value
     * to setVW.
     */
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
        ConfigManager.setVH(displayMode);
    }

    public void setAudioChannel(int audioChannels) {
        this.audioChannel = audioChannels;
        ConfigManager.setVW(audioChannels);
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setDebugLogEnabled(boolean isDebugInfo) {
        Log.i("zj", " Gl cache setIsDebugInfo: " + isDebugInfo);
        debugLogEnabled = isDebugInfo;

    }
    public boolean isRegistered() {
        return registered;
    }

    public void setMfiFake(boolean isMfiFake) {
        Log.i("zj", " Gl cache setIsMfiFake: " + isMfiFake);
        this.mfiFake = isMfiFake;
    }
    private boolean silentMode = false;
    public boolean isSilentMode() {
        return silentMode;
    }

    public void setPhoneCalling(boolean phoneCall) {
        this.phoneCalling = phoneCall;
        Log.i("zj", "Gl cache phoneCall:" + phoneCalling);
    }

    public boolean isPendingRoute() {
        return pendingRoute;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean isAndroidAuto() {
        return "ANDROID-AUTO".equalsIgnoreCase(phoneType);
    }

    public void setMfiEnabled(boolean mfiEnabled) {
        this.mfiEnabled = mfiEnabled;
    }

    /**
     * Decides background connection in two stages. First, a ConfigManager value other than -1
     * decides (1 enables, anything else disables); with -1, it stays enabled unless
     * persist.sys.zlink.bgconn.disa is true. Then, on Android O and later, the auto-connection
     * property can only turn it off. Example: config 1 with that property set to "other" gives
     * false.
     */
    public boolean isBgConnEnabled() {
        boolean isEnabled = true;
        int bgV = ConfigManager.getBgConnEnable();
        if (bgV != -1) {
            isEnabled = bgV == 1 ? true : false;
        } else {
            isEnabled = !SystemProperties.getBoolean("persist.sys.zlink.bgconn.disa", false);
        }
        // Android O+: also check persist.sys.phone.auto.connection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The value is trimmed before comparison, so " zlink " counts as "zlink".
            String autoConnectionValue = SystemProperties.get("persist.sys.phone.auto.connection", "").trim();
            if (!TextUtils.isEmpty(autoConnectionValue) && !"zlink".equals(autoConnectionValue)) {
                Log.i("zj", " getprop persist.sys.phone.auto.connection:'" + autoConnectionValue + "', set isBgConn=false ");
                isEnabled = false;
            } else if(TextUtils.isEmpty(autoConnectionValue) && "hengchangtong".equalsIgnoreCase(getPlatformName())) {
                isEnabled = false;
            }
            Log.i("zj", " getIsBgConn: " + isEnabled);
        }
        return isEnabled;
    }

    public void setAudioStoppedByBackCar(boolean isStopAudioByBackCar) {
        AppLog.logInfoMessage("GlobalDataManager", " Gl cache mIsStopAudioByBackCar: " + isStopAudioByBackCar);
        audioStoppedByBackCar = isStopAudioByBackCar;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public boolean isLostAudioFocus() {
        return lostAudioFocus;
    }

    public void setLostAudioFocus(boolean lostAudioFocus) {
        this.lostAudioFocus = lostAudioFocus;
    }

    /**
     * Has the same effect on lostAudioFocus as setLostAudioFocus, with a log line first.
     */
    public void logAudioFocusLoss(boolean setLossAF) {
        Log.i("zj", " Gl cache setLoseAF, " + setLossAF);
        lostAudioFocus = setLossAF;
    }

    public boolean isCarlife() {
        return "ANDROID-CARLIFE".equalsIgnoreCase(phoneType);
    }

    private boolean mfiEnabled = false;

    public void setMainAudioPlaying(boolean mainAudioPlaying) {
        AppLog.logInfoMessage("GlobalDataManager", " Gl cache setMainAudioPlaying: " + mainAudioPlaying);
        this.mainAudioPlaying = mainAudioPlaying;
    }

    public boolean isDebugLogEnabled() {
        return debugLogEnabled;
    }

    /**
     * A ConfigManager value other than -1 decides (1 true, anything else false); -1 falls back to
     * the rw.zlink.foreground.reqaf property, which defaults to false.
     */
    public boolean isForegroundRequested() {
        boolean isFgReq;
        int oemReq = ConfigManager.getFocusOnDisplay();
        if (oemReq != -1) {
            isFgReq = oemReq == 1 ? true : false;
        } else {
            isFgReq = SystemProperties.getBoolean("rw.zlink.foreground.reqaf", false);
        }
        return isFgReq;
    }

    public void setSiriActive(boolean siriActive) {
        this.siriActive = siriActive;
        Log.i("zj", "Gl cache onSiri:" + siriActive);
    }

    /**
     * Read fresh from the system property on each call, defaulting to false.
     */
    public boolean isOemIconHidden(){
        return SystemProperties.getBoolean("persist.sys.cp.oemicon.cfg.hide",false);
    }

    /**
     * Translates an id through the static idMap when the map exists and holds the key; otherwise
     * it returns the input, so with no map, mapId(7) is 7.
     */
    public int mapId(int id) {
        if(idMap!=null) {
            if (idMap.containsKey(id)) {
                return idMap.get(id);
            }
        }
            return id;
    }

    public boolean isPhoneCalling() {
        return phoneCalling;
    }

    public boolean isMfiEnabled() {
        return mfiEnabled;
    }

    public boolean isSiriActive() {
        return siriActive;
    }

    private boolean backCarOn = false;
    private boolean powerOff = false;
    private boolean huNaviActive = false;
    /**
     * Starts true and no method of this class changes it.
     */
    private boolean pauseOnBackCar = true;

    public boolean isBackCarOn() {
        return backCarOn;
    }

    public void setBackCarOn(boolean backCarOn) {
        Log.i("zj", " Gl cache backCarOn: " + backCarOn);
        this.backCarOn = backCarOn;
    }

    public boolean isPowerOff() {
        return powerOff;
    }

    public void setPowerOff(boolean powerOff) {
        Log.i("zj", " Gl cache powerOff: " + powerOff);
        this.powerOff = powerOff;
    }

    public void setHuNaviActive(boolean huNaviActive) {
        this.huNaviActive = huNaviActive;
    }

    public boolean isPauseOnBackCar() {
        return pauseOnBackCar;
    }
}
