package com.galratix.android.api.opensocial.makerequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the OpenSocial client's makeRequest parameter: the game server's URL and the
 * fields posted to it.
 */
public class DmmMakeRequestParameter {
    private String callbackUrl;
    private final Map<String, String> postData = new LinkedHashMap<String, String>();

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void addPostData(String key, String value) {
        postData.put(key, value);
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public Map<String, String> getPostData() {
        return postData;
    }
}
