/*
 * Keeps the app's persisted settings behind static getters and setters. Most values go straight to
 * one SharedPreferences file through PrefsStore. The values for "cp", "regMode" and "t" go instead
 * to a JSON file inside GlobalDataManager.cacheDir when that directory is set, and fileCache holds
 * that file's contents in memory. Key-code maps are written either to a JSON file at keyCfgPath or
 * to the preferences, and Bluetooth devices are kept as one JSON string. init must run before any
 * other method, because the constructor is the only place the shared prefs field is assigned;
 * until then every prefs-backed accessor fails with a NullPointerException.
 */
package app.config;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import app.auth.ContextUtils;
import app.storage.StoragePaths;
import app.util.Codec;
import app.util.FileUtil;

import com.obsalix.commonlib.utils.log.AppLog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Set;

public class ConfigManager {

    /**
     * Set once by init; the static methods never read it and rely only on what its constructor
     * assigns to prefs and keyCfgPath.
     */
    private static ConfigManager instance;
    private static PrefsStore prefs;
    /**
     * Starts under the storage directory and may be replaced twice by the constructor;
     * getKeyRefMap and saveKeyCodeFile use whatever path it holds at call time.
     */
    public static String keyCfgPath = StoragePaths.storageDir + File.separator + "zlink" + File.separator + "keycfg.json";
    /**
     * In-memory copy of the cache file's key/value map, shared by readFileCache and
     * saveFileCacheKv. It is filled from disk only while it is empty, so after the first
     * successful load the file is not read again.
     */
    static HashMap<String, String> fileCache = new HashMap<>();

    private ConfigManager(Context mContext) {
        prefs = new PrefsStore(mContext, "user_domain");
        // A matching channel id switches to a system-wide path, but the system property read next
        // still takes precedence over both choices, because its default is the path chosen so far.
        if ("ziqi".equalsIgnoreCase(ContextUtils.getApkTdChannelId())) {
            keyCfgPath = "/system/ziqi/zlink_keyCfg.json";
        }
        keyCfgPath = SystemProperties.get("persist.sys.zlink.path.keycfg", keyCfgPath);
        Log.i("zj", " keyCfg-path: " + keyCfgPath);
    }

    public static int getFocusOnDisplay() {
        // Returns -1 when never set, otherwise the 1 or 2 that setFocusOnDisplay writes for true
        // or false.
        return prefs.getInt("isFocusOnDisplay", -1);
    }

    public static boolean isMicTypeCfgUiHide() {
        return prefs.getBoolean("micTypeCfgUiHide", false);
    }

    public static boolean isMfiHuidDuplicated() {
        return prefs.getBoolean("isMfiHuidDuplicated", false);
    }

    public static boolean isRbzxwmc() {
        return prefs.getBoolean("rbzxwmc", false);
    }

    public static boolean isShowOnConn() {
        return prefs.getBoolean("isShowOnConn", true);
    }

    public static boolean isVerticalScreen() {
        return prefs.getBoolean("is_vertical_screen", false);
    }

    /**
     * Puts the four type settings back to 0 and derives two flags again from system properties.
     */
    public static void resetDefaults() {
        saveInt("type_fangkong_setting", 0);
        saveInt("type_driver_pos_setting", 0);
        saveInt("type_daily_state_setting", 0);
        saveInt("type_aec_setting", 0);
        // When the property is true the expression yields false, and when it is false it yields
        // true, so show-on-connect is stored as the inverse of the property.
        setShowOnConn(SystemProperties.getBoolean("persist.sys.zlink.autod.disa", false)
                ? !SystemProperties.getBoolean("persist.sys.zlink.autod.disa", false) : true);
        setAaFullScreen(SystemProperties.getBoolean("persist.zlink.aa.fullscreen", false));
    }

    private static String cacheFilePath(String cacheRoot) {
        return cacheRoot + File.separator + ".d";
    }

    /**
     * Returns the cached value for configName, or an empty string when the key is absent. A parse
     * failure is logged and leaves the map as it was, so while the map stays empty the next call
     * reads the file again.
     */
    private static String readFileCache(String dataFilePath, String configName) {
        String fileContent;
        if (fileCache.size() == 0 && !TextUtils.isEmpty(fileContent = FileUtil.readFileText(dataFilePath))) {
            try {
                fileCache = JSON.parseObject(fileContent, HashMap.class);
            } catch (Exception e) {
                Log.e("ConfigManager", "getFileCacheV: ", e);
            }
        }
        if (fileCache.containsKey(configName)) {
            return fileCache.get(configName);
        }
        return "";
    }

