/*
 * Lets native game code run payment requests and receive the results. The static entry points
 * parse a JSON request string, build a payment API request and report each outcome through the two
 * native methods. requestPaymentAsync and requestPaymentSync store their request in the new
 * instance's mApi so cancelPayment can reach it, while getPaymentInfo sends a GET lookup that is
 * not stored. All three share openSocialCallback, which turns each response into a JSON map with
 * dmmPaymentResponseParser and passes it, tagged with an ApiResultKind code, to
 * onSocialApiRequestResult. The confirm-view overload that takes a payment id installs a
 * DmmPaymentCallback on the DmmOlgId singleton before opening the view, so its outcome reaches
 * onOpenPaymentResult.
 */
package com.galratix.android.sdk.olgid.cocos;

import android.app.Activity;
import android.content.Context;

import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.payment.DmmPaymentItem;
import com.galratix.android.api.opensocial.payment.DmmPaymentParameter;
import com.galratix.android.api.opensocial.payment.DmmPaymentResponse;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmPaymentCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import net.arnx.jsonic.JSON;

public class DmmCocos2dxOlgidPayment {
    /**
     * Written by connectAsync on the caller's thread or by connectSync's worker thread, and read
     * by cancelPayment, so volatile makes the latest assignment visible across threads; while it
     * is still null, cancelPayment does nothing.
     */
    private volatile DmmOpenSocialApi mApi;

    public DmmCocos2dxOlgidPayment() {
    }

    /**
     * One static instance serves every request from every instance, so each result is reported in
     * the same way whichever instance sent it.
     */
    private static DmmOpenSocialCallback openSocialCallback = new DmmOpenSocialCallback() {
        @Override
        public void onSuccess(DmmOpenSocialApi dmmOpenSocialApi, DmmOpenSocialResponse dmmOpenSocialResponse) {
            onSocialApiRequestResult(DmmCocos2dxOlgidActivity.ApiResultKind.Succeeded.kind, JSON.encode(dmmPaymentResponseParser(dmmOpenSocialResponse)));
        }

        @Override
        public void onCancel(DmmOpenSocialApi dmmOpenSocialApi) {
            // The payload is the JSON encoding of a plain string, the quoted word cancel, not a
            // map like the success and failure payloads.
            onSocialApiRequestResult(DmmCocos2dxOlgidActivity.ApiResultKind.Cancelled.kind, JSON.encode("cancel"));
        }

        @Override
        public void onFailure(DmmOpenSocialApi dmmOpenSocialApi, DmmOpenSocialResponse dmmOpenSocialResponse) {
            onSocialApiRequestResult(DmmCocos2dxOlgidActivity.ApiResultKind.Failed.kind, JSON.encode(dmmPaymentResponseParser(dmmOpenSocialResponse)));
        }
    };

    /**
     * 非同期で決済リクエストを送信
     */
    public static DmmCocos2dxOlgidPayment requestPaymentAsync(String requestStr) {
        DmmCocos2dxOlgidPayment payment = new DmmCocos2dxOlgidPayment();
        // The instance is returned so the caller can keep it and call cancelPayment while the
        // request is running.
        payment.connectAsync(requestStr, openSocialCallback);
        return payment;
    }

    /**
     * 別スレッド上で同期的に決済リクエストを送信
     */
    public static DmmCocos2dxOlgidPayment requestPaymentSync(String requestStr) {
        DmmCocos2dxOlgidPayment payment = new DmmCocos2dxOlgidPayment();
        // connectSync returns as soon as its thread starts, so this instance can come back before
        // mApi is assigned, and a cancelPayment made at once may find it null.
        payment.connectSync(requestStr, openSocialCallback);
        return payment;
    }

    /**
     * 決済情報を取得
     */
    public static void getPaymentInfo(String paymentId) {
        DmmCocos2dxOlgidPayment payment = new DmmCocos2dxOlgidPayment();
        // No instance is kept or returned, and getPayment uses a local api rather than mApi, so
        // this lookup cannot be cancelled.
        payment.getPayment(paymentId, openSocialCallback);
    }

