package app.util;

import android.text.TextUtils;

public class Codec {
    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * A device id as read from a file: blanks and line breaks are dropped; null gives "".
     */
    public static String formatDeviceId(String id) {
        if (id == null) {
            return "";
        }
        // \\s also removes tabs and line breaks inside the id, not only at its ends.
        return id.replaceAll("\\s", "");
    }
}
