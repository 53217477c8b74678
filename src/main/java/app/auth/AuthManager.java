/*
 * Handles device licensing. It checks that the required hardware ids and stored registration data
 * exist, asks a remote server whether this device is registered, registers or unbinds the device
 * with an auth code, and keeps a proof of authorization in a hidden local file. Network results
 * arrive asynchronously through ResponseCallBack and are passed on through the nested callback
 * interfaces, while dialogs are created, reused and dismissed around each step. Registration state
 * lives in ConfigManager (T value, registration mode, Rbzxwmc flag), and the file written by
 * saveAuthFile is later checked by verifyAuthFile, so both must derive the file name and token the
 * same way. One eagerly created instance holds the dialog and callback fields.
 */
package app.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.auth.DialogUtil.SingleButtonListener;
import app.config.ConfigManager;
import app.config.GlobalDataManager;
import app.util.AppUtils;
import app.util.Base64Codec;
import app.util.Codec;
import app.util.FileUtil;
import app.util.NetworkUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tw.vellavex.TWHelper;
import com.cyvivik.zlink.R;
import com.cyvivik.zlink.application.AppApplication;
import com.cyvivik.zlink.main.view.MainActivity;
import com.cyvivik.zlink.network.ApiResult;
import com.cyvivik.zlink.network.HttpClient;
import com.cyvivik.zlink.network.ResponseCallBack;
import com.obsalix.commonlib.utils.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;

public class AuthManager {
    /**
     * Error dialog from checkIdsExist; it is dismissed at the start of each new check, so an
     * earlier one never stays on screen.
     */
    Dialog idsDialog;
    /**
     * authDialog and lastError together let checkAuthAndInit keep the same dialog while the error
     * text is unchanged (compared ignoring case), and rebuild it only when the text differs.
     */
    Dialog authDialog = null;
    String lastError = "";
    private static AuthManager instance;
    private static String TAG = "zj";

    static {
        // Created in the static initializer, so getInstance never returns null and needs no
        // locking.
        instance = new AuthManager();
    }

    /**
     * Result of checkIdsExist; exactly one of the two methods is invoked per call.
     */
    public interface IdsCheckCallback {

        void onIdsFound();

        void onIdsMissing(String err);
    }

    public interface ConfirmCallback{
        void onConfirm();
    }

    /**
     * Outcome of checkAuthState: onAuthResult when a CP or product id is stored, otherwise
     * onDaemonMissing or onNoAuth depending on the control socket connection.
     */
    public interface AuthStateCallback {
        void onNoAuth();

        void onAuthResult(boolean hasMfiId);

        void onDaemonMissing();
    }

    private AuthManager() {
    }