    /**
     * リクエストのキャンセル
     */
    public void cancelPayment() {
        if(mApi != null) mApi.cancel();
    }

    public static boolean openPaymentConfirmView(Activity activity, DmmPaymentResponse paymentResponse) {
        return DmmOlgId.getInstance().openPaymentConfirmView(activity, paymentResponse);
    }

    /**
     * The callback is set on the shared DmmOlgId singleton before the view opens, so the view's
     * outcome and its nonce are passed to onOpenPaymentResult.
     */
    public static boolean openPaymentConfirmView(Context activity, String paymentId, String nonce) {
        DmmOlgId.getInstance().setPaymentCallback(new DmmPaymentCallback() {
            @Override
            public void onClose(String nonce) {
                onOpenPaymentResult(OpenPaymentResultKind.Close.kind, nonce, "");
            }

            @Override
            public void onCancel(String nonce) {
                onOpenPaymentResult(OpenPaymentResultKind.Close.kind, nonce, "");
            }

            @Override
            public void onError(String nonce, ErrorCode errorCode) {
                // Only the error path sends a non-empty err, the toString of the error code; the
                // close and cancel paths send an empty string.
                onOpenPaymentResult(OpenPaymentResultKind.Close.kind, nonce, errorCode.toString());
            }
        });
        return DmmOlgId.getInstance().openPaymentConfirmView(activity, paymentId, nonce);
    }

    public static DmmPaymentCallback getPaymentCallback() {
        return DmmOlgId.getInstance().getPaymentCallback();
    }

