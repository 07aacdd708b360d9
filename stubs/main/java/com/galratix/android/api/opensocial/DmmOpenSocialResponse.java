package com.galratix.android.api.opensocial;

import org.json.JSONObject;

/**
 * Stand-in for the OpenSocial client's response: the platform's HTTP status, and the JSON it
 * answered on success or the cause of the failure.
 */
public class DmmOpenSocialResponse {
    private final int httpStatusCode;
    private final JSONObject json;
    private final Throwable cause;

    DmmOpenSocialResponse(int httpStatusCode, JSONObject json, Throwable cause) {
        this.httpStatusCode = httpStatusCode;
        this.json = json;
        this.cause = cause;
    }

    public boolean isSuccess() {
        return cause == null;
    }

    public boolean isFailure() {
        return cause != null;
    }

    /**
     * A cancelled request ends in the callback's onCancel, which carries no response, so a
     * response is never a cancel.
     */
    public boolean isCancel() {
        return false;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public Throwable getCause() {
        return cause;
    }

    public JSONObject getJson() {
        return json;
    }
}
