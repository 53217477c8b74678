/*
 * Static helpers for locale checks, intent logging, character filtering and comparison, toasts,
 * audio gain and external storage state. Each method stands alone and none keeps state. The locale
 * checks read Locale.getDefault() on every call, so they see the default in effect at that moment.
 */
package app.util;

import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    /**
     * 获取当前系统语言，如果是中文则返回中文，否则返回英文
     */
    public static String getAppLanguage() {
        // An empty language code falls back to Chinese, as isChineseLocale also does.
        String sysLan = Locale.getDefault().getLanguage();
        if (TextUtils.isEmpty(sysLan)) {
            return "zh";
        }

        // The comparisons below ignore case, so uppercasing first does not change which branch
        // matches.
        String upper = sysLan.toUpperCase();
        if (upper.equalsIgnoreCase(Locale.CHINA.getLanguage()) || upper
                .equalsIgnoreCase(Locale.CHINESE.getLanguage()) || upper
                .equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
            return "zh";
        } else if (upper.equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.getLanguage())) {
            return "zh-tra";
        }
        return "en";
    }

    public static String describeIntent(Intent intent) {
        // A null intent still yields " action: null, "; each extra is then appended as " key
        // ='value', ", so action A with extra k=1 gives " action: A,  k ='1', ".
        String infoStr = " action: " + (intent == null ? null : intent.getAction()) + ", ";
        if (intent != null && intent.getExtras() != null && intent.getExtras()
                .keySet() != null) {
            for (String key : intent.getExtras().keySet()) {
                infoStr += " " + key + " ='" + intent.getExtras().get(key) + "', ";
            }
        }
        return infoStr;
    }

    /**
     * Keeps the characters of src that occur anywhere in filters, in src order and with repeats;
     * e.g. src "a1b22" with filters "0123456789" gives "122". Either input empty gives an empty
     * string.
     */
    public static String filterChars(String src, String filters) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(filters)) {
            return "";
        }
        String result = "";
        for (int i = 0; i < src.length(); i++) {
            if (filters.contains(String.valueOf(src.charAt(i)))) {
                result = result.concat(String.valueOf(src.charAt(i)));
            }
        }
        return result;
    }

    /**
     * A null toast is only logged; otherwise the given toast is reused with its text replaced and
     * a short duration set.
     */
    public static void showToast(Toast t, String msg) {
        if (t == null) {
            Log.i("ContextUtils", "showToast: t is null, msg:" + msg);
            return;
        }
        t.setDuration(Toast.LENGTH_SHORT);
        t.setText(msg);
        t.show();
    }

    /**
     * Modifies data in place and returns the same array. gain is used as a plain multiplier, not
     * in decibels. Any other bit depth, or 16-bit data with an odd length, is returned unchanged.
     */
    public static byte[] applyGain(byte[] data, float gain, int depthInBit) {

        if (depthInBit == 8) {
            for (int i = 0; i < data.length; i++) {
                // The product is truncated to a short and then clamped to the byte range, e.g. 100
                // x 1.5 = 150 becomes 127.
                short val = (short) (data[i] * gain);
                if (val > Byte.MAX_VALUE) {
                    data[i] = Byte.MAX_VALUE;
                } else if (val < Byte.MIN_VALUE) {
                    data[i] = Byte.MIN_VALUE;
                } else {
                    data[i] = (byte) val;
                }
            }
        } else if (depthInBit == 16 && data.length % 2 == 0) {
            for (int ii = 0; ii < data.length; ) {
                // Samples are little-endian: the low byte comes first, so bytes 0x34, 0x12 give
                // the sample 0x1234.
                short val = (short) ((short) (data[ii + 1] & 0xFF) << 8 | (short) (data[ii] & 0xFF));
                // Held as an int so the clamp below catches overflow before the sample is written
                // back, e.g. 20000 x 2 = 40000 becomes 32767.
                int c = (int) (val * gain);
                if (c > Short.MAX_VALUE) {
                    c = Short.MAX_VALUE;
                } else if (c < Short.MIN_VALUE) {
                    c = Short.MIN_VALUE;
                }
                // Writes the low byte then the high byte back into the same two slots, advancing
                // ii by two per sample.
                data[ii++] = (byte) ((c & 0xFF));
                data[ii++] = (byte) ((c >> 8 & 0xFF));
            }
        }

        return data;
    }

    /**
     * 检查外部存储器状态是否挂载
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only media reports a different state string
        // and gives false.
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
            return true;
        }
        return false;
    }

    /**
     * 如果外部存储器被正确挂载，则获取外部存储器的绝对路径，否则返回null
     */
    public static String getExternalStoragePath() {
        if (AppUtils.isExternalStorageMounted()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }

    /**
     * Whether every character of dest also occurs in src (counts are not compared).
     * An empty src gives false; an empty dest gives true.
     */
    public static boolean containsAllChars(String src, String dest) {
        if (TextUtils.isEmpty(src)) {
            return false;
        }
        if (TextUtils.isEmpty(dest)) {
            return true;
        }
        List<String> srcList = new ArrayList<String>();
        for (int i = 0; i < src.length(); i++) {
            srcList.add(String.valueOf(src.charAt(i)));
        }

        List<String> destList = new ArrayList<String>();
        for (int i = 0; i < dest.length(); i++) {
            destList.add(String.valueOf(dest.charAt(i)));
        }

        // containsAll checks membership only, so src "ab" and dest "aab" give true.
        return srcList.containsAll(destList);
    }

    public static boolean isArabicLocale() {
        String sysLan = Locale.getDefault().getLanguage();
        sysLan = sysLan.trim();
        if (TextUtils.isEmpty(sysLan)) {
            return false;
        }
        sysLan = sysLan.toLowerCase();
        // Matches "ar" anywhere in the lowercased code, not only a code equal to "ar".
        if (sysLan.contains("ar")) {
            return true;
        }
        return false;
    }

    public static boolean isChineseLocale() {
        String sysLan = Locale.getDefault().getLanguage();
        // An empty language code counts as Chinese.
        if (TextUtils.isEmpty(sysLan) || sysLan
                .equalsIgnoreCase(Locale.CHINA.getLanguage()) || sysLan
                .equalsIgnoreCase(Locale.CHINESE.getLanguage()) || sysLan
                .equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.getLanguage()) || sysLan
                .equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.getLanguage())) {
            return true;
        }
        return false;
    }

    /**
     * Two empty strings match and one empty string does not; otherwise the lengths must agree and
     * every dest character must occur in src, with counts not compared, so "aab" and "abb" match.
     */
    public static boolean hasSameChars(String src, String dest) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dest)) {
            if (TextUtils.isEmpty(src) && TextUtils.isEmpty(dest)) {
                return true;
            } else {
                return false;
            }
        }
        if (src.length() != dest.length()) {
            return false;
        }
        return containsAllChars(src, dest);
    }
}
