package com.cyvivik.zlink.network;

import okhttp3.Call;

public class NetworkManager {

    /**
     * Outcome of one request, called on the main thread by HttpClient: onStart, then exactly one of
     * onFailure (no reply), onResponseCode (a reply other than 2xx) or onResponse (the 2xx body).
     */
    public static class RequestCallback {
        /**
         * Every method is empty, so subclasses override only the outcomes they need.
         */
        public void onStart() {
        }

        public void onProgress(int progress) {
        }

        public void onFailure(Call call, Exception e) {
        }

        public void onResponseCode(int code) {
        }

        public void onResponse(String body) {
        }
    }
}
