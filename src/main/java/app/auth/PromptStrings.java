/*
 * Returns short prompt texts in the language that AppUtils.getAppLanguage reports: "zh" gives
 * simplified Chinese, "zh-tra" gives traditional Chinese, and any other code falls back to
 * English. The no-remind text also returns an Arabic phrase when the language is "en" and
 * AppUtils.isArabicLocale() is true. DialogUtil's checkbox countdown dialog uses that text for its
 * checkbox.
 */
package app.auth;

import app.util.AppUtils;

public class PromptStrings {

    public static String getActivateOnlineHint() {
        String language = AppUtils.getAppLanguage();
        switch (language){
            case "zh":
                return "请联网激活";
            case "zh-tra":
                return "請聯網激活";
            case "en":
            default:
                return "Please activate online";
        }
    }

    public static String getConnectBluetoothHint() {
        String language = AppUtils.getAppLanguage();
        switch (language){
            case "zh":
                return "请连接蓝牙";
            case "zh-tra":
                return "請連接藍牙";
            case "en":
            default:
                return "Please connect Bluetooth";
        }
    }

    public static String getNoRemindAgainText() {
        String language = AppUtils.getAppLanguage();
        switch (language) {
            case "zh":
                return "不再提示";
            case "zh-tra":
                return "不再提示";
            case "en":
                // The Arabic check runs only under "en"; an unknown language code goes to default
                // and always gets the English text.
                if(AppUtils.isArabicLocale()){
                    return " لا مزيد من النصائح ";
                }
                return "No longer prompt";
            default:
                return "No longer prompt";
        }
    }
}
