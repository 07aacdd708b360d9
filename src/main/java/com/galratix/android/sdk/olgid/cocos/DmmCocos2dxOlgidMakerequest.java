/*
 * Wraps the SDK's MakeRequest API: a JSON object string becomes post fields on a
 * DmmMakeRequestParameter, and the request then runs either asynchronously or blocking. The static
 * factories create a fresh instance for each request and share one callback. That callback turns
 * the response into a JSON map for the native onSocialApiRequestResult, using kinds from the
 * activity's ApiResultKind. Each instance keeps the last API object it built in mApi, and
 * cancelMakerequest acts only once a connect call has set it.
 */
package com.galratix.android.sdk.olgid.cocos;

import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestParameter;
import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestResponse;

import java.util.HashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

/**
 * 　DMM ソーシャルのAPI
 */
public class DmmCocos2dxOlgidMakerequest {

    /**
     * Replaced on every prepareRequest call; until the first connect it stays null, and cancel
     * does nothing.
     */
    private DmmOpenSocialApi mApi;

    /**
     * One shared callback for both factories. It keeps no per-request state, so each reply is
     * reported on its own.
     */
    private static DmmOpenSocialCallback dmmOpenSocialCallback = new DmmOpenSocialCallback() {
        @Override
        public void onSuccess(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
            // Success passes kind 1 with the parsed response map; failure passes kind 2 with the
            // same kind of map.
            onSocialApiRequestResult(DmmCocos2dxOlgidActivity.ApiResultKind.Succeeded.kind, JSON.encode(dmmOpenSocialResponseParser(response)));
        }

        @Override
        public void onCancel(DmmOpenSocialApi api) {
            onSocialApiRequestResult(DmmCocos2dxOlgidActivity.ApiResultKind.Cancelled.kind, JSON.encode("cancel"));
        }

        @Override
        public void onFailure(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
            onSocialApiRequestResult(DmmCocos2dxOlgidActivity.ApiResultKind.Failed.kind, JSON.encode(dmmOpenSocialResponseParser(response)));
        }
    };

    /**
     * 非同期
     */
    public static DmmCocos2dxOlgidMakerequest requestMakerequestAsync(final String postData, final String reqUrl) {
        DmmCocos2dxOlgidMakerequest dmmCocos2dxOlgidMakerequest = new DmmCocos2dxOlgidMakerequest();
        // The instance is returned so the caller can cancel it; by then the request has already
        // been started.
        dmmCocos2dxOlgidMakerequest.connectAsync(postData, reqUrl, dmmOpenSocialCallback);
        return dmmCocos2dxOlgidMakerequest;
    }

    /**
     * 同期
     */
    public static DmmCocos2dxOlgidMakerequest requestMakerequestSync(final String postData, final String reqUrl) {
        DmmCocos2dxOlgidMakerequest dmmCocos2dxOlgidMakerequest = new DmmCocos2dxOlgidMakerequest();
        dmmCocos2dxOlgidMakerequest.connectSync(postData, reqUrl, dmmOpenSocialCallback);
        return dmmCocos2dxOlgidMakerequest;
    }

    /**
     * MakeRequestリクエストが実行中の場合に、中断します。
     */
    public void cancelMakerequest() {
        if (null != mApi) {
            mApi.cancel();
        }
    }

    /**
     * MakeRequestに非同期でリクエストを送信します。
     *
     * @param postData POSTデータ(JSON形式)
     * @param callbackUrl  リクエストに対するコールバックを返す受信先URL
     * @param callback MakeRequestのコールバック
     */

    public void connectAsync(String postData, String callbackUrl, DmmOpenSocialCallback callback) {
        DmmOpenSocialApi api = prepareRequest(postData, callbackUrl, callback);
        api.connectAsync();
    }

    /**
     * MakeRequestに同期でリクエストを送信します。このメソッドは応答を待ちます。
     *
     * @param postData POSTデータ(JSON形式)
     * @param callbackUrl リクエストに対するコールバックを返す受信先URL
     * @param callback MakeRequestのコールバック
     */
    public void connectSync(String postData, String callbackUrl, DmmOpenSocialCallback callback) {
        DmmOpenSocialApi api = prepareRequest(postData, callbackUrl, callback);
        api.connectSync();
    }

    /**
     * Each call builds a new MakeRequest API object, stores it in mApi, attaches one parameter
     * holding the callback URL and post fields, and sets the callback. Connecting is left to the
     * caller.
     */
    private DmmOpenSocialApi prepareRequest(String data, String callbackUrl, DmmOpenSocialCallback callback) {
        //APIクラスインスタンス作成
        mApi = DmmOpenSocialApi.Builder.build(DmmOpenSocialApi.SupportApi.MakeRequest);

        //パラメータ準備
        //jsonデータを解析しパラメータへセットする
        DmmMakeRequestParameter param = new DmmMakeRequestParameter();
        param.setCallbackUrl(callbackUrl);

        // data is expected to be a JSON object. Each top-level entry becomes one post field, so
        // "{}" sends none. A string is sent as it is; a number, boolean, null or nested value as
        // its JSON text.
        HashMap<String,Object> postData = JSON.decode(data);
        for(Map.Entry<String, Object> entry: postData.entrySet()){
            Object value = entry.getValue();
            // For example, {"a":"x","o":{"k":1}} posts a=x and o={"k":1}.
            param.addPostData(entry.getKey(), (value instanceof String) ? (String) value : JSON.encode(value));
        }

        mApi.addParameter(param);

        mApi.setCallback(callback);

        return mApi;
    }

    /**
     * The callback data is extracted before the status checks. The success branch adds
     * MakeRequest's own success flag, status code, url and body text, plus the headers when
     * present. The failure branch adds the HTTP status and the cause message, or an empty string.
     * A cancel gets only the three flags.
     */
    private static HashMap<String, Object> dmmOpenSocialResponseParser(DmmOpenSocialResponse dmmOpenSocialResponse) {
        DmmMakeRequestResponse.CallbackResponse data = DmmMakeRequestResponse.getCallbackResponseData(dmmOpenSocialResponse);
        HashMap<String, Object> callback = new HashMap<String, Object>();
        callback.put("isSuccess", dmmOpenSocialResponse.isSuccess());
        callback.put("isCancel", dmmOpenSocialResponse.isCancel());
        callback.put("isFailure", dmmOpenSocialResponse.isFailure());

        if (dmmOpenSocialResponse.isSuccess()) {
            //解析
            callback.put("makeRequestSuccess", data.isSuccess());
            callback.put("status", data.getCode());
            callback.put("url", data.getUrl());
            callback.put("body", data.getBody().toString());
            Map<String, String> headersMap = data.getHeaders();
            if(headersMap != null) {
                // Headers are encoded to a string first, so the final JSON holds them as nested
                // JSON text, such as "headers":"{\"A\":\"b\"}". A null header map leaves the key
                // out.
                callback.put("headers", JSON.encode(headersMap));
            }
        } else if (dmmOpenSocialResponse.isFailure()) {
            //ステータスコード
            callback.put("httpStatusCode", dmmOpenSocialResponse.getHttpStatusCode());
            //エラーメッセージ
            callback.put("errorMessage", (dmmOpenSocialResponse.getCause() != null) ? dmmOpenSocialResponse.getCause().getMessage() : "");
        }
        return callback;
    }


    /**
     * Implemented natively; it receives 1, 2 or 3 together with the encoded map or the encoded
     * word cancel.
     */
    public native static void onSocialApiRequestResult(int resultKind, String result);
}