    /**
     * Wraps the single-button dialog so it can be dismissed with back or an outside tap.
     */
    private Dialog createDialog(Activity activity, String err, String btnTxt, SingleButtonListener singleListener) {
        Dialog dialog = DialogUtil.createSingleButtonDialog(activity,
                err,
                btnTxt,
                singleListener);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Returns the fixed sysfs path of the eMMC card's CID register, which checkIdsExist reads as
     * the device id source.
     */
    public String getCidPath() {
        AppLog.logInfoMessage(TAG, " getDingWeiDevidPath, PATH:/sys/block/mmcblk0/device/cid");
        return "/sys/block/mmcblk0/device/cid";
    }

    public void checkIdsExist(Activity activity, IdsCheckCallback idsCallback){

        DialogUtil.dismissDialog(idsDialog);

        // Only the dingwei channel requires both ids; every other channel goes straight to
        // onIdsFound.
        if("dingwei".equalsIgnoreCase(ContextUtils.getApkTdChannelId())){
            String devId = Codec.formatDeviceId(FileUtil.readFileText(getCidPath()));
            String custId = String.valueOf(TWHelper.queryValue());
            AppLog.logInfoMessage(TAG, " checkIdsUntillHas, devId:"+devId+", proSid:"+custId);
            // If either id is empty, the failure is reported and the method returns early, so
            // onIdsFound is not also called.
            if(TextUtils.isEmpty(devId) || TextUtils.isEmpty(custId)){
                idsCallback.onIdsMissing(" ids find err.");
                idsDialog = DialogUtil.createSingleButtonDialog(activity,
                        "Notice, device info not found Err! " + "\n" + "devId:"+devId+"," + "\n"
                                 + " CustId:"+custId,
                        "OK",
                        new SingleButtonListener() {
                            @Override
                            public void onClick2() {
                                DialogUtil.dismissDialog(idsDialog);
                            }
                        });

                return;
            }
        }

        idsCallback.onIdsFound();
    }
    /**
     * Repeats the auth-state check behind a Retry dialog until a CP or product id is available. If
     * either is already stored, the current MFI flag is reported at once; otherwise initCallback
     * is installed and checkAuthState runs, and Retry reruns it with the same callback.
     */
    public void checkAuthAndInit(Activity activity, AuthStateCallback outCallback) {
        // Clears a pending retry dialog left by check2ServerIfAuthed before a new dialog can
        // appear.
        DialogUtil.dismissDialog(retryDialog);
        if (TextUtils.isEmpty(ConfigManager.getCp()) && TextUtils.isEmpty(ConfigManager.getProdid())) {
            String txtRetry = activity.getResources().getText(R.string.retry).toString();

            SingleButtonListener singleListener = new SingleButtonListener() {
                @Override
                public void onClick2() {
                    DialogUtil.dismissDialog(retryDialog);
                    // Reads instance.initCallback at click time; it is assigned below before any
                    // dialog using this listener can exist.
                    checkAuthState(instance.initCallback);
                }
            };

            instance.initCallback = new AuthStateCallback() {
                @Override
                public void onNoAuth() {
                    // onNoAuth is forwarded to the caller before the dialog is shown, while
                    // onDaemonMissing is not forwarded at all.
                    outCallback.onNoAuth();
                    String lastErr = "Neither MFI nor Dev-Id found \n [MFI或硬件ID,缺失]";
                    if (authDialog != null) {
                        // Same message keeps and re-shows the existing dialog; a different message
                        // replaces it.
                        if(!instance.lastError.equalsIgnoreCase(lastErr)){
                            DialogUtil.dismissDialog(authDialog);
                            instance.lastError = lastErr;
                            authDialog = createDialog(activity, instance.lastError, txtRetry, singleListener);
                        }
                    } else {
                        instance.lastError = lastErr;
                        authDialog = createDialog(activity, instance.lastError, txtRetry, singleListener);
                    }

                    DialogUtil.showDialog(authDialog);
                }

                @Override
                public void onAuthResult(boolean hasMfiId) {
                    DialogUtil.dismissDialog(authDialog);
                    outCallback.onAuthResult(hasMfiId);
                }

                @Override
                public void onDaemonMissing() {
                    String lastErr = " Deamon-service  not Found \n [系统集成异常] ";
                    if (authDialog != null) {
                        if(!instance.lastError.equalsIgnoreCase(lastErr)){
                            DialogUtil.dismissDialog(authDialog);
                            instance.lastError = lastErr;
                            authDialog = createDialog(activity, lastErr, txtRetry, singleListener);
                        }
                    } else {
                        instance.lastError = lastErr;
                        authDialog = createDialog(activity, instance.lastError, txtRetry, singleListener);
                    }
                    DialogUtil.showDialog(authDialog);
                }
            };

            checkAuthState(instance.initCallback);
        } else {
            outCallback.onAuthResult(ConfigManager.isHasMfiId());
        }
    }

    /**
     * Passes an empty devId so the device id comes from the fallback in buildCheckParamsWithId.
     */
    public static JSONObject buildCheckParams(Activity activity,int justCheck, boolean sp_file, String regMode) {
        return buildCheckParamsWithId(activity,justCheck, sp_file, regMode, "");
    }

    /**
     * A non-empty devId is sent as-is. Otherwise, when sp_file is false, getAuthDeviceId(true) is
     * tried first and getAuthDeviceId(false) only if that is empty; when sp_file is true, only the
     * false variant is used.
     */
    public static JSONObject buildCheckParamsWithId(Activity activity,int justCheck, boolean sp_file, String regMode, String devId) {
        String deviceId = devId;
        if(TextUtils.isEmpty(deviceId)){
            if (!sp_file) {
                deviceId = ContextUtils.getAuthDeviceId(true);
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = ContextUtils.getAuthDeviceId(false);
                }

            } else {
                deviceId = ContextUtils.getAuthDeviceId(false);
            }

        }
        JSONObject jo = new JSONObject();
        jo.put("d_id", deviceId);
        jo.put("z_just_check", justCheck);
        jo.put("z_p_ver", "3");
        jo.put("z_reg_mode", regMode);
        // Adds further device fields to the same object; for mode A, checkServer later reads
        // z_pro_did back from it.
        ContextUtils.fillDeviceInfo(jo,activity);
        return jo;
    }

