package com.galratix.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestParameter;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestResponse;
import com.galratix.android.api.opensocial.payment.DmmPaymentResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the sign-in SDK. There is no sign-in screen and no password: login signs a new
 * user in at once and makes the user's IDs. Access tokens live an hour. The registration screens
 * are started for a result, which the host delivers. The payment confirm view never takes money:
 * it closes unpaid.
 */
public class DmmOlgId {
    private static final long ACCESS_TOKEN_LIFETIME = 60 * 60 * 1000L;

    private static final DmmOlgId instance = new DmmOlgId();

    private Map<String, String> settings = new HashMap<String, String>();
    private String uniqueId;
    private String secureId;
    private String dmmGamesId;
    private String olgId;
    private String accessToken;
    private Date accessTokenExpirationDate;
    private DmmPaymentCallback paymentCallback;

    public static DmmOlgId getInstance() {
        return instance;
    }

    synchronized void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    public synchronized String getApplicationID() {
        return settings.get("applicationID");
    }

    public synchronized boolean isSandbox() {
        return "sandbox".equalsIgnoreCase(settings.get("buildEnvironment"));
    }

    public synchronized boolean isEmulator() {
        return Boolean.parseBoolean(settings.get("emulator"));
    }

    /**
     * Whether the game is registered on the adult site, dmm.co.jp, as its redirect URL tells.
     */
    public synchronized boolean isAdult() {
        String host = settings.get("redirectURL") == null ? null : Uri.parse(settings.get("redirectURL")).getHost();
        return host != null && host.endsWith("dmm.co.jp");
    }

    public synchronized boolean isLoggedIn() {
        return uniqueId != null;
    }

    /**
     * Returns true, as the SDK does when it showed its sign-in screen, when it signed a user in;
     * false when a user was signed in already.
     */
    public synchronized boolean login(Activity activity) {
        if (isLoggedIn()) {
            return false;
        }
        uniqueId = UUID.randomUUID().toString();
        secureId = UUID.randomUUID().toString().replace("-", "");
        dmmGamesId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        olgId = getApplicationID() + ":" + dmmGamesId;
        return true;
    }

    public synchronized void logout() {
        uniqueId = null;
        secureId = null;
        dmmGamesId = null;
        olgId = null;
        accessToken = null;
        accessTokenExpirationDate = null;
    }

    public synchronized String getUniqueID() {
        return uniqueId;
    }

    public synchronized String getSecureID() {
        return secureId;
    }

    public synchronized String getDmmGamesID() {
        return dmmGamesId;
    }

    public void configure(DmmConfigureCallback callback) {
        String applicationId = getApplicationID();
        if (applicationId == null || applicationId.isEmpty()) {
            callback.onFailure(this, DmmGetOlgIdProgress.Configuration,
                    new DmmOlgIdResult(null, DmmOlgIdResult.ErrorKind.Configuration, 400, null, 0, null));
        } else if (!isLoggedIn()) {
            callback.onFailure(this, DmmGetOlgIdProgress.Login, notLoggedIn());
        } else {
            callback.onSuccess(this, new DmmOlgIdResult(olgId, null, 0, null, 0, null));
        }
    }

    private static DmmOlgIdResult notLoggedIn() {
        return new DmmOlgIdResult(null, DmmOlgIdResult.ErrorKind.NotLoggedIn, 401, null, 0, null);
    }

