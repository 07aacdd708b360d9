package com.galratix.android.sdk.olgid;

/**
 * Stand-in for the sign-in SDK's callback of the access token calls.
 */
public interface DmmOlgIdAccessTokenCallback {
    enum Kind {
        PublishInternalSession,
        UpdateAccessToken,
        ExtendAccessTokenExpiration
    }

    enum ErrorKind {
        NotLoggedIn,
        NoAccessToken
    }

    void onSuccess(DmmOlgId dmmOlgId, Kind kind);

    void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String errorId, String errorMessage);

    void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind);
}