    /**
     * Posts the check request and maps the reply onto CheckCallback. Code 0 stores token and mode,
     * writes the auth file and calls onSuccess; any other code calls onNeedRegister; transport
     * failure calls onNetError.
     */
    private void checkServer(Activity activity, int justCheck, CheckCallback callback, String regMode, String devId) {
        AppLog.logInfoMessage(TAG, "toCheckServer...start");
        final JSONObject params = buildCheckParamsWithId(activity, justCheck, false, regMode, devId);

        ResponseCallBack responseCallBack = new ResponseCallBack() {
            @Override
            public void onResponseCode(int code) {
                super.onResponseCode(code);
                // Any response-code notification is reported as a network error, which
                // check2ServerIfAuthed turns into the retry dialog.
                if (callback != null) {
                    callback.onNetError();
                }
            }

            @Override
            public void onFailure(Call call, Exception e) {
                super.onFailure(call, e);
                AppLog.logInfoMessage(TAG, "toCheckServer...onNetError.");
                if (callback != null) {
                    callback.onNetError();
                }
            }

            @Override
            public void onResponse(String body) {
                ApiResult respModel = parseResponse(body);
                // The body is parsed again for fields ApiResult does not expose; msg and
                // regDispOpt are read before the code check so both branches can use them.
                JSONObject json = JSON.parseObject(body);
                String msg = json.getString("msg");
                JSONObject regDispOpt = json.getJSONObject("regDispOpt");
                String regDispOptStr = "";
                if (regDispOpt != null) {
                    regDispOptStr = regDispOpt.toJSONString();
                }
                if (respModel.code == 0) {
                    JSONObject jReg = JSON.parseObject(body);
                    String tToken = jReg.getString("td_key");
                    String regMode = jReg.getString("reg_mode");
                    // The server mode is upper-cased and filtered against "LA" before it is stored
                    // and compared with "A" below.
                    regMode = AppUtils.filterChars(regMode.toUpperCase(), "la".toUpperCase());
                    ConfigManager.setRegMode(regMode);

                    ConfigManager.setTValue(tToken);
                    String mfiHuid = jReg.getString("mfi_huid_duplicated");
                    if (!TextUtils.isEmpty(mfiHuid)) {
                        ConfigManager.setMfiHuidDuplicated("true".equalsIgnoreCase(mfiHuid));
                    }
                    // The auth file is keyed by the id that was sent: d_id normally, or z_pro_did
                    // from the same params in mode A.
                    String deviceId = params.getString("d_id");
                    if ("A".equalsIgnoreCase(regMode)) {
                        deviceId = params.getString("z_pro_did");
                    }

                    // saveAuth runs before onSuccess, so the file and config values already exist
                    // when the caller is notified.
                    saveAuth(activity, tToken, deviceId,regMode);
                    if (callback != null) {
                        callback.onSuccess();
                    }

                    if (!TextUtils.isEmpty(msg)) {
                        AppUtils.showToast(GlobalDataManager.getInstance().getToast(), msg);
                    }
                } else {
                    if (callback != null) {
                        // Passes the server message, the registration display options as a JSON
                        // string (empty if absent), and the d_id that was checked.
                        callback.onNeedRegister(msg, regDispOptStr, params.getString("d_id"));
                    }
                }
            }
        };
        HttpClient.post(MainActivity.class.getSimpleName(), "https://auth.example/check-regV4", null, params, responseCallBack);

        AppLog.logInfoMessage(TAG, "toCheckServer...end");
    }

