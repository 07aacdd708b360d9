package com.galratix.android.api.opensocial.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the OpenSocial client's payment item.
 */
public class DmmPaymentItem {
    private String id;
    private String name;
    private String description;
    private int quantity;
    private String imageUrl;
    private int unitPrice;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUnitPrice(int unitPrice) {
        this.unitPrice = unitPrice;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("itemId", id).put("itemName", name).put("description", description)
                .put("quantity", quantity).put("imageUrl", imageUrl).put("unitPrice", unitPrice);
    }
}
