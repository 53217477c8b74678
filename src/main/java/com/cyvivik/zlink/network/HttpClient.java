/*
 * Sends each JSON POST through one shared okhttp client on okhttp's own threads, optionally
 * redirected to a configured server. Results are posted back through a main-looper Handler.
 * loadConfig sets the static server override, and post reads it per request, so the property must
 * be loaded before the first post for the override to take effect. Each post reports onStart, then
 * one outcome: onFailure, onResponseCode or onResponse.
 */
package com.cyvivik.zlink.network;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.obsalix.commonlib.utils.log.AppLog;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON to the servers with okhttp, asynchronously; the callback runs on the main thread.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Every request goes through this single client, so connections are pooled and the 15 s
     * connect, read and write timeouts apply to all calls.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * Null when the property is unset or does not parse as an HTTP URL, since HttpUrl.parse
     * returns null for bad input; post then keeps the given URLs.
     */
    private static HttpUrl server;

    /**
     * Reads persist.sys.zlink.server: a base URL such as http://127.0.0.1:18080 whose scheme, host
     * and port replace those of every request (the path stays); unset, the URLs are used as given.
     */
    public static void loadConfig() {
        String base = SystemProperties.get("persist.sys.zlink.server", "");
        server = TextUtils.isEmpty(base) ? null : HttpUrl.parse(base);
        AppLog.logInfoMessage(TAG, "loadConfig, server:" + base);
    }

    public static void post(String tag, String url, Map<String, String> headers, JSONObject body, ResponseCallBack callBack) {
        // The url must be a valid http or https URL, as given is used without a null check.
        HttpUrl given = HttpUrl.parse(url);
        // Only scheme, host and port are swapped, so path and query survive: a request to some
        // host with path /v1/login goes to the server's host and port with /v1/login.
        HttpUrl target = server == null ? given
                : given.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
        Request.Builder builder = new Request.Builder().url(target).tag(tag)
                .post(RequestBody.create(JSON_TYPE, body.toJSONString()));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        // Both onStart and the outcome go through this handler's FIFO queue, so onStart always
        // reaches the caller before the outcome, even though it runs after post returns.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callBack::onStart);
        AppLog.logInfoMessage(TAG, "post:" + target);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLog.logInfoMessage(TAG, "post failed:" + target + ", " + e);
                handler.post(() -> callBack.onFailure(call, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String text;
                try {
                    // The body must be read before close in the finally block, because a closed
                    // response can no longer be read.
                    text = response.body().string();
                } catch (IOException e) {
                    // A failure while reading the body goes to onFailure, so the caller sees no
                    // reply even though a status code arrived.
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                AppLog.logInfoMessage(TAG, "post:" + target + ", code:" + code);
                // Only the code is checked here, after close: 2xx hands over the body text, and
                // any other code drops the body and passes just the number.
                if (response.isSuccessful()) {
                    handler.post(() -> callBack.onResponse(text));
                } else {
                    handler.post(() -> callBack.onResponseCode(code));
                }
            }
        });
    }
}
