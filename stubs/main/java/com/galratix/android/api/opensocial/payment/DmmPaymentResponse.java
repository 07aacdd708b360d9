package com.galratix.android.api.opensocial.payment;

import com.galratix.android.api.opensocial.DmmOpenSocialResponse;

import org.json.JSONObject;

import java.util.Date;

/**
 * Stand-in for the OpenSocial client's reader of a payment answer; a response without JSON
 * reads as empty.
 */
public class DmmPaymentResponse {
    private final JSONObject json;

    public DmmPaymentResponse(DmmOpenSocialResponse response) {
        json = response.getJson() != null ? response.getJson() : new JSONObject();
    }

    public String getPaymentId() {
        return json.optString("paymentId", null);
    }

    public String getStatus() {
        return json.optString("status", null);
    }

    public String getTransactionUrl() {
        return json.optString("transactionUrl", null);
    }

    public String getMessage() {
        return json.optString("message", null);
    }

    public Date getOrderedTime() {
        return json.has("orderedTime") ? new Date(json.optLong("orderedTime")) : null;
    }
}
