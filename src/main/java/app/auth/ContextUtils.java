/*
 * Static helpers that gather device and build identity, report it, and support display and video
 * setup. The APK channel comes from manifest metadata through readAppMetaData. That channel is
 * checked against a system property, decides how a device serial is read (system property, sysfs
 * or license file, or telephony), and decides which sale or auto-registration name applies.
 * getAuthDeviceId chooses by registration mode between an MD5 of ConfigManager.getCp() and that
 * channel serial; the info broadcast and the display texts both use it. Every broadcast helper
 * ends in one method that adds only non-empty extras. The class keeps no state, but several
 * methods call AppApplication.getInstance(), so the application object must exist before they run.
 */
package app.auth;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.config.ConfigManager;
import app.config.GlobalDataManager;
import app.util.AppUtils;
import app.util.Codec;
import app.util.FileUtil;

import com.alibaba.fastjson.JSONObject;
import com.tw.vellavex.TWHelper;
import com.selvero.common.RemoteSaveData;
import com.cyvivik.zlink.R;
import com.cyvivik.zlink.application.AppApplication;
import com.obsalix.commonlib.utils.log.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ContextUtils {

	/**
	 * Compares rw.zlink.channel with the APK's TD channel.
	 * @return error text on mismatch, else empty
	 */
	public static String checkChannelMatch() {
		// The property is read first; if it is empty or unset the check fails whatever the APK
		// channel is.
		String zChannelVal = SystemProperties.get("rw.zlink.channel");

		String errMsg = "";
		String versionChannel = getApkTdChannelId();
		Log.i("zj", "z-link:" + zChannelVal + ", a:" + versionChannel);
		// The match is a substring test, so a property value that lists several channels passes
		// when it contains the APK's channel anywhere; an empty return means pass, and any other
		// text is the message to show.
		if (!TextUtils.isEmpty(zChannelVal)
				&& !TextUtils.isEmpty(versionChannel)
				&& zChannelVal.contains(versionChannel)) {
			errMsg = "";
		} else {
			errMsg = "Channel Err! CHANNEL-MISS-MATCH! \n Apk:[" + versionChannel + "]--Z:[" + zChannelVal + "] ";
			Log.i("zj", errMsg);
		}
		return errMsg;
	}

	/**
	 * Describes the intent's action and extras as a string.
	 */
	public static String describeIntentExtras(Intent intent) {
		// A null intent gives just " action: null, ", and each extra is then appended as key
		// ='value', by string concatenation.
		String description = " action: " + (intent != null ? intent.getAction() : null) + ", ";
		if (intent != null && intent.getExtras() != null && intent.getExtras().keySet() != null) {
			for (String key : intent.getExtras().keySet()) {
				description += " " + key + " ='" + intent.getExtras().get(key) + "', ";
			}
		}
		return description;
	}

	/**
	 * Reads the value after ':' on the first line of the file that contains the segment.
	 */
	public static String readFileValue(String path, String segment) {
		String value = "";
		// An empty path or segment, a missing file and an empty file all return "".
		if (TextUtils.isEmpty(path) || TextUtils.isEmpty(segment)) {
			return value;
		}

		File file = new File(path);
		if (!file.exists()) {
			return value;
		}

		String txt = FileUtil.readFileText(path);
		if (TextUtils.isEmpty(txt)) {
			return value;
		} else {
			// The character class splits at every CR, LF or '|' character, so a CRLF file leaves
			// empty pieces between lines, which never contain a non-empty segment.
			String[] lines = txt.split("[\r|\n]");
			String targetLine = "";
			if (lines != null && lines.length != 0) {
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].contains(segment)) {
						targetLine = lines[i];
						// Only a line with exactly one ':' gives a value; a matching line with no
						// colon or several colons is skipped and the search goes on. Example: with
						// segment "id", the line "id : 12ab" yields "12ab".
						String[] res = targetLine.split(":");
						if (res != null && res.length == 2 && res[1] != null) {
							value = res[1].trim().replace("\r", "").replace("\n", "");

							break;
						}
					}
				}
			}
		}
		return value;
	}

	public static String checkMd5Libs(boolean fir) {
		final String p1 = "27a260851260a82d3241bc1fb8965924".toUpperCase();
		final String p2 = "a826275468a7642c6bee5e1171c217d2".toUpperCase();

		final String s1 = "1eb7f20e0c99c44d7d65d47bab067381".toUpperCase();
		final String s2 = "469cec70d44c1365284ac17ed51c4e60".toUpperCase();
		String md5 = FileUtil.readFileText("/dev/z-md5.txt");

		Log.i("ContextUtilsApp", "checkSupportLibs: '" + md5 + "'");
		// A missing or empty digest file gives "[old-bin]".
		if (TextUtils.isEmpty(md5)) {
			return "[old-bin]";
		} else {
			// Both the file text and the fixed digests are uppercased, so the search ignores hex
			// letter case.
			md5 = md5.toUpperCase();
			if (fir) {
				if (md5.contains(p1) && md5.contains(p2)) {
					return "";
				} else {
					return "";
				}
			} else {
				if (md5.contains(s1) && md5.contains(s2)) {
					return "";
				} else {
					return "";
				}
			}
		}
	}

	/**
	 * APK version line for display.
	 * */
	public static String getApkVersionText(Context context) {
		// Returns "APK version:" plus the version name, or "" if the package lookup fails, while
		// getVersionName returns the bare name.
		String apkVer = "";
		try {
			String pName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(pName, 0);
			apkVer = pi.versionName;
			return "APK version:" + apkVer;
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.logErrorMessage("ContextUtilsApp", " get apk ver err!");
		}
		return "";
	}

	/**
	 * 获取apkVer
	 * @param context
	 * @return
	 */
	public static String getVersionName(Context context) {
		String apkVer = "";
		String pName = context.getPackageName();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(pName, 0);
			apkVer = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AppLog.logException("ContextUtilsApp", e);
		}
		return apkVer;
	}

	public static String getVersionCode(Context context) {
		String apkVer = "";
		String pName = context.getPackageName();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(pName, 0);
			// The int version code is returned as text; any exception, not only a missing package,
			// leaves "".
			apkVer = String.valueOf(pi.versionCode);
		} catch (Exception e) {
			AppLog.logException("ContextUtilsApp", e);
		}
		return apkVer;
	}

	public static void broadcastApkInfos(Context context){
		Log.i("ContextUtilsApp", " broadCastApkInfos ");
		String tValue = ConfigManager.getTValue();
		// Registration mode "A", in any case, takes the channel serial; any other mode takes the
		// MD5 of ConfigManager.getCp().
		String deviceId = getAuthDeviceId(!"A".equalsIgnoreCase(ConfigManager.getRegMode()));
		String apkVer = getVersionName(context);
		
		// The T value is sent only when it is set and local auth passes; otherwise receivers get
		// "none", as they do for an empty device id.
		if (!TextUtils.isEmpty(tValue)) {
			if (!AuthManager.getInstance().isLocalAuthed(context)) {
				Log.i("ContextUtilsApp", "broadCastApkInfos: code:"
						+ tValue + ", but localAuthed Failed! ");
				tValue = "none";
			}
		} else {
			tValue = "none";
		}
		
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = "none";
		}

		// The broadcast goes out through the application context, so the caller's context is used
		// only for the version name and the auth check.
		sendApkInfoBroadcast(apkVer, deviceId, tValue, ConfigManager.getRegMode().toLowerCase());
	}

	public static void createFileFlag(Context context, String fileName) {
		// Flag files sit in the app's private files directory, and the file's existence alone is
		// the flag; a file that already exists is left as it is.
		String fullName = context.getFilesDir().getAbsolutePath() + "/" + fileName;
		File f = new File(fullName);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("zj", "createFileFlag Err. file:" + fullName + ", "
						+ (e == null ? "e-msg: null" : e.getMessage() ));
			}
		}
	}

	public static void sendBroadcastStatus(Context context, String action, String status) {
		// Only the status is set here; the other arguments are empty, so those extras are left out
		// of the intent.
		sendActionBroadcast(context, action, "", status, "", "", "", "");
	}

	public static void sendBroadcastCommand(Context context, String action, String cmd, String phoneMode) {
		// The command travels in the "status" extra, and phoneMode goes into both the "phoneType"
		// and "phoneMode" extras.
		sendActionBroadcast(context, action, "", cmd, phoneMode, "", "", "");

	}

	public static void sendBroadcastPhoneType(Context context, String action, String command, String phoneType) {
		sendActionBroadcast(context, action, command, "", phoneType, "", "", "");
	}

	public static void sendApkInfoBroadcast (String apkVer, String devId, String keyCode, String regMode) {
		// Uses a fixed action with no status, command or phone type; regMode can be set only on
		// this path, because sendActionBroadcast always passes it as "".
		sendActionBroadcastFull(AppApplication.getInstance(), "com.cyvivik.zlink", "RES_APK_INFO", "", "", apkVer,  devId, keyCode, regMode);
	}

	private static void sendActionBroadcast(Context context, String action, String command, String status, String phoneType, String apkVer, String devId, String keycode) {
		sendActionBroadcastFull(context, action, command, status, phoneType, apkVer, devId, keycode, "");
	}
	/**
	 * Each empty or null argument is left out of the intent, so receivers must treat every extra
	 * as optional.
	 */
	private static void sendActionBroadcastFull(Context context, String action, String command, String status, String phoneType, String apkVer, String devId, String keycode, String regMode) {
		Intent intent = new Intent();
		intent.setAction(action);
		if(!TextUtils.isEmpty(command)) {
			intent.putExtra("command", command);
		}
		if(!TextUtils.isEmpty(status)) {
			intent.putExtra("status", status);
		}
		if(!TextUtils.isEmpty(phoneType)) {
			intent.putExtra("phoneType", phoneType);
			// The same value goes under two keys, so receivers that read either name see it.
			intent.putExtra("phoneMode", phoneType);
		}
		if(!TextUtils.isEmpty(apkVer)) {
			intent.putExtra("apkver", apkVer);
		}
		if(!TextUtils.isEmpty(devId)) {
			intent.putExtra("deviceid", devId);
		}
		if(!TextUtils.isEmpty(keycode)) {
			intent.putExtra("keycode", keycode);
		}

		if(!TextUtils.isEmpty(regMode)) {
			intent.putExtra("regmode", regMode);
		}

		context.sendBroadcast(intent);
		Log.i("ContextUtilsApp", "sendBroadCast..."
				+ "action:" + action
				+",status:" + status
				+",command:" + command
				+", phoneType:" + phoneType
				+ "apkVer:" + apkVer
				+ ",devid:" + devId
				+ ",keycode:" + keycode
		);
	}

	public static void hideViewAnimated(final View view, int duration) {
		// Negative durations are refused here because ValueAnimator throws on them; zero is
		// accepted and hides the view at once.
		if (view == null || duration < 0) {
			return;
		}
		AppLog.logInfoMessage("ContextUtilsApp", " setHideAnimation, duration:" + duration);
		final ValueAnimator va = ValueAnimator.ofFloat(1.0f, 0.0f);
		va.setDuration(duration);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				view.setAlpha(f);

				// An alpha below 0.01 counts as hidden: the view is set to GONE so it stops taking
				// layout space, and cancel stops further updates.
				if (f < 0.01f) {
					view.setVisibility(View.GONE);
					animation.cancel();
				}
			}
		});
		va.start();
	}

	public static void fillDeviceInfo(JSONObject params, Context context) {
		// The channel is read once and feeds both the serial lookup and the auto-registration
		// lookup, so both see the same channel; keys already present in params are overwritten.
		String channelId = getApkTdChannelId();
		params.put("z_vc", getVersionCode(context));
		params.put("z_vn", getVersionName(context));
		params.put("z_c", channelId); // td.channel
		params.put("z_subc", "");
		params.put("z_pm", getProductMode());
		params.put("z_pro_did", getSerialByChannel(channelId));
		params.put("z_pro_sid", getAutoRegChannelName(channelId));

		if (!TextUtils.isEmpty("")) {
			String oldSaleChannel = getSaleChannel(channelId);
			params.put("z_psid_2", oldSaleChannel);
		}

		params.put("z_auto_reg_mode", "");

		// Build.SERIAL is deprecated, and on newer Android versions it reads "unknown" for
		// ordinary apps, so hu_ser may carry that text.
		String serial = "" + Build.SERIAL;
		params.put("os_sdk", "" + Build.VERSION.SDK_INT);
		params.put("os_mf", Build.MANUFACTURER);
		params.put("os_fp", Build.FINGERPRINT);
		params.put("os_lan", Locale.getDefault().getLanguage());

		params.put("hu_time", getTimeStamp());
		params.put("hu_ser", serial);
		params.put("hu_mfi_fake", "" + GlobalDataManager.getInstance().isMfiFake());
	}

	public static String getDisableFlagsInfo(Context context) {
		// Both flags default to false when unset. Example: mode property "wl" with neither flag
		// set gives "apk: la, dev: WL", and the second line appears only when a flag is true.
		boolean disableByChannelProvider = SystemProperties.getBoolean("persist.sys.zlink.cp.disa", false);
		boolean autoAuthDisable = SystemProperties.getBoolean("persist.sys.zlink.auto.disa", false);
		String appZMode = (SystemProperties.get("persist.sys.zlink.mode.support"));
		String res = "apk: la, dev: " + appZMode.toUpperCase();
		if (autoAuthDisable || disableByChannelProvider) {
			res +=  " \n"
					+ "cp-dis: " + disableByChannelProvider
					+ ", aa-dis: " + autoAuthDisable;
		}
		return res;
	}

	public static String getAuthDeviceId(boolean cpDeviceId) {
		String deviceId = "";
		// The true branch never calls the channel lookup, so the channel case in
		// getSerialByChannel that calls back here with true cannot loop.
		if (cpDeviceId) {
			String pid = ConfigManager.getCp();
			if (!TextUtils.isEmpty(pid)) {
				// Only the MD5 of the value is returned, never the raw value; an unset value gives
				// "".
				return Md5Util.md5(pid);
			}
			return deviceId;
		} else {
			return getChannelSerial();
		}
	}

	/**
	 * 获取具体的 CarPlay 描述词
	 */
	public static String getCarPlayText(String regMode) {
		if (TextUtils.isEmpty(regMode)) {
			return "";
		}
		// The Simplified Chinese labels set next are the default; only the app languages "zh-tra"
		// and "en" replace them.
		String appLang = AppUtils.getAppLanguage();
		String carPlayText = "";
		// "WL" is tested before "W" and "L" because it contains both; a mode written "LW" has no
		// "WL" and so gets only the wireless label.
		if (regMode.contains("WL")) {
			carPlayText = "无线CarPlay\n\t有线CarPlay";
		} else if (regMode.contains("W")) {
			carPlayText = "无线CarPlay";
		} else if (regMode.contains("L")) {
			carPlayText = "有线CarPlay";
		}

		if ("zh-tra".equalsIgnoreCase(appLang)) {
			if (regMode.contains("WL")) {
				carPlayText = "無線CarPlay\n\t有線CarPlay";
			} else if (regMode.contains("W")) {
				carPlayText = "無線CarPlay";
			} else if (regMode.contains("L")) {
				carPlayText = "有線CarPlay";
			}
		} else if ("en".equalsIgnoreCase(appLang)) {
			if (regMode.contains("WL")) {
				carPlayText = "Wireless-CarPlay\n\tWired-CarPlay";
			} else if (regMode.contains("W")) {
				carPlayText = "Wireless-CarPlay";
			} else if (regMode.contains("L")) {
				carPlayText = "Wired-CarPlay";
			}
		}

		// The "A" label is appended after any other label, joined by a newline and tab, so "WLA"
		// in "en" gives three labels on three lines.
		if (regMode.contains("A")) {
			if (!TextUtils.isEmpty(carPlayText)) {
				carPlayText = carPlayText + "\n\t";
			}
			carPlayText = carPlayText + "Android-Auto";
		}
		return carPlayText;
	}

	public static String getAuthCodeText(Context context) {
		if (!AuthManager.getInstance().isLocalAuthed(context)) {
			return context.getResources().getText(R.string.not_bind_auth_code).toString();
		}
		// A device that is not authorized gets the localized not-bound text; otherwise the
		// newline-tab joins become " + " so the mode fits on one line.
		return "CODE: " + ConfigManager.getTValue() + "\nMODE: " + getCarPlayText(ConfigManager.getRegMode()).replace("\n\t", " + ");
	}

	public static String getDeviceIdText(Context context) {
		// Uses the same device-id choice as broadcastApkInfos: mode "A" gives the channel serial,
		// and any other mode gives the MD5 form.
		String devId = getAuthDeviceId(!"A".equalsIgnoreCase(ConfigManager.getRegMode()));
		if (Codec.isEmpty(devId)) {
			return  "Device ID: Err, NONE!";
		} else {
			return "Device ID:" + devId;
		}
	}

	/**
	 * Reads the IMEI from the telephony service.
	 */
	public static String getDeviceIdImei() {
		TelephonyManager mTelephonyManager = (TelephonyManager) AppApplication.getInstance()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the phone-state permission and throws SecurityException without it; it
		// can also return null on devices with no telephony radio.
		String imei = mTelephonyManager.getDeviceId();
		return imei;
	}

	private static String getSunxiChipId() {
		return readFileValue("/sys/class/sunxi_info/sys_info", "sunxi_chipid");
	}

	private static String getSerialNo() {
		return SystemProperties.get("ro.serialno", "");
	}

	/**
	 * Reads ro.xk.system.uuid.
	 */
	private static String getXkUuid() {
		String val = SystemProperties.get("ro.xk.system.uuid", "");
		// A null value becomes "" before trim, so the result is never null.
		val = val == null ? "" : val;
		val = val.trim();
		return val;
	}

	public static String getChannelSerial() {
		return getSerialByChannel(getApkTdChannelId());
	}

	/**
	 * Sale channel by APK channel.
	 */
	public static String getSaleChannel(String channel) {
		AppLog.logInfoMessage("ContextUtilsApp","channel is " + channel);
		int model = -1;
		// A switch on a String throws NullPointerException for a null channel, and readAppMetaData
		// can return null, so callers must pass a non-null channel.
		switch (channel) {
			case "lsdt":
				model = 1;
				break;
			case "fangyitong":
				model = 0;
				break;
			case "dingwei":
				model = 2;
				break;
			case "hongjing":
				model = 3;
				break;
			case "hongjingA13TEV":
				model = 4;
				break;
			case "cyvivik":
				model = 5;
				break;
		}
		String SaleChannel = "";
		// Channels not listed keep model -1, match no case and return "".
		switch (model) {
			case 0:
			case 1:
				SaleChannel =  SystemProperties.get("ro.build.fytmanufacturer","");
				break;
			case 2:
				SaleChannel = String.valueOf(TWHelper.queryValue());
				break;
			case 3:
				SaleChannel = SystemProperties.get("ro.build.fytmanufacturer", "");
				break;
			case 4:
				SaleChannel = SystemProperties.get("persist.sys.vender_id", "");
				// Only the vendor id is trimmed; the other property reads are returned as stored.
				if (null != SaleChannel) {
					SaleChannel = SaleChannel.trim();
				}
				break;
			case 5:
				if (TextUtils.isEmpty("")) {
					SaleChannel = "zj-1";
				} else {
					SaleChannel = "lsdt-auto-reg";
				}
				break;
		}
		AppLog.logInfoMessage("ContextUtilsApp","channel is " + channel + " and the SaleChannel is " + SaleChannel);
		return SaleChannel;
	}

	public static String getAutoRegChannelName(String channel) {
		String qudao;
		AppLog.logInfoMessage("ContextUtilsApp","channel is " + channel);
		int model = -1;
		switch (channel) {
			case "lsdt":
				model = 1;
				break;
			case "fangyitong":
				model = 0;
				break;
			case "dingwei":
				model = 2;
				break;
			case "hongjingA13TEV":
				model = 4;
				break;
			case "hongjing":
				model = 3;
				break;
			case "cyvivik":
				model = 5;
				break;
			case "hongjings61":
				model = 6;
				break;
		}
		// Follows the same mapping as getSaleChannel, plus one more case and an explicit default
		// of "" for channels not listed.
		switch (model){
			case 0:
			case 1:
				if (TextUtils.isEmpty("")) {
					qudao = SystemProperties.get("ro.build.fytmanufacturer", "");
				} else {
					qudao = "lsdt-auto-reg";
				}
				break;
			case 2:
				qudao = String.valueOf(TWHelper.queryValue());
				break;
			case 3:
				qudao = SystemProperties.get("ro.build.fytmanufacturer", "");
				break;
			case 4:
				qudao = SystemProperties.get("persist.sys.vender_id", "");
				if (null != qudao) {
					qudao = qudao.trim();
				}
				break;
			case 5:
				if (TextUtils.isEmpty("")) {
					qudao = "zj-1";
				} else {
					qudao = "lsdt-auto-reg";
				}
				break;
			case 6:
				qudao = "hongjings61-auto-reg";
				break;
			default:
				qudao = "";
				break;
		}
		AppLog.logInfoMessage("ContextUtilsApp","channel is " + channel + " and the SaleChannel is " + qudao);
		return qudao;
	}

	/**
	 * td-channel-serial.
	 */
	public static String getSerialByChannel(String channel) {
		AppLog.logInfoMessage("ContextUtilsApp","channel is " + channel);
		String serial = "";
		String path;
		// Most channels return at once from a property, file, license or telephony read; only the
		// four cases that set a sysfs path break out to the shared read below.
		switch (channel) {
			case "fangyitong":
			case "lsdt":
			case "hongjing":
				return SystemProperties.get("serialno","");
			case "dingwei":
				// The text of the file at AuthManager's CID path is returned without trimming.
				return FileUtil.readFileText(AuthManager.getInstance().getCidPath());
			case "qiding":
				return readLicenseSerial();
			case "zhuoxw":
				path = "/sys/bus/mmc/devices/mmc0:0001/serial";
				break;
			case "jiema":
				path = "/sys/devices/platform/ff0f0000.dwmmc/mmc_host/mmc1/mmc1:0001/cid";
				break;
			case "sinuowei":
				path = "/sys/class/mmc_host/mmc0/mmc0:0001/serial";
				break;
			case "zhangxun":
				path = "sys/block/mmcblk0/device/cid";
				break;
			case "hengchangtong":
				// This case falls back to "none" when the property is unset, while the other
				// ro.serialno case falls back to "".
				return SystemProperties.get("ro.serialno", "none");
			case "cyvivik":
			case "quzhida":
			case "quzhida_b":
				return Build.SERIAL;
			case "hongjingA13TEV":
				return getAuthDeviceId(true);
			case "zhonglian":
				return getSunxiChipId();
			case "ziqi":
				return readChipId();
			case "wotewd":
				return getSerialNo();
			case "guangliansx":
			case "nuoweida":
			case "nuoweidadq":
				return readMmcSerial();
			case "xinke":
				return getXkUuid();
			case "zxsd":
			case "zhixingcl":
			case "feige":
			case "hongjings61":
			case "yuancheng":
			case "kesaiwei":
			case "qunrui":
				return getDeviceIdImei();
			case "sinengchuang":
				return SystemProperties.get("ro.serialno", "");
			case "binarui":
				return SystemProperties.get("persist.cso.uuid", "");
			case "tengshi":
				return readEasyConnectedLicense();
			// An unknown channel gives "", which getDeviceIdText reports as an error with no id.
			default:
				return serial;
		}
		// Only LF characters are removed, so a trailing CR or spaces from the file stay in the
		// serial.
		serial = FileUtil.readFileText(path).replace("\n","");
		return serial;
	}

	private static String readChipId() {
		final String path2 = "/proc/chipid";
		String cid = FileUtil.readFileText(path2);
		return (cid == null ? "" : cid).trim();
	}

	public static String getMmcSerialHash () {
		final String path = "/sys/bus/mmc/devices/mmc0:0001/serial";
		byte[] buff = FileUtil.readFileBytes(path);
		if (null != buff && buff.length != 0) {
			// The raw serial bytes are hashed, then the resulting hash text is hashed again; a
			// missing or empty file gives "".
			String md5 = Md5Util.md5Bytes(buff);
			md5 = Md5Util.md5(md5);
			return md5;
		} else {
			return "";
		}
	}

	private static String readMmcSerial () {
		final String path = "/sys/class/mmc_host/mmc0/mmc0:0001/serial";

		String serial = FileUtil.readFileText(path);
		serial = serial == null ? "" : serial;
		serial = serial.trim();

		return serial;
	}

	public static boolean isWirelessMode() {
		String regMode = ConfigManager.getRegMode();
		Log.i("zj", "regMode:" +regMode);
		if(!TextUtils.isEmpty(regMode)){
			// Any mode that contains "W", such as "W" or "WL", counts as wireless; an unset mode
			// does not.
			return regMode.contains("W");
		} else {
			return false;
		}
	}

	public static String getApkTdChannelId() {
		return readAppMetaData("TD_CHANNEL_ID");
	}

	public static String getProductMode() {
		return readAppMetaData("PRODUCT_MODE");
	}

	/**
	 * Bundle.getString returns null when the key is absent or its value is not a string, so res
	 * can be null even without an exception; lookup failures are logged and return "".
	 */
	public static String readAppMetaData(String data) {
		String res = "";
		Application app = AppApplication.getInstance();
		try {
			PackageManager pn = app.getPackageManager();
			ApplicationInfo ai;
			ai = pn.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
			if(ai != null && ai.metaData != null){
				res = ai.metaData.getString(data);
			}
		} catch (Exception e) {
			AppLog.logException("ContextUtilsApp", e);
		}
		return res;
	}

	/**
	 * Reads the license text from the EasyConnected folder.
	 */
	private static String readEasyConnectedLicense() {
		final String path1 = "/mnt/sdcard/EasyConnected/License.ini";

		String serial = FileUtil.readFileText(path1);
		serial = serial == null ? "" : serial;
		serial = serial.trim();

		return serial;
	}

	/**
	 * License file content as hex text.
	 */
	private static String readLicenseSerial() {
		byte[] file = FileUtil.readFileBytes("/mnt/sdcard/stt-license/license.bin");
		// The license bytes come back as hex text; an unreadable file gives "".
		return file != null ? HexCodec.encodeHex(file, false) : "";
	}

	/**
	 * 信任的uuid名单中，返回true
	 */
	public static boolean checkUuidMatch(String[] sources) {
		boolean ret = false;
		if (sources == null || sources.length <= 0) {
			return ret;
		}
		// Dashes are removed and case is ignored, so dashed, undashed, upper and lower case forms
		// of a listed id all match; the first match returns true, and a null or empty array
		// returns false.
		for (String uuid : sources) {
			uuid = uuid.replace("-", "");
			uuid = uuid.toUpperCase();
			if ("FECACADEAFDECADEDEFACADE00000000".equalsIgnoreCase(uuid)
					|| "00000000DECAFADEDECADEAFDECACAFE".equalsIgnoreCase(uuid)
					|| "020303021D19415F86F222A2106A0A77".equalsIgnoreCase(uuid)
					|| "770A6A10A222F2865F41191D02030302".equalsIgnoreCase(uuid)
					|| "2D8D2466E14D451C88BC7301ABEA291A".equalsIgnoreCase(uuid)
					|| "1A29EAAB0173BC881C454DE166248D2D".equalsIgnoreCase(uuid)) {
				AppLog.logInfoMessage("ContextUtilsApp", " ifMatchUUid, matched :" + uuid + ", ret:true");
				return true;
			} else {
				AppLog.logInfoMessage("ContextUtilsApp", " ifMatchUUid, srcUUid:" + uuid + ", ret:false");
			}
		}
		return ret;
	}

	/**
	 * Scales a source size toward a target frame, then rounds both sides down to multiples of 16,
	 * and returns {width, height}.
	 */
	public static int[] calcInitSize(int w, int h, boolean roundCorner) {
		float zoom = 1.0f;
		int[] size = new int[2];

		if (w >= 800 && h >= 480) {
			// A large source shrinks only when its area exceeds 1280x480; for 1024x600 the area
			// equals that, so it keeps its size and is only rounded, to 1024x592.
			if (w * h  > 1280 * 480 ) {
				float wDst = 800.0f;
				float hDst = 480.0f;
				if(roundCorner) {
					wDst = 1024.0f;
					hDst = 600.0f;
				}
				// close to 8:3, target 1280x480
				if (Math.abs(2.6666667f - 1.0f * w / h) < 0.2) {
					wDst = 1280.0f;
					hDst = 480.0f;
				}
				float wRatio = w / wDst;
				float hRatio = h / hDst;

				// The smaller ratio is used so both sides stay at least at the target: 1920x1080
				// against 800x480 gives ratios 2.4 and 2.25, so zoom is 2.25, the size becomes
				// 853x480 and then rounds to 848x480.
				zoom = wRatio > hRatio ? hRatio : wRatio;

				int scaledW = (int) (w / zoom);
				int scaledH = (int) (h / zoom);
				Log.i("zj", "genInitWh to-smaller w-h" + scaledW + "-" + scaledH + ", s:" + zoom);
				w = scaledW;
				h = scaledH;
			}
		} else {
			// A source narrower than 800 or shorter than 480 scales by the larger ratio, so both
			// sides reach at least 800x480: 640x360 gives zoom 1.333, then 853x480, then 848x480.
			zoom = 800.0f / w;
			float hZoom = 480.0f / h;
			zoom = hZoom > zoom ? hZoom : zoom;

			w = (int) (w * zoom);
			h = (int) (h * zoom);
			Log.i("zj", "genInitWh to-bigger w-h" + w + "-" + h + ", s:" + zoom);
		}

		// Integer division floors, so 853 becomes 848 and any side under 16 becomes 0.
		int w16 = w / 16;
		int h16 = h / 16;

		w = w16 * 16;
		h = h16 * 16;

		size[0] = w;
		size[1] = h;
		return size;
	}


	public static byte[] readAssetFile(String filePath) {
		AssetManager am = AppApplication.getInstance().getAssets();

		byte[] data = null;
		try (InputStream input = am.open(filePath)) {
			// available() is taken as the asset size; assets over 1 MiB return null, and so does a
			// failed open.
			int length = input.available();
			if (length > 1024 * 1024) {
				return null;
			}
			data = new byte[length];
			input.read(data);
		} catch (IOException e) {
			Log.e("zj", "getAssertFile Err," + e.getMessage());
		}

		return data;
	}

	public static byte[] extractVideoHeadData(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		// Returns the bytes from the first 00 00 00 01 start code whose next byte has low five
		// bits equal to 7, the H.264 sequence parameter set type, to the end of the data; returns
		// null if no such start code is found or the input is empty.
		int spsStart = -1;

		byte[] headFlag = new byte[]{0x00, 0x00, 0x00, 0x01};
		int idxHead = 0;
		int j;
		boolean found = false;
		for (j = 0; j < data.length; j++) {

			// idxHead counts how many start-code bytes have matched in a row.
			if (data[j] == headFlag[idxHead]) {
				idxHead++;
				if (idxHead == headFlag.length) {

					int n = j + 1;
					if (n < data.length
							&& (data[n] & 0x1f) == 7) {
						found = true;
						// spsStart points at the first zero of the four: for 00 00 00 00 01 67 the
						// match ends at index 4, so the copy starts at index 1.
						spsStart = j - (headFlag.length - 1);
						break;
					} else {
						// A start code followed by another unit type is dropped, and the scan goes
						// on from the next byte.
						idxHead = 0;
					}

				}
			} else {
				// A zero after three zeros keeps the last three as the start of the code.
				if (idxHead != 0 && data[j] != 0) {
					idxHead = 0;
				}
			}

		}

		byte[] sps = null;
		if (found) {
			// Everything from the start code to the end is copied, including any later units.
			sps = Arrays.copyOfRange(data, spsStart, data.length);
			return sps;

		} else {

			int len = data.length;
			// At most the first 100 bytes are logged in hex; j equals data.length at this point.
			if (data.length > 100) {
				len = 100;
			}
			Log.i("zj", "DATA：" + HexCodec.toHex(Arrays.copyOfRange(data, 0, len)));
			Log.i("zj", "    NOT FOUND V-HEAD!! index: " + j);

			return sps;
		}
	}

	public static String getTimeStamp() {
		// ex: "yy-MM-dd-HH_mm_ss"
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd-HH_mm_ss", Locale.CHINA);
		Date time = new Date(); // 当前时间
		String dataStr = dateFormat.format(time);
		return dataStr;
	}

	public static boolean isDirWritable(String dirStr) {
		if (TextUtils.isEmpty(dirStr)) {
			return false;
		}

		File dir = new File(dirStr);
		if (!dir.exists()) {
			return false;
		}

		// The probe file ".tmp-" is created if absent and left in place; the result is true
		// whenever it exists afterwards, including when it was there before.
		String path = dirStr + "/" + ".tmp-";
		File file = new File(path);

		if (!file.exists()) {
			try{
				file.createNewFile();
			} catch (IOException e) {
				Log.e("zj", e.getMessage());
			}
		}
		if (file.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * Stores an int value under the given id.
	 * @param property
	 * @param newV
	 */
	public static void saveIntProperty(String property, int newV) {
		Log.i("zj", " fuerdaSaveProperties, id:" + property + ", v:" + newV);
		// The value goes to RemoteSaveData.save, and nothing is returned, so the caller gets no
		// result back.
		RemoteSaveData.save(property, newV);
	}

	/**
	 * The file is removed at once.
	 */
	public static void deleteFileFlag(Context context, String fileName) {
		String fullName = context.getFilesDir().getAbsolutePath() + "/" + fileName;
		File f = new File(fullName);
		// Uses the same path rule as createFileFlag; deleting a flag that is absent does nothing.
		f.delete();
	}

	public static boolean hasFileFlag(Context context, String fileName) {
		String fullName = context.getFilesDir().getAbsolutePath() + "/" + fileName;
		// Uses the same path rule as createFileFlag, so it sees the flags made there.
		return new File(fullName).exists();
	}

	public interface StateListener {
		void onReady();
		void onFail();
		void onChange();
	}
}
