/*
 * Sends a usage report to a statistics server as JSON. The payload holds a device id, a configured
 * key value, the head unit's local time, an optional source tag and device info filled from the
 * stored context. The post goes through HttpClient with a callback, and only the success callback
 * sets the flag that isReported exposes. report passes the context from setContext, which stays
 * null until that setter runs.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import app.auth.ContextUtils;
import com.alibaba.fastjson.JSONObject;
import com.obsalix.commonlib.utils.log.AppLog;
import com.cyvivik.zlink.network.HttpClient;
import com.cyvivik.zlink.network.ResponseCallBack;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;

/**
 * 上报日志云端
 */
public class ReportManager {
    Context ctx;

    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    public void setContext(Context ctx) {
        this.ctx = ctx;
    }

    private boolean hasReport = false;
    public void report(String type) {
        // Registration mode "A" selects the non-manufacture device id; any other value, including
        // null, selects the manufacture one.
        boolean isManufacture = !"A".equalsIgnoreCase(ConfigManager.getRegMode());
        String deviceId = ContextUtils.getAuthDeviceId(isManufacture);
        String serverDomain = "https://stats.example";
        String reportUrl = serverDomain + "/stat";
        String tValue = ConfigManager.getTValue();
        // Formatted in the default time zone on a 24-hour clock, so one in the afternoon appears
        // as 13:00:00.
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONObject para = new JSONObject();
        para.put("d_id", deviceId);
        para.put("td_key", tValue);
        para.put("hu_time", dateTime);
        // The source key is left out entirely for a null or empty type.
        if(!TextUtils.isEmpty(type)) {
            para.put("a_src", type);
        }
        ContextUtils.fillDeviceInfo(para,ctx);

        ResponseCallBack responseCallBack = new ResponseCallBack() {
            @Override
            public void onResponseCode(int statusCode) {
                super.onResponseCode(statusCode);
            }

            @Override
            public void onResponse(String responseBody) {
                AppLog.logInfoMessage("ReportManager", "report, onSuccess, ");
                // Only this success path sets the flag; failures leave it unchanged and nothing
                // resets it.
                hasReport = true;

            }

            @Override
            public void onFailure(Call call, Exception error) {
                super.onFailure(call, error);
            }
        };

        String jsonStr = para.toString();
        AppLog.logInfoMessage("ReportManager", " authToServer jsonStr:" + jsonStr);
        // The JSONObject itself is posted; jsonStr above only feeds the log line.
        HttpClient.post("ReportManager", reportUrl, null, para, responseCallBack);
    }

    public boolean isReported() {
        return hasReport;
    }
}