    public static void setScale(float scale) {
        prefs.putFloat("scale", scale);
    }

    public static void setMicType(int type) {
        Log.i("zj", "setMicType: " + type);
        prefs.putInt("micType", type);
    }

    /**
     * Double-checked so that concurrent first calls build only one instance; later calls change
     * nothing, even with another context.
     */
    public static void init(Context ctx) {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager(ctx);
                }
            }
        }
    }

    public static void saveInt(String key, int value) {
        prefs.putInt(key, value);
    }

    public static void setDoNotShowAgain(String key, boolean doNotShowAgain) {
        prefs.putBoolean(key + "-donot-show-again", doNotShowAgain);
    }

    /**
     * Stores address-to-name pairs as one JSON object with each colon in the address replaced by a
     * dash, e.g. AA:BB:CC:DD:EE:FF becomes AA-BB-CC-DD-EE-FF; getBtDevices reverses this. A null
     * map leaves the stored value untouched, while an empty map stores {}.
     */
    public static void saveBtDevices(HashMap<String, String> devices) {
        if (devices == null) {
            return;
        }
        Set<String> keySet = devices.keySet();
        JSONObject jsonObject = new JSONObject();
        for (String address : keySet) {
            String btName = devices.get(address);
            jsonObject.put(address.replace(":", "-"), btName);
        }
        prefs.putString2("init_bt_devices", JSON.toJSONString(jsonObject));
    }

    public static void setAaFullScreen(boolean isAaFullScreen) {
        prefs.putBoolean("aaFullScreen", isAaFullScreen);
    }

    public static boolean isAaFullScreen() {
        return prefs.getBoolean("aaFullScreen", false);
    }

    /**
     * Loads the cache lazily like readFileCache, then skips the write when the key already holds
     * an equal value; otherwise it rewrites the whole map as JSON. It returns true on every path.
     */
    private static boolean saveFileCacheKv(String cacheFile, String key, String value) {
        String fileContent;
        if (fileCache.size() == 0 && !TextUtils.isEmpty(fileContent = FileUtil.readFileText(cacheFile))) {
            fileCache = JSON.parseObject(fileContent, HashMap.class);
        }
        boolean saveBool = true;
        if (fileCache.containsKey(key)) {
            String v = fileCache.get(key);
            if (TextUtils.equals(v, value)) {
                saveBool = true;
                Log.i("zj", " saveFileCacheKv exist! return.");
                return saveBool;
            }
        }
        fileCache.put(key, value);
        FileUtil.writeTextFile(cacheFile, JSON.toJSONString(fileCache));
        return saveBool;
    }

    public static String getCp() {
        return getValue("cp");
    }

    public static void setScreenH(int sh) {
        prefs.putInt("screenH", sh);
    }

    // Stores in preferences, or in the file cache when a cache directory is set
    private static void saveValue(String cacheKey, String value) {
        // The store is chosen on each call, so a value saved while cacheDir is empty lives only in
        // the preferences and is not seen by getValue once a cache directory is set, and the same
        // holds the other way round.
        if (TextUtils.isEmpty(GlobalDataManager.cacheDir)) {
            prefs.putString2(cacheKey, value);
        } else {
            saveFileCacheKv(cacheFilePath(GlobalDataManager.cacheDir), cacheKey, value);
        }
    }

    /**
     * Writes the map as UTF-8 JSON to the file at keyCfgPath, which getKeyRefMap reads back; a
     * null or empty map leaves the file unchanged.
     */
    public static void saveKeyCodeFile(HashMap<Integer, Integer> keyCodeMap) {
        if (keyCodeMap == null || keyCodeMap.size() == 0) {
            return;
        }
        String content = JSON.toJSONString(keyCodeMap);
        try {
            FileUtil.writeBytesFile(keyCfgPath, content.getBytes("utf-8"), false);
        } catch (UnsupportedEncodingException e) {
            Log.e("zj", " saveKeyCodeErr!", e);
        }
    }

    public static void setCanShowGestureSetting(boolean value) {
        prefs.putBoolean("canShowGestureSetting", value);
    }

    public static boolean isDoNotShowAgain(String key) {
        return prefs.getBoolean(key + "-donot-show-again", false);
    }

    public static int getInt(String key) {
        return prefs.getInt(key, 0);
    }


    public static void setScreenW(int sw) {
        prefs.putInt("screenW", sw);
    }

    /**
     * Same JSON form as saveKeyCodeFile, but kept in the preferences under key_refs and read by
     * getKeyRefs rather than getKeyRefMap; a null or empty map is skipped.
     */
    public static void saveKeyRefs(HashMap<Integer, Integer> keyMap) {
        if (keyMap == null || keyMap.size() == 0) {
            return;
        }
        String content = JSON.toJSONString(keyMap);
        AppLog.logInfoMessage("ConfigManager", "saveKeyCodeMap...content:" + content);
        prefs.putString2("key_refs", content);
    }

    public static void setCanUseGesture(boolean value) {
        prefs.putBoolean("canUseGesture", value);
    }

    public static boolean isCanShowGestureSetting() {
        return prefs.getBoolean("canShowGestureSetting", false);
    }

    /**
     * Reads from the same store saveValue would pick right now; both branches yield an empty
     * string for a missing key.
     */
    private static String getValue(String cacheKey) {
        if (TextUtils.isEmpty(GlobalDataManager.cacheDir)) {
            String value = prefs.getString(cacheKey, "");
            return value;
        }
        String value2 = readFileCache(cacheFilePath(GlobalDataManager.cacheDir), cacheKey);
        return value2;
    }

    public static void setVH(int vHeight) {
        prefs.putInt("VH", vHeight);
    }

    public static void setCarLifeEnable(boolean enable) {
        prefs.putBoolean("isCarLifeEnable", enable);
    }

    public static boolean canUseGesture() {
        return prefs.getBoolean("canUseGesture", true);
    }

    public static void setVInitH(int vHeight) {
        prefs.putInt("VInitH", vHeight);
    }

    public static void setCp(String cp) {
        saveValue("cp", cp);
    }

    public static void setDistinctEnable(boolean enable) {
        prefs.putBoolean("isDistinctEnable", enable);
    }

    public static boolean isGestureAnimationAndVolume() {
        return prefs.getBoolean("gestureAnimationAndVolume", true);
    }

    public static void setVInitW(int vWidth) {
        prefs.putInt("VInitW", vWidth);
    }

    public static void setOemIcomName(String name) {
        prefs.putString2("oemIcomName", name);
    }

    public static void setFirstStart(boolean isFirst) {
        prefs.putBoolean("is_first_start", isFirst);
    }

    public static boolean isHideOnDisconnect() {
        return prefs.getBoolean("isHideOnDisconnect", false);
    }

    public static HashMap<String, String> getBtDevices() {
        // Always returns a map, empty when nothing was saved; each dash in a stored key is turned
        // back into a colon.
        HashMap<String, String> devices = new HashMap<>();
        String value = prefs.getString("init_bt_devices", "");
        if (!Codec.isEmpty(value)) {
            // Keys and values come back as whatever JSON types were stored; reading them as String
            // below assumes saveBtDevices wrote them.
            HashMap<String, String> parsedResult = JSON.parseObject(value, HashMap.class);
            if (parsedResult != null) {
                Set<String> keys = parsedResult.keySet();
                for (String address : keys) {
                    String deviceAddress = address.replace("-", ":");
                    String btName = parsedResult.get(address);
                    devices.put(deviceAddress, btName);
                }
            }
        }
        return devices;
    }

    public static void setVRate(int rate) {
        prefs.putInt("VRate", rate);
    }

    public static void setOemIcomPath(String path) {
        prefs.putString2("oemIcomPath", path);
    }

    public static void setFocusOnDisplay(boolean isFocus) {
        // Stored as an int rather than a boolean, which lets getFocusOnDisplay tell unset (-1)
        // apart from false (2).
        prefs.putInt("isFocusOnDisplay", isFocus ? 1 : 2);
    }

    public static void setVW(int vWidth) {
        prefs.putInt("VW", vWidth);
    }

    public static void setProdid(String prodid) {
        prefs.putString2("prodid", prodid);
    }

    public static void setGestureAnimationAndVolume(boolean value) {
        prefs.putBoolean("gestureAnimationAndVolume", value);
    }

    public static boolean isHasMfiId() {
        return prefs.getBoolean("isHasMfiId", false);
    }

    /**
     * Returns null when the file is missing or empty or its JSON cannot be parsed, so callers must
     * handle null as well as a filled map.
     */
    public static HashMap<Integer, Integer> getKeyRefMap() {
        HashMap<Integer, Integer> keyRefMap = null;
        String keyInfo = FileUtil.readFileText(keyCfgPath);
        if (!Codec.isEmpty(keyInfo)) {
            try {
                keyRefMap = JSON.parseObject(keyInfo, HashMap.class);
            } catch (Exception e) {
                Log.e("zj", " genKeyRefErr!", e);
                keyRefMap = null;
            }
        }
        Log.i("zj", " keyRefMap:" + keyRefMap);
        return keyRefMap;
    }

    public static void setRegMode(String mode) {
        saveValue("regMode", mode);
    }

    public static void setMicTypeCfgUiHide(boolean hide) {
        Log.i("zj", "hide: " + hide);
        prefs.putBoolean("micTypeCfgUiHide", hide);
    }

    /**
     * Returns null when nothing is stored under key_refs; the entries are typed by the JSON parser
     * and not checked against the declared Integer types.
     */
    public static HashMap<Integer, Integer> getKeyRefs() {
        String refValues = prefs.getString("key_refs", "");
        return !Codec.isEmpty(refValues) ? JSON.parseObject(refValues, HashMap.class) : null;
    }

    public static void setTValue(String tVal) {
        saveValue("t", tVal);
    }

    public static void setHideOnDisconnect(boolean isHide) {
        prefs.putBoolean("isHideOnDisconnect", isHide);
    }

    public static int getMicType() {
        return prefs.getInt("micType", -1);
    }

    public static void setMfiHuidDuplicated(boolean mfiHuidDuplicated) {
        prefs.putBoolean("isMfiHuidDuplicated", mfiHuidDuplicated);
    }

    public static String getOemIcomPath() {
        return prefs.getString("oemIcomPath", "");
    }

    public static void setHasMfiId(boolean isSupp) {
        prefs.putBoolean("isHasMfiId", isSupp);
    }

    public static String getProdid() {
        return prefs.getString("prodid", "");
    }

    public static void setRbzxwmc(boolean rbzxwmc) {
        prefs.putBoolean("rbzxwmc", rbzxwmc);
    }

    public static String getRegMode() {
        return getValue("regMode");
    }

    public static void setShowOnConn(boolean show) {
        prefs.putBoolean("isShowOnConn", show);
    }

    public static float getScale() {
        // -1.0f marks a scale that was never set.
        return prefs.getFloat("scale", -1.0f);
    }

    public static void setBgConnEnable(boolean enable) {
        // Same encoding as setFocusOnDisplay: 1 for true, 2 for false, and getBgConnEnable returns
        // -1 when unset.
        prefs.putInt("isBgConnEnable", enable ? 1 : 2);
    }

    public static int getScreenH() {
        return prefs.getInt("screenH", 0);
    }

    public static void setVerticalScreen(boolean isVertical) {
        prefs.putBoolean("is_vertical_screen", isVertical);
    }

    public static int getScreenW() {
        return prefs.getInt("screenW", 0);
    }

    public static String getTValue() {
        return getValue("t");
    }

    public static int getBgConnEnable() {
        return prefs.getInt("isBgConnEnable", -1);
    }

    public static int getVInitH() {
        return prefs.getInt("VInitH", 0);
    }

    public static int getVInitW() {
        return prefs.getInt("VInitW", 0);
    }

    public static int getVRate() {
        return prefs.getInt("VRate", 0);
    }

    public static boolean isDriverPosDefault() {
        // A setting that was never written reads as 0, so it counts as the default position just
        // like one reset by resetDefaults.
        return getInt("type_driver_pos_setting") == 0;
    }

    public static boolean isCarLifeEnable() {
        return prefs.getBoolean("isCarLifeEnable", false);
    }

    public static boolean isDistinctEnable() {
        return prefs.getBoolean("isDistinctEnable", false);
    }

    public static boolean isFirstStart() {
        // Defaults to true, so a read before any call to setFirstStart reports a first start.
        return prefs.getBoolean("is_first_start", true);
    }
}
