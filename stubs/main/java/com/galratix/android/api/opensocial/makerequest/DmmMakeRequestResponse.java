package com.galratix.android.api.opensocial.makerequest;

import com.galratix.android.api.opensocial.DmmOpenSocialResponse;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the OpenSocial client's reader of a makeRequest answer. The answer's JSON holds
 * one entry, keyed by the game server's URL: {"rc": status, "body": text, "headers": {...}}.
 */
public class DmmMakeRequestResponse {
    public static class CallbackResponse {
        private final String url;
        private final int code;
        private final String body;
        private final Map<String, String> headers = new HashMap<String, String>();

        CallbackResponse(String url, JSONObject entry) {
            this.url = url;
            this.code = entry.optInt("rc");
            this.body = entry.optString("body");
            JSONObject json = entry.optJSONObject("headers");
            if (json != null) {
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    headers.put(key, json.optString(key));
                }
            }
        }

        public boolean isSuccess() {
            return code >= 200 && code < 300;
        }

        public int getCode() {
            return code;
        }

        public String getUrl() {
            return url;
        }

        public String getBody() {
            return body;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }

    /**
     * The game server's answer, or null when the request failed and so holds none.
     */
    public static CallbackResponse getCallbackResponseData(DmmOpenSocialResponse response) {
        JSONObject json = response.getJson();
        if (json == null || !json.keys().hasNext()) {
            return null;
        }
        String url = json.keys().next();
        return new CallbackResponse(url, json.optJSONObject(url));
    }
}
