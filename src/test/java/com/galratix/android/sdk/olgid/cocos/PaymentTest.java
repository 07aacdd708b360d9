/*
 * Signs in and creates a payment of two identical items through the activity's payment calls,
 * reading each result from the printed callback lines. It then looks the payment up by id, opens
 * its confirm view and checks failures. One test fetches the stored payment directly through the
 * open-social API builder. Another reaches the payment class's private callback by reflection to
 * check the cancel path.
 */
package com.galratix.android.sdk.olgid.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.sdk.olgid.DmmOlgId;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentTest extends HostSupport {
    /**
     * Quantity 2.9 and unit price 100 are JSON numbers, read back later with getInt.
     */
    private static final String ITEM = "{\"itemId\":\"g1\",\"itemName\":\"Gem\",\"description\":\"a gem\",\"quantity\":2.9,\"imageUrl\":\"g.png\",\"unitPrice\":100}";

    private String request(String items) {
        // The callback URL points at the local server; the transaction URL is later expected to be
        // this URL plus ?paymentId= and the id.
        return "{\"callbackUrl\":\"" + server + "pay\",\"message\":\"gems\",\"paymentItems\":[" + items + "]}";
    }

    private String order() throws Exception {
        DmmCocos2dxOlgidActivity.login();
        DmmCocos2dxOlgidActivity.requestPaymentSync(request(ITEM + "," + ITEM));
        String line = awaitLine("onSocialApiRequestResult(1, ");
        assertTrue(line, line.contains("\"status\":\"ordered\"") && line.contains("\"message\":\"gems\"") && line.contains("\"orderedTime\":"));
        // Takes the first paymentId value in the ordered line.
        Matcher id = Pattern.compile("\"paymentId\":\"([^\"]+)\"").matcher(line);
        assertTrue(line, id.find());
        return id.group(1);
    }

    @Test
    public void requestedPaymentIsFoundByItsId() throws Exception {
        String paymentId = order();
        DmmCocos2dxOlgidActivity.getPaymentInfo(paymentId);
        // The prefix includes "paymentItems":null so that the earlier order line, also kind 1, is
        // not matched.
        String info = awaitLine("onSocialApiRequestResult(1, {\"paymentItems\":null,\"orderedTime\":");
        assertTrue(info, info.contains("\"paymentId\":\"" + paymentId + "\"") && info.contains("\"transactionUrl\":\"" + server + "pay?paymentId=" + paymentId));
    }

    @Test
    public void failuresCarryTheStatusAndCause() throws Exception {
        DmmCocos2dxOlgidActivity.getPaymentInfo("unknown");
        assertEquals("onSocialApiRequestResult(2, {\"isCancel\":false,\"errorMessage\":\"no payment unknown\",\"isFailure\":true,\"isSuccess\":false,\"httpStatusCode\":404})",
                awaitLine("onSocialApiRequestResult(2, "));
        // An empty item list; the prefix names its message so that the 404 line above is not
        // matched again.
        DmmCocos2dxOlgidActivity.requestPaymentAsync(request(""));
        assertTrue(awaitLine("onSocialApiRequestResult(2, {\"isCancel\":false,\"errorMessage\":\"a payment needs at least one item\"").contains("\"httpStatusCode\":400"));
    }

    @Test
    public void itemsAreReadFromJsonNumbers() throws Exception {
        String paymentId = order();
        // A one-element array lets the anonymous callback hand the payment out; connectSync is
        // relied on to have run the callback before it returns.
        final JSONObject[] payment = new JSONObject[1];
        DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.Payment).setMethod(DmmOpenSocialApi.Method.Get)
                .setRequestType(DmmOpenSocialApi.RequestType.Batch).setGuid(DmmOlgId.getInstance().getDmmGamesID()).setId(paymentId)
                .setCallback(new DmmOpenSocialCallback() {
                    public void onSuccess(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
                        payment[0] = response.getJson();
                    }

                    public void onCancel(DmmOpenSocialApi api) {
                    }

                    public void onFailure(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
                    }
                }).connectSync();
        // This is the second of the two items; getInt truncates the JSON number, so 2.9 reads as
        // 2.
        JSONObject item = payment[0].getJSONArray("paymentItems").getJSONObject(1);
        assertEquals(2, item.getInt("quantity"));
        assertEquals(100, item.getInt("unitPrice"));
        assertEquals("Gem", item.getString("itemName"));
    }

    @Test
    public void confirmViewClosesUnpaid() throws Exception {
        String paymentId = order();
        DmmCocos2dxOlgidActivity.openPaymentConfirmView(paymentId, "n1");
        // The second argument comes back in the result line, with an empty last field for a known
        // payment and PaymentNotFound for an unknown id.
        assertEquals("onOpenPaymentResult(1, \"n1\", \"\")", awaitLine("onOpenPaymentResult(1, \"n1\""));
        DmmCocos2dxOlgidActivity.openPaymentConfirmView("unknown", "n2");
        assertEquals("onOpenPaymentResult(1, \"n2\", \"PaymentNotFound\")", awaitLine("onOpenPaymentResult(1, \"n2\""));
    }

    @Test
    public void cancelledRequestGivesKindThree() throws Exception {
        // The field is static, hence get(null); cancelling an API built with that callback is
        // expected to print kind 3.
        Field field = DmmCocos2dxOlgidPayment.class.getDeclaredField("openSocialCallback");
        field.setAccessible(true);
        DmmOpenSocialApi api = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.Payment)
                .setCallback((DmmOpenSocialCallback) field.get(null));
        api.cancel();
        assertEquals("onSocialApiRequestResult(3, \"cancel\")", awaitLine("onSocialApiRequestResult(3, "));
    }
}
