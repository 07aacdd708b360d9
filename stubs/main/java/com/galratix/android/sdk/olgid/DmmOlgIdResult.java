package com.galratix.android.sdk.olgid;

/**
 * Stand-in for the sign-in SDK's result of configure and getOlgId. The error code is an HTTP
 * status: the callback server's own, or 400 for a missing setting, 401 for nobody signed in, 0
 * when the server could not be reached.
 */
public class DmmOlgIdResult {
    public enum ErrorKind {
        Configuration,
        NotLoggedIn,
        CallbackServer,
        Network
    }

    private final String olgId;
    private final ErrorKind errorKind;
    private final int errorCode;
    private final Throwable cause;
    private final int callbackStatusCode;
    private final String callbackResponseBody;

    DmmOlgIdResult(String olgId, ErrorKind errorKind, int errorCode, Throwable cause, int callbackStatusCode, String callbackResponseBody) {
        this.olgId = olgId;
        this.errorKind = errorKind;
        this.errorCode = errorCode;
        this.cause = cause;
        this.callbackStatusCode = callbackStatusCode;
        this.callbackResponseBody = callbackResponseBody;
    }

    public boolean isSuccess() {
        return errorKind == null;
    }

    public String getOlgId() {
        return olgId;
    }

    public ErrorKind getErrorKind() {
        return errorKind;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Throwable getCause() {
        return cause;
    }

    public int getCallbackStatusCode() {
        return callbackStatusCode;
    }

    public String getCallbackResponseBody() {
        return callbackResponseBody;
    }
}