    /**
     * Registers with a user-entered auth code. Mode A uses getAuthDeviceId(false), and every other
     * mode uses getAuthDeviceId(true). When old_td_key is given, the previous key and mode are
     * sent along with the new ones.
     */
    private void registerDevice(Activity activity, String authCode, String callCode, String old_regm, String old_td_key, AuthManager.ConfirmCallback callback) {
        String regMode = callCode;
        String deviceId = ContextUtils.getAuthDeviceId(!"A".equalsIgnoreCase(regMode));
        JSONObject params = new JSONObject();
        params.put("d_id", deviceId);
        params.put("td_key", authCode);
        params.put("z_reg_mode", regMode);
        if (!TextUtils.isEmpty(old_td_key)) {
            params.put("z_old_td_key", old_td_key);
            params.put("z_old_regm", old_regm);
        }
        ContextUtils.fillDeviceInfo(params,activity);

        ResponseCallBack responseCallBack = new ResponseCallBack() {
            @Override
            public void onResponseCode(int code) {
                super.onResponseCode(code);
            }

            @Override
            public void onFailure(Call call, Exception e) {
                super.onFailure(call, e);
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(), activity.getResources().getText(R.string.please_check_network).toString());
            }

            @Override
            public void onResponse(String body) {
                ApiResult respModel = parseResponse(body);
                if (respModel.code == 0) {// 已注册或注册成功
                    ConfigManager.setTValue(authCode);
                    ConfigManager.setRegMode(callCode);

                    // Reads the mode back from ConfigManager right after storing callCode, so the
                    // file token uses the stored value.
                    saveAuth(activity, authCode, deviceId, ConfigManager.getRegMode());

                    JSONObject json = JSON.parseObject(body);
                    String mfiHuid = json.getString("mfi_huid_duplicated");
                    if (!TextUtils.isEmpty(mfiHuid)) {
                        ConfigManager.setMfiHuidDuplicated("true".equalsIgnoreCase(mfiHuid));
                    }

                    String msg = json.getString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        AppUtils.showToast(GlobalDataManager.getInstance().getToast(), msg);
                    }

                    if(callback != null){
                        callback.onConfirm();
                    }

                } else {
                    AppUtils.showToast(GlobalDataManager.getInstance().getToast(), respModel.msg);
                    // A rejected code clears the stored T value, so isLocalAuthed returns false
                    // right away.
                    ConfigManager.setTValue("");
                }

            }
        };

        HttpClient.post(MainActivity.class.getSimpleName(), "https://auth.example/regV4", null, params, responseCallBack);
    }


    /**
     * On the zhuoxw platform, records whether the authorized id equals the MMC serial hash;
     * isLocalAuthed and unbindDevice use that flag to fall back to the hash. The file is written
     * in every case.
     */
    public static void saveAuth(Context context, String authCode, String deviceId,String regModeStr) {
        if ("zhuoxw".equals(GlobalDataManager.getInstance().getPlatformName())) {
            if (ContextUtils.getMmcSerialHash().equals(deviceId)) {
                ConfigManager.setRbzxwmc(true);
            }
        }

        saveAuthFile(context, authCode, deviceId,regModeStr);

    }

    /**
     * Rounds time down to whole seconds, adds 10000 ms and returns the result in hex; for example,
     * 1234567 becomes 1244000, which is "12fb60".
     */
    private static String hexTimeSlot(long time) {
        long t100 = time / 1000 * 1000 + 10000;
        String x = Long.toHexString(t100);
        return x;
    }

    /**
     * Builds the plaintext stored in the auth file: code, time slot, device id, then the time slot
     * again. For example, code "K", device "D" and time 1234567 give "K12fb60D12fb60", using the
     * same slot formula as hexTimeSlot.
     */
    private static String buildAuthToken(String authCode, String deviceId, long time) {
        String regTStr = Long.toHexString((time / 1000) * 1000 + 10000);
        String TToken = authCode + regTStr + deviceId + regTStr;
        return TToken;

    }

    /**
     * Passes when the token contains both the code and the device id as substrings; a time slot
     * that differs from the file time is only logged and does not change the result.
     */
    private static boolean verifyAuthContent(String TToken, String authCode, String deviceId, long time) {
        boolean rs = TToken.contains(authCode) && TToken.contains(deviceId);
        if (!TToken.contains(hexTimeSlot(time))) {
            Log.i(TAG, " auth check-warn ! m-T changed! file-Err! rs:" + rs);
        }
        return rs;
    }

    /**
     * Accepts every code, so authorize rejects only empty codes and a missing network.
     */
    private boolean isValidCode(String code) {
        return true;
    }

    /**
     * Callback that check2ServerIfAuthed hands to checkServer; it is kept in a field so the retry
     * button reuses it.
     */
    CheckCallback checkCallback = null;
    /**
     * Set by checkAuthAndInit and reused by its Retry button.
     */
    AuthStateCallback initCallback = null;
    Dialog loadingDialog = null;
    Dialog retryDialog = null;

    /**
     * Shows a loading dialog while checkServer runs. Success and need-register close it and
     * forward to callback. A network error swaps it for a retry dialog whose button shows loading
     * again and reruns the same check; callback is never told about network errors.
     */
    public void check2ServerIfAuthed(Activity activity, int justCheck, CheckCallback callback, String regMode, String devId) {
        AppLog.logInfoMessage(TAG, "check2ServerIfAuthed...start");

        // Dismissing both dialogs first keeps a repeated call from leaving an earlier pair on
        // screen.
        DialogUtil.dismissDialog(loadingDialog);
        DialogUtil.dismissDialog(retryDialog);
        String loading = activity.getResources().getText(R.string.loading).toString();

        loadingDialog = DialogUtil.createLoadingDialog(activity, loading);
        DialogUtil.showDialog(loadingDialog);
        String language = AppUtils.getAppLanguage();
        String auth_retry_msg = "";
        // Retry text depends on the app language: traditional Chinese, English (bilingual unless
        // the locale is Arabic), or simplified Chinese for anything else.
        if("zh-tra".equalsIgnoreCase(language)){
            auth_retry_msg = "請鏈接互聯網，同步時間並激活";
        } else if ("en".equalsIgnoreCase(language)) {
            auth_retry_msg = AppUtils.isArabicLocale() ? " Please connect the Internet Synchronization time, then activate" : " Please connect the Internet Synchronization time, then activate \n [请连接互联网，同步时间并激活]";
        } else {
            auth_retry_msg = "请连接互联网，同步时间并激活";
        }
        retryDialog = DialogUtil.createSingleButtonDialog(activity, auth_retry_msg,
                activity.getResources().getText(R.string.retry).toString(), new SingleButtonListener() {
                    @Override
                    public void onClick2() {
                        DialogUtil.dismissDialog(retryDialog);
                        DialogUtil.showDialog(loadingDialog);

                        // Uses the checkCallback field, assigned just below, so a retry behaves
                        // like the first attempt.
                        checkServer(activity, justCheck, checkCallback, regMode, devId);
                    }
                });

        // Cancelling the retry dialog ends the loop without notifying callback.
        retryDialog.setCancelable(true);

        checkCallback = new CheckCallback() {
            @Override
            public void onSuccess() {
                DialogUtil.dismissDialog(loadingDialog);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onNeedRegister(String msg, String regDispOpt, String deviceId) {
                DialogUtil.dismissDialog(loadingDialog);
                if (callback != null) {
                    callback.onNeedRegister(msg, regDispOpt, deviceId);
                }
            }

            @Override
            public void onNetError() {
                DialogUtil.dismissDialog(loadingDialog);
                DialogUtil.showDialog(retryDialog);
            }
        };
        checkServer(activity, justCheck, checkCallback, regMode, devId);

        AppLog.logInfoMessage(TAG, "check2ServerIfAuthed...end");
    }

    public void check2ServerIfAuthedDefault(Activity activity, int justCheck, CheckCallback callback, String regMode){
        check2ServerIfAuthed(activity,justCheck, callback, regMode,"");
    }

    public interface CheckCallback {
        void onSuccess();

        void onNeedRegister(String msg, String regDispOpt, String deviceId);

        void onNetError();
    }

    /**
     * Writes the auth proof: buildAuthToken(authCode + mode, deviceId, now), encoded with
     * Base64Codec. It then sets the file's modification time to that same instant, which
     * verifyAuthFile reads back as its time source.
     */
    private static void saveAuthFile(Context context, String authCode, String deviceId,String regModeStr) {
        try {
            Log.i(TAG, "save-ca-File: ");
            String path = "";
            // GlobalDataManager.authPath overrides the app's private files directory when set;
            // verifyAuthFile and clearLocalInfo follow the same rule.
            if (TextUtils.isEmpty(GlobalDataManager.authPath)) {
                path = context.getFilesDir().getAbsolutePath();
            } else {
                path = GlobalDataManager.authPath;
            }
            File pFile = new File(path);
            if (!pFile.exists()) {
                pFile.mkdirs();
                Log.i(TAG, "save-ca-File, mkdirs!");
            }

            // file name is derived from characters of the device id
            String suffixCa = "";
            // Hidden file name built from id characters; for example, "0123456789AB" gives
            // ".1512456". A null id or one of 10 characters or fewer gets the shared name "..d".
            // This must match verifyAuthFile.
            if (deviceId != null && deviceId.length() > 10) {
                suffixCa += deviceId.substring(1, 2) + deviceId.substring(5, 6) + deviceId.substring(1, 3) + deviceId.substring(4, 7);
            } else {
                suffixCa += ".d";
            }
            String fileName = path + File.separator

                    + "." + suffixCa;

            File file = new File(fileName);
            // Any earlier file is replaced rather than appended to.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            // Writable by the owner only, readable by everyone.
            file.setWritable(true, true);
            file.setReadable(true, false);

            long time = System.currentTimeMillis();
            String TToken = authCode+regModeStr;
            TToken = buildAuthToken(TToken, deviceId, time);
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(Base64Codec.encode(TToken.getBytes("utf-8")).getBytes("utf-8"));
            outputStream.flush();
            // sync forces the bytes to storage before the modification time is set.
            outputStream.getFD().sync();
            outputStream.close();
            // Set after the writes so they cannot change it again. Rounding the slot to whole
            // seconds still matches if the file system keeps only whole seconds.
            file.setLastModified(time);

        } catch (IOException e) {
            // IO errors are only logged; the caller gets no failure signal, and the file may be
            // missing or incomplete.
            Log.e(TAG, "save-ca-File-err", e);
        }

        Log.i(TAG, "save-ca-File: end!");

    }

    private void checkAuthState(AuthStateCallback callback) {
        if (TextUtils.isEmpty(ConfigManager.getCp()) && TextUtils.isEmpty(ConfigManager.getProdid())) {
            // A disconnected control socket is reported as a missing daemon, ahead of the no-auth
            // case.
            if (!GlobalDataManager.getInstance().isControlSocConnected()) {
                callback.onDaemonMissing();
            } else {
                callback.onNoAuth();
            }
        } else {
            callback.onAuthResult(ConfigManager.isHasMfiId());
        }
    }


    public interface UnbindCallback {
        void onUnbound();
    }

    /**
     * Asks the server to drop the given key and mode for this device. The id follows the same
     * mode-A rule as registerDevice, and on zhuoxw it is replaced by the MMC serial hash when
     * saveAuth set the flag.
     */
    private void unbindDevice(Activity activity, String old_td_key, String old_regm, UnbindCallback callback) {
        boolean modified3rdId = "A".equalsIgnoreCase(old_regm);
        String deviceId = ContextUtils.getAuthDeviceId(!modified3rdId);

        if ("zhuoxw".equals(GlobalDataManager.getInstance().getPlatformName())) {
            if (ConfigManager.isRbzxwmc()) {
                deviceId = ContextUtils.getMmcSerialHash();
            }
        }

        JSONObject params = new JSONObject();
        params.put("d_id", deviceId);
        params.put("z_old_td_key",old_td_key);
        params.put("z_old_regm",old_regm);
        ContextUtils.fillDeviceInfo(params,activity);

        ResponseCallBack responseCallBack = new ResponseCallBack() {
            @Override
            public void onResponseCode(int code) {
                super.onResponseCode(code);
            }

            @Override
            public void onFailure(Call call, Exception e) {
                super.onFailure(call, e);
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(),
                        activity.getResources().getText(R.string.please_check_network).toString());
            }

            @Override
            public void onResponse(String body) {
                ApiResult model = parseResponse(body);
                // Any server reply, whatever its code, clears local state and calls the callback;
                // only a transport failure leaves state untouched.
                clearLocalInfo();
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(), model.msg);

                if(callback != null){
                    callback.onUnbound();
                }
            }
        };
        HttpClient.post(MainActivity.class.getSimpleName(), "https://auth.example/unbindTdKeyV4", null, params, responseCallBack);
    }

    /**
     * Resets the stored token, mode and hash flag, then marks every file in the auth directory
     * with deleteOnExit, which removes them only when the VM exits. If listFiles returns null, the
     * loop throws and the catch swallows it.
     */
    private void clearLocalInfo() {
        try {
            ConfigManager.setTValue("");
            ConfigManager.setRegMode("");
            ConfigManager.setRbzxwmc(false);

            String path = AppApplication.getInstance().getFilesDir().getAbsolutePath();
            if (!TextUtils.isEmpty(GlobalDataManager.authPath)) {
                path = GlobalDataManager.authPath;
            }
            File[] files = new File(path).listFiles();
            for (File f : files) {
                f.deleteOnExit();
            }
        } catch (Exception er) {
            Log.i("zj", "clearLocalInfo Err");
        }
    }


    public void unbind(Activity activity,UnbindCallback callback) {
        String unBindTd = ConfigManager.getTValue();
        String unBindRegM = ConfigManager.getRegMode();
        // Unbinds only when both token and mode are stored; otherwise it just logs, and callback
        // is never called.
        if (!TextUtils.isEmpty(unBindTd) && !TextUtils.isEmpty(unBindRegM)) {
            unbindDevice(activity, unBindTd,unBindRegM,callback);
        } else {
            Log.i("zj", "unBindErr, code:" + unBindTd + ", unBindRegM:" + unBindRegM);
        }
    }

    /**
     * Returns true once the register request is sent, not when registration succeeds; the outcome
     * arrives through confirmCallback or a toast. Returns false after a toast for an empty code or
     * no network.
     */
    public boolean authorize(Activity activity, String authCode, String callCode, String old_regm,String old_td_key, AuthManager.ConfirmCallback confirmCallback) {
        if (!TextUtils.isEmpty(authCode)) {
            if (isValidCode(authCode)) {
                if (NetworkUtil.isNetworkAvailable(activity)) {

                    registerDevice(activity, authCode, callCode, old_regm,old_td_key, confirmCallback);
                    return true;
                } else {
                    AppUtils.showToast(GlobalDataManager.getInstance().getToast(), activity.getResources().getText(R.string.please_check_network).toString());
                }
            } else {
                AppUtils.showToast(GlobalDataManager.getInstance().getToast(), activity.getResources().getText(R.string.please_input_correct_auth_code).toString());
            }
        } else {
            AppUtils.showToast(GlobalDataManager.getInstance().getToast(), activity.getResources().getText(R.string.notice_auth_code_too_short).toString());
        }
        return false;
    }

    /**
     * Recomputes the file name from deviceId, reads the file, decodes it and checks the token
     * against the file's modification time. A missing or empty file, or any exception during
     * decoding, yields false.
     */
    public static boolean verifyAuthFile(Context context, String authCode, String deviceId,String regModeStr) {
        try {
            String path = "";
            if (TextUtils.isEmpty(GlobalDataManager.authPath)) {
                path = context.getFilesDir().getAbsolutePath();
            } else {
                path = GlobalDataManager.authPath;
            }

            // file name is derived from characters of the device id
            String suffixCa = "";
            if (deviceId != null && deviceId.length() > 10) {
                suffixCa += deviceId.substring(1, 2) + deviceId.substring(5, 6) + deviceId.substring(1, 3) + deviceId.substring(4, 7);
            } else {
                suffixCa += ".d";
            }

            String fileName = path + File.separator

                    + "." + suffixCa;
            File file = new File(fileName);

            if (!file.exists()) {
                Log.i("zj", "vatifyAuthInfo-faild, " + fileName + " not found! ");

                return false;
            }
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            // A single read of at most 1024 bytes; an empty file returns -1.
            int len = fis.read(buffer);
            fis.close();
            if (len == -1) {
                Log.i("zj", "vatifyAuthInfo-faild, " + fileName + " read-size = -1. ");
                return false;
            } else {
                buffer = Base64Codec.decode(new String(buffer, 0, len, "utf-8"));

                String TToken = new String(buffer, 0, buffer.length, "utf-8");
                // authCode + regModeStr must equal the prefix saveAuthFile used, so callers must
                // pass the same two values.
                boolean state = verifyAuthContent(TToken, authCode+regModeStr, deviceId, file.lastModified());
                if (state) {
                    Log.i("zj", "vatifyAuthInfo, authed");
                    return true;
                }
            }
        } catch (Exception e) {
            AppLog.logException(TAG,e);
        }

        return false;
    }

    /**
     * Checks local authorization without the network: it needs a stored T value and an auth file
     * for the mode's device id. On zhuoxw, when the mode is not A and the hash flag is set, a
     * second file keyed by the MMC serial hash is also accepted.
     */
    public boolean isLocalAuthed(Context context) {
        if(TextUtils.isEmpty(ConfigManager.getTValue())){
            Log.i("zj", "ifLocalAuthed token-empty!");
            return false;
        }
        String authCode = ConfigManager.getTValue();
        boolean modified3rdRegm = !"A".equalsIgnoreCase(ConfigManager.getRegMode());
        String deviceId = ContextUtils.getAuthDeviceId(modified3rdRegm);
        boolean state = verifyAuthFile(context, authCode, deviceId,ConfigManager.getRegMode());
        if (state) {
            return true;
        }

        if ("zhuoxw".equals(GlobalDataManager.getInstance().getPlatformName())) {
            if (modified3rdRegm && ConfigManager.isRbzxwmc()) {
                deviceId = ContextUtils.getMmcSerialHash();
                state = verifyAuthFile(context, authCode, deviceId,ConfigManager.getRegMode());
                if (state) {
                    Log.i("zj", "ifLocalAuthed zhuoxw-2 authed!");
                    return true;
                }
            }

        }

        return false;
    }

    public static AuthManager getInstance() {
        return instance;
    }


}
