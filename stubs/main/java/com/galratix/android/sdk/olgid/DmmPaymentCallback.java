package com.galratix.android.sdk.olgid;

/**
 * Stand-in for the sign-in SDK's callback of the payment confirm view.
 */
public interface DmmPaymentCallback {
    enum ErrorCode {
        PaymentNotFound
    }

    void onClose(String nonce);

    void onCancel(String nonce);

    void onError(String nonce, ErrorCode errorCode);
}
