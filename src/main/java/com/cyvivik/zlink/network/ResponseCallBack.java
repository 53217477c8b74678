/*
 * Gives network requests empty progress, failure and start callbacks, plus a static parser that
 * turns raw response text into an ApiResult.
 */
package com.cyvivik.zlink.network;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obsalix.commonlib.utils.log.AppLog;

import okhttp3.Call;

public class ResponseCallBack extends NetworkManager.RequestCallback {
    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFailure(Call call, Exception e) {
    }

    @Override
    public void onStart() {
    }

    /**
     * The literal text "success" gives code 0. Null or any text not starting with "[" is parsed as
     * a JSON object for code and msg. A JSON array, or any parse exception, gives code -1.
     */
    public static ApiResult parseResponse(String response) {
        ApiResult result = new ApiResult();
        try {
            AppLog.logInfoMessage("RequestCallBack", "res:" + response);
            if("success".equals(response)){
                result.code = 0;
                result.msg = "success";
            }else if(response == null || !response.startsWith("[")) {
                JSONObject object = JSON.parseObject(response);
                // If parsing yields no object, the defaults stand: code 0 with an empty msg.
                if (object != null) {
                    result.code = object.getIntValue("code");
                    result.msg = object.getString("msg");
                    if(result.code !=0){
                        // A non-zero code with an empty message gets a default failure text, so
                        // callers still have a message to show.
                        result.msg =  TextUtils.isEmpty(result.msg)? "操作失败,请稍后再试" : result.msg;
                    }
                }
            }else {
                result.code = -1;
            }

        } catch (Exception e) {
            AppLog.logException("RequestCallBack", e);
            result.code = -1;
        }
        return result;
    }

}