    /**
     * Posts the OLG ID, as the form field olgid, to the game server's URL, on another thread.
     */
    public void getOlgId(final DmmGetOlgIdCallback callback, String url) {
        final String id;
        synchronized (this) {
            id = olgId;
        }
        if (id == null) {
            callback.onFailure(this, DmmGetOlgIdProgress.Login, notLoggedIn());
            return;
        }
        DmmMakeRequestParameter parameter = new DmmMakeRequestParameter();
        parameter.setCallbackUrl(url);
        parameter.addPostData("olgid", id);
        DmmOpenSocialApi api = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.MakeRequest);
        api.addParameter(parameter);
        api.setCallback(new DmmOpenSocialCallback() {
            @Override
            public void onSuccess(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
                DmmMakeRequestResponse.CallbackResponse answer = DmmMakeRequestResponse.getCallbackResponseData(response);
                if (answer.isSuccess()) {
                    callback.onSuccess(DmmOlgId.this, new DmmOlgIdResult(id, null, 0, null, answer.getCode(), answer.getBody()));
                } else {
                    callback.onFailure(DmmOlgId.this, DmmGetOlgIdProgress.CallbackRequest, new DmmOlgIdResult(id,
                            DmmOlgIdResult.ErrorKind.CallbackServer, answer.getCode(), null, answer.getCode(), answer.getBody()));
                }
            }

            @Override
            public void onCancel(DmmOpenSocialApi api) {
                callback.onCancel(DmmOlgId.this);
            }

            @Override
            public void onFailure(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
                callback.onFailure(DmmOlgId.this, DmmGetOlgIdProgress.CallbackRequest,
                        new DmmOlgIdResult(id, DmmOlgIdResult.ErrorKind.Network, 0, response.getCause(), 0, null));
            }
        });
        api.connectAsync();
    }

    public void publishInternalSession(DmmOlgIdAccessTokenCallback callback) {
        renewAccessToken(DmmOlgIdAccessTokenCallback.Kind.PublishInternalSession, isLoggedIn(),
                DmmOlgIdAccessTokenCallback.ErrorKind.NotLoggedIn, callback);
    }

    public void updateAccessToken(DmmOlgIdAccessTokenCallback callback) {
        renewAccessToken(DmmOlgIdAccessTokenCallback.Kind.UpdateAccessToken, isAbleUpdateAccessToken(),
                DmmOlgIdAccessTokenCallback.ErrorKind.NoAccessToken, callback);
    }

    private void renewAccessToken(DmmOlgIdAccessTokenCallback.Kind kind, boolean able,
                                  DmmOlgIdAccessTokenCallback.ErrorKind errorKind, DmmOlgIdAccessTokenCallback callback) {
        if (!able) {
            callback.onFailure(this, kind, errorKind);
            return;
        }
        synchronized (this) {
            accessToken = UUID.randomUUID().toString();
            accessTokenExpirationDate = new Date(System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME);
        }
        callback.onSuccess(this, kind);
    }

    /**
     * Moves a live token's expiry an hour on; with no live token the API answers an error.
     */
    public void extendAccessTokenExpiration(DmmOlgIdAccessTokenCallback callback) {
        boolean extended;
        synchronized (this) {
            extended = !isAccessTokenExpired();
            if (extended) {
                accessTokenExpirationDate = new Date(accessTokenExpirationDate.getTime() + ACCESS_TOKEN_LIFETIME);
            }
        }
        DmmOlgIdAccessTokenCallback.Kind kind = DmmOlgIdAccessTokenCallback.Kind.ExtendAccessTokenExpiration;
        if (extended) {
            callback.onSuccess(this, kind);
        } else {
            callback.onApiFailure(this, kind, "invalid_token", "no live access token to extend");
        }
    }

    public synchronized boolean isAccessTokenExpired() {
        return accessToken == null || !accessTokenExpirationDate.after(new Date());
    }

    public synchronized boolean isAbleUpdateAccessToken() {
        return accessToken != null;
    }

    public synchronized Date getAccessTokenExpirationDate() {
        return accessTokenExpirationDate;
    }

    public boolean registerUser(Activity activity) {
        activity.startActivityForResult(new Intent("com.galratix.android.sdk.olgid.REGISTER_USER"), 975914);
        return true;
    }

    public boolean registerProfile(Activity activity) {
        activity.startActivityForResult(new Intent("com.galratix.android.sdk.olgid.REGISTER_PROFILE"), 374016);
        return true;
    }

    public synchronized void setPaymentCallback(DmmPaymentCallback paymentCallback) {
        this.paymentCallback = paymentCallback;
    }

    public synchronized DmmPaymentCallback getPaymentCallback() {
        return paymentCallback;
    }

    public boolean openPaymentConfirmView(Activity activity, DmmPaymentResponse paymentResponse) {
        return openPaymentConfirmView(activity, paymentResponse.getPaymentId(), null);
    }

    /**
     * The view closes unpaid: a payment the platform knows ends in the callback's onCancel, an
     * unknown one in onError. Returns whether the view opened, that is whether the payment is known.
     */
    public boolean openPaymentConfirmView(Context context, String paymentId, final String nonce) {
        final boolean[] known = new boolean[1];
        DmmOpenSocialApi api = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.Payment);
        api.setMethod(DmmOpenSocialApi.Method.Get)
                .setRequestType(DmmOpenSocialApi.RequestType.Batch)
                .setGuid(getDmmGamesID())
                .setId(paymentId)
                .setCallback(new DmmOpenSocialCallback() {
                    @Override
                    public void onSuccess(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
                        known[0] = true;
                        getPaymentCallback().onCancel(nonce);
                    }

                    @Override
                    public void onCancel(DmmOpenSocialApi api) {
                        getPaymentCallback().onCancel(nonce);
                    }

                    @Override
                    public void onFailure(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
                        getPaymentCallback().onError(nonce, DmmPaymentCallback.ErrorCode.PaymentNotFound);
                    }
                });
        api.connectSync();
        return known[0];
    }
}
