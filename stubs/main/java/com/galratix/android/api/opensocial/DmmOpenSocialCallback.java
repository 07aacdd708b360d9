package com.galratix.android.api.opensocial;

/**
 * Stand-in for the OpenSocial client's callback: one of the three is called once a request.
 */
public interface DmmOpenSocialCallback {
    void onSuccess(DmmOpenSocialApi api, DmmOpenSocialResponse response);

    void onCancel(DmmOpenSocialApi api);

    void onFailure(DmmOpenSocialApi api, DmmOpenSocialResponse response);
}
