package com.galratix.android.api.opensocial.payment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OpenSocial client's payment parameter: the game server's callback URL, a
 * message and the items ordered.
 */
public class DmmPaymentParameter {
    private String callbackUrl;
    private String message;
    private final List<DmmPaymentItem> items = new ArrayList<DmmPaymentItem>();

    public DmmPaymentParameter setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    public DmmPaymentParameter setMessage(String message) {
        this.message = message;
        return this;
    }

    public DmmPaymentParameter addItem(DmmPaymentItem item) {
        items.add(item);
        return this;
    }

    /**
     * The order as the platform records it: callbackUrl, message and paymentItems.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (DmmPaymentItem item : items) {
            array.put(item.toJson());
        }
        return new JSONObject().put("callbackUrl", callbackUrl).put("message", message).put("paymentItems", array);
    }
}