    /**
     * Builds a POST payment request for the current user, fills one DmmPaymentParameter with the
     * callback URL, message and items parsed from requestStr, then sends it with connectAsync;
     * mApi is assigned before sending so cancelPayment can reach the request.
     */
    private void connectAsync(String requestStr, DmmOpenSocialCallback callback) {
        mApi = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.Payment);
        mApi.setMethod(DmmOpenSocialApi.Method.Post)
                .setRequestType(DmmOpenSocialApi.RequestType.Request)
                .setGuid(DmmOpenSocialApi.Guid.Me)
                .setSelector(DmmOpenSocialApi.Selector.Self);
        PaymentObj obj = new PaymentObj(requestStr);
        DmmPaymentParameter params = new DmmPaymentParameter();
        params.setCallbackUrl(obj.getCallbackUrl()).setMessage(obj.getMessage());
        for(final DmmPaymentItem item : obj.getPaymentItems()) {
            params.addItem(item);
        }
        mApi.addParameter(params);
        mApi.setCallback(callback);
        mApi.connectAsync();
    }

    private void connectSync(String requestStr, DmmOpenSocialCallback callback) {
        // Runs the same steps as connectAsync on a new thread but finishes with the blocking
        // connectSync, so any exception from parsing requestStr is thrown on that thread and never
        // reaches the caller.
        new Thread(new Runnable() {
            public void run() {
                mApi = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.Payment);
                mApi.setMethod(DmmOpenSocialApi.Method.Post)
                        .setRequestType(DmmOpenSocialApi.RequestType.Request)
                        .setGuid(DmmOpenSocialApi.Guid.Me)
                        .setSelector(DmmOpenSocialApi.Selector.Self);
                PaymentObj obj = new PaymentObj(requestStr);
                DmmPaymentParameter params = new DmmPaymentParameter();
                params.setCallbackUrl(obj.getCallbackUrl()).setMessage(obj.getMessage());
                for(final DmmPaymentItem item : obj.getPaymentItems()) {
                    params.addItem(item);
                }
                mApi.addParameter(params);
                mApi.setCallback(callback);
                mApi.connectSync();
            }
        }).start();
    }

    /**
     * A GET batch request keyed by paymentId, whose guid comes from getDmmGamesID instead of the
     * Guid.Me used by the POST requests.
     */
    private void getPayment(final String paymentId, DmmOpenSocialCallback callback) {
        final DmmOpenSocialApi api = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.Payment);
        api.setMethod(DmmOpenSocialApi.Method.Get)
                .setRequestType(DmmOpenSocialApi.RequestType.Batch)
                .setSelector(DmmOpenSocialApi.Selector.Self)
                .setGuid(DmmOlgId.getInstance().getDmmGamesID())
                .setId(paymentId)
                .setCallback(callback);
        api.connectAsync();
    }

    /**
     * Always writes the three outcome flags. Payment fields are added only on success, and the
     * HTTP status and cause message only on failure, so a cancelled response maps to the flags
     * alone; for example, a failure with no cause gives errorMessage as an empty string.
     */
    private static HashMap<String, Object> dmmPaymentResponseParser(DmmOpenSocialResponse response) {
        DmmPaymentResponse payment = new DmmPaymentResponse(response);
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("isSuccess", response.isSuccess());
        result.put("isCancel", response.isCancel());
        result.put("isFailure", response.isFailure());
        if(response.isSuccess()) {
            result.put("paymentId", payment.getPaymentId());
            result.put("status", payment.getStatus().toString());
            result.put("transactionUrl", payment.getTransactionUrl());
            result.put("message", payment.getMessage());
            result.put("paymentItems", null);
            result.put("orderedTime", payment.getOrderedTime());
        } else if(response.isFailure()){
            result.put("httpStatusCode", response.getHttpStatusCode());
            result.put("errorMessage", response.getCause() != null ? response.getCause().getMessage() : "");
        }
        return result;
    }

    /**
     * Parses the request JSON, which must hold callbackUrl, message and a paymentItems array whose
     * entries have itemId, itemName, description, quantity, imageUrl and unitPrice; the casts
     * expect JSON.decode to return numbers as BigDecimal.
     */
    class PaymentObj {
        private String callbackUrl;
        private String message;
        private ArrayList<DmmPaymentItem> paymentItems;

        public PaymentObj(String requestStr) {
            HashMap<String, Object> hash = JSON.decode(requestStr);
            callbackUrl = (String) hash.get("callbackUrl");
            message = (String)hash.get("message");
            paymentItems = new ArrayList<DmmPaymentItem>();
            // paymentItems must be present and be an array, because the loop below iterates over
            // it without a null check.
            ArrayList<HashMap<String, Object>> tmpItems = (ArrayList) hash.get("paymentItems");
            for(HashMap<String, Object> tmpItem : tmpItems) {
                DmmPaymentItem item = new DmmPaymentItem();
                item.setId((String) tmpItem.get("itemId"));
                item.setName((String) tmpItem.get("itemName"));
                item.setDescription((String) tmpItem.get("description"));
                // intValue drops any fractional part, so a quantity of 2.9 becomes 2, and a value
                // beyond the int range keeps only its low 32 bits.
                item.setQuantity(((BigDecimal)tmpItem.get("quantity")).intValue());
                item.setImageUrl((String) tmpItem.get("imageUrl"));
                item.setUnitPrice(((BigDecimal)tmpItem.get("unitPrice")).intValue());
                paymentItems.add(item);
            }
        }

        public String getCallbackUrl() {
            return callbackUrl;
        }

        public String getMessage() {
            return message;
        }

        public ArrayList<DmmPaymentItem> getPaymentItems() {
            return paymentItems;
        }
    }

    /**
     * Both are declared native, so their library must be loaded before the first callback fires or
     * the call throws UnsatisfiedLinkError; kind carries an ApiResultKind or OpenPaymentResultKind
     * code.
     */
    public static native void onSocialApiRequestResult(int kind, String resultStr);
    public static native void onOpenPaymentResult(int kind, String paymentId, String err);

    /**
     * The int in each constant is the value that native code receives as kind.
     */
    enum OpenPaymentResultKind {
        Close(1),
        Cancel(2),
        Error(3)
        ;

        int kind;
        OpenPaymentResultKind(int kind) {
            this.kind = kind;
        }
    }

}
