/*
 * Exposes the DmmOlgId SDK to a cocos2d-x game as static methods, most of them thin forwards to
 * DmmOlgId.getInstance(); the //cpp:return markers flag the ones whose value is handed back.
 * Asynchronous outcomes come back by two routes. Shared static callbacks encode a result map with
 * JSONIC and pass it, with an ApiResultKind code, to native methods. Other paths run script on the
 * GL thread through execJs. The one piece of shared state is the last activity created, which
 * onCreate stores. Login, registration, payment confirmation and execJs all use it, so an activity
 * must exist before they are called.
 */
package com.galratix.android.sdk.olgid.cocos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galratix.android.api.opensocial.DmmOpenSocialApi;
import com.galratix.android.api.opensocial.DmmOpenSocialCallback;
import com.galratix.android.api.opensocial.DmmOpenSocialResponse;
import com.galratix.android.sdk.olgid.DmmConfigureCallback;
import com.galratix.android.sdk.olgid.DmmGetOlgIdCallback;
import com.galratix.android.sdk.olgid.DmmGetOlgIdProgress;
import com.galratix.android.sdk.olgid.DmmOlgId;
import com.galratix.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.galratix.android.sdk.olgid.DmmOlgIdResult;
import com.pitayagames.bridge.Bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class DmmCocos2dxOlgidActivity extends Cocos2dxActivity {
    // コールバック種別
    enum ApiResultKind {
        /**
         * These numbers are what the native result methods receive as resultKind; for example, a
         * cancelled getOlgId passes 3 and a failed configure passes 2.
         */
        Succeeded(1),
        Failed(2),
        Cancelled(3);

        /**
         * Read directly as ApiResultKind.X.kind by this class and by DmmCocos2dxOlgidMakerequest.
         */
        int kind;

        ApiResultKind(int kind) {
            this.kind = kind;
        }
    }

    /**
     * Set by onCreate and never cleared, so it refers to the most recently created instance. It is
     * null until the first onCreate, and every static method that needs an Activity or the GL
     * thread reads it.
     */
    static private DmmCocos2dxOlgidActivity currentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ActivityがonCreateされたタイミングで、保持しておく
        currentActivity = this;
        // The field is assigned before super.onCreate runs, so anything reached during the
        // superclass's setup already sees this instance.
        super.onCreate(savedInstanceState);
    }


    // DMMConfigure
    private static DmmConfigureCallback configureCallback = new DmmConfigureCallback() {
        // A successful configure is never reported to onConfigureResult. The visible outcomes are
        // the script call made after the nested OLG ID lookup succeeds, or a printed message if
        // session publishing fails.
        @Override
        public void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult dmmOlgIdResult) {
            // 内部セッションを発行し、成功したらOLG IDを取得してJS側へトークンを渡す
            DmmOlgId.getInstance().publishInternalSession(new DmmOlgIdAccessTokenCallback() {
                @Override
                public void onSuccess(DmmOlgId dmmOlgId, Kind kind) {
                    // Plain concatenation: a root ending in '/' gets the file name appended as a
                    // new path segment, while a root without the slash has the name run into its
                    // last segment.
                    String tokenUrl = Bridge.getJSURLRoot() + "olgidtokens.php";
                    DmmOlgId.getInstance().getOlgId(new DmmGetOlgIdCallback() {
                        @Override
                        public void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult dmmOlgIdResult) {
                            // String.valueOf turns a null body into the text null. JSON.encode
                            // then quotes and escapes it into a script string literal, so a body
                            // {"a":1} arrives as the argument "{\"a\":1}".
                            execJs("sakura.ReceiveAccessToken(" + JSON.encode(String.valueOf(dmmOlgIdResult.getCallbackResponseBody())) + ")");
                        }

                        // Cancel and failure of this nested lookup call nothing, so neither native
                        // code nor the script is told of them.
                        @Override
                        public void onCancel(DmmOlgId dmmOlgId) {
                        }

                        @Override
                        public void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress dmmGetOlgIdProgress, DmmOlgIdResult dmmOlgIdResult) {
                        }
                    }, tokenUrl);
                }

                @Override
                public void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String errorId, String errorMessage) {
                    // Session errors on this path go only to standard output; native code receives
                    // nothing.
                    System.out.println(errorMessage);
                }

                @Override
                public void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind) {
                    System.out.println(errorKind.toString());
                }
            });
        }

        @Override
        public void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress dmmGetOlgIdProgress, DmmOlgIdResult dmmOlgIdResult) {
            // Failure passes kind 2 with the dmmOlgIdResultParser map encoded as JSON text.
            onConfigureResult(ApiResultKind.Failed.kind, JSON.encode(dmmOlgIdResultParser(dmmOlgIdResult)));
        }

        @Override
        public void onCancel(DmmOlgId dmmOlgId) {
            // Cancel passes kind 3 and JSON.encode of the word cancel, not a result map, so native
            // code must tell this case apart by kind.
            onConfigureResult(ApiResultKind.Cancelled.kind, JSON.encode("cancel"));
        }
    };

    /**
     * Besides direct calls, configure is also started from login when the SDK login returns false,
     * and from onActivityResult for one request code.
     */
    public static void configure() {
        DmmOlgId.getInstance().configure(configureCallback);
    }


    // DMMログイン
    public static boolean isLoggedIn() {
        //cpp:return
        return DmmOlgId.getInstance().isLoggedIn();
    }

    /**
     * Returns the inverse of DmmOlgId.login. When the SDK call returns false, configure is started
     * and true is returned; otherwise false is returned and nothing else happens.
     */
    public static boolean login() {
        //cpp:return
        if (DmmOlgId.getInstance().login(currentActivity) == false) {
            configure();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The SDK gets currentActivity, so this must not be called before an activity has been
     * created.
     */
    public static boolean registerUser() {
        //cpp:return
        return DmmOlgId.getInstance().registerUser(currentActivity);
    }


    // DMMプロフィール
    public static boolean registerProfile() {
        //cpp:return
        return DmmOlgId.getInstance().registerProfile(currentActivity);
    }


    // DMMログアウト
    public static void logout() {
        DmmOlgId.getInstance().logout();
    }


    // DMMAccessToken
    private static DmmOlgIdAccessTokenCallback accessTokenCallback = new DmmOlgIdAccessTokenCallback() {
        // Shared by publishInternalSession, updateAccessToken and extendAccessTokenExpiration.
        // Each reports to onOlgIdAccessTokenResult with a map holding only kind, errorKind,
        // errorId and errorMessage.
        @Override
        public void onSuccess(DmmOlgId dmmOlgId, Kind kind) {
            // Success passes kind 1 with all three error fields present but null.
            onOlgIdAccessTokenResult(ApiResultKind.Succeeded.kind, JSON.encode(accessTokenResultParser(kind, null, null, null)));
        }

        @Override
        public void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String errorId, String errorMessage) {
            // API failure fills errorId and errorMessage and leaves errorKind null; the plain
            // failure path below does the reverse.
            onOlgIdAccessTokenResult(ApiResultKind.Failed.kind, JSON.encode(accessTokenResultParser(kind, null, errorId, errorMessage)));
        }

        @Override
        public void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind) {
            onOlgIdAccessTokenResult(ApiResultKind.Failed.kind, JSON.encode(accessTokenResultParser(kind, errorKind, null, null)));
        }
    };


    public static boolean isAccessTokenExpired() {
        //cpp:return
        return DmmOlgId.getInstance().isAccessTokenExpired();
    }


    /**
     * Returns at once; the outcome arrives later through accessTokenCallback.
     */
    public static void publishInternalSession() {
        DmmOlgId.getInstance().publishInternalSession(accessTokenCallback);
    }


    public static boolean isAbleUpdateAccessToken() {
        return DmmOlgId.getInstance().isAbleUpdateAccessToken();
    }


    public static void updateAccessToken() {
        DmmOlgId.getInstance().updateAccessToken(accessTokenCallback);
    }


    public static void extendAccessTokenExpiration() {
        DmmOlgId.getInstance().extendAccessTokenExpiration(accessTokenCallback);
    }

    /**
     * 有効期限日取得
     *
     * @return 有効期限日 nullの場合は0
     */
    public static long getAccessTokenExpiryDate() {
        Date date = DmmOlgId.getInstance().getAccessTokenExpirationDate();
        if (date != null) {
            // Milliseconds since the epoch, as Date.getTime gives. The 0 returned for a missing
            // date is also what the epoch instant itself would give.
            return date.getTime();
        }

        return 0;
    }


    // DMMOLGID
    private static DmmGetOlgIdCallback getOlgIdCallback = new DmmGetOlgIdCallback() {
        @Override
        public void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult dmmOlgIdResult) {
            // All three outcomes go to onGetOlgIdResult: success as kind 1 and failure as kind 2,
            // both with the same parsed map, and cancel as kind 3 with the encoded word.
            onGetOlgIdResult(ApiResultKind.Succeeded.kind, JSON.encode(dmmOlgIdResultParser(dmmOlgIdResult)));
        }

        @Override
        public void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress dmmGetOlgIdProgress, DmmOlgIdResult dmmOlgIdResult) {
            onGetOlgIdResult(ApiResultKind.Failed.kind, JSON.encode(dmmOlgIdResultParser(dmmOlgIdResult)));
        }

        @Override
        public void onCancel(DmmOlgId dmmOlgId) {
            onGetOlgIdResult(ApiResultKind.Cancelled.kind, JSON.encode("cancel"));
        }
    };


    public static void getOlgId(String rootUrl) {
        // rootUrl is passed through unchanged. The configure success path makes the same SDK call
        // but with its own token URL and callback.
        DmmOlgId.getInstance().getOlgId(getOlgIdCallback, rootUrl);
    }


    // DMMID
    public static String getUniqueID() {
        //cpp:return
        return DmmOlgId.getInstance().getUniqueID();
    }

    public static String getSecureID() {
        //cpp:return
        return DmmOlgId.getInstance().getSecureID();
    }

    public static String getApplicationID() {
        //cpp:return
        return DmmOlgId.getInstance().getApplicationID();
    }

    public static boolean isSandbox() {
        //cpp:return
        return DmmOlgId.getInstance().isSandbox();
    }

    public static boolean isAdult() {
        //cpp:return
        return DmmOlgId.getInstance().isAdult();
    }

    public static String getDmmGamesID() {
        //cpp:return
        return DmmOlgId.getInstance().getDmmGamesID();
    }


    // Other DMM API
    public static boolean isEmulator() {
        //cpp:return
        return DmmOlgId.getInstance().isEmulator();
    }

    //決済
    public static void requestPaymentAsync(String parameters) {
        // The payment calls are forwarded unchanged to DmmCocos2dxOlgidPayment; only
        // openPaymentConfirmView also passes currentActivity.
        DmmCocos2dxOlgidPayment.requestPaymentAsync(parameters);
    }

    public static void requestPaymentSync(String parameters) {
        DmmCocos2dxOlgidPayment.requestPaymentSync(parameters);
    }

    public static void getPaymentInfo(String parameter) {
        DmmCocos2dxOlgidPayment.getPaymentInfo(parameter);
    }

    public static void openPaymentConfirmView(String htmlPath, String mailAddress) {
        DmmCocos2dxOlgidPayment.openPaymentConfirmView(currentActivity, htmlPath, mailAddress);
    }


    //OpenSocialMakeRequestを呼び出す
    public static void requestMakerequestAsync(String parameter, String reqUrl) {
        // The Makerequest helpers report through their own callback to onSocialApiRequestResult,
        // not through any callback of this class.
        DmmCocos2dxOlgidMakerequest.requestMakerequestAsync(parameter, reqUrl);
    }

    public static void requestMakerequestSync(String parameter, String reqUrl) {
        DmmCocos2dxOlgidMakerequest.requestMakerequestSync(parameter, reqUrl);
    }


    // cocos2d-x

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the cocos2d-x activity still handles every result; the map built and
        // the dispatch below are extra.
        super.onActivityResult(requestCode, resultCode, data);

        // LinkedHashMap keeps insertion order, so the JSON lists result first and then the extras
        // in the order they are checked.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        // resultCode picks the status word. An unrecognised code leaves the map empty, so it
        // encodes as {}.
        switch (resultCode) {
            case Activity.RESULT_OK:
                result.put("result", "success");
                break;

            case Activity.RESULT_CANCELED:
                result.put("result", "canceled");
                break;

            // エラー情報付きの失敗
            case 238499:
                // The extras error_code, error_message and failing_url are copied under camelCase
                // keys only when present. A null intent leaves only the result entry.
                result.put("result", "failure");

                if (data != null) {
                    Bundle bundle = data.getExtras();

                    if (bundle.containsKey("error_code")) {
                        result.put("errorCode", bundle.getString("error_code"));
                    }
                    if (bundle.containsKey("error_message")) {
                        result.put("errorMessage", bundle.getString("error_message"));
                    }
                    if (bundle.containsKey("failing_url")) {
                        result.put("failingUrl", bundle.getString("failing_url"));
                    }
                }
                break;

            // 登録失敗
            case 570534:
                // Each extra that is present becomes a string. Ints go through Integer.toString,
                // so an http_status of 404 becomes "404". Throwables become full stack-trace text,
                // and already_register and unknown are stored as empty strings that mark presence.
                result.put("result", "failure");
                if (data != null) {
                    Bundle bundle = data.getExtras();

                    if (bundle.containsKey("http_status")) {
                        result.put("httpStatus", Integer.toString(bundle.getInt("http_status")));
                    }
                    if (bundle.containsKey("already_register")) {
                        result.put("alreadyRegister", "");
                    }
                    if (bundle.containsKey("network")) {
                        // The serializable extra is cast to Throwable, and the printStackTrace
                        // text collected by the StringWriter is what gets stored.
                        Throwable e = (Throwable) bundle.getSerializable("network");
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);

                        result.put("network", sw.toString());
                    }
                    if (bundle.containsKey("user_check")) {
                        result.put("userCheck", Integer.toString(bundle.getInt("user_check")));
                    }
                    if (bundle.containsKey("fatal_error")) {
                        Throwable e = (Throwable) bundle.getSerializable("fatal_error");
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);

                        result.put("fatalError", sw.toString());
                    }
                    if (bundle.containsKey("unknown")) {
                        result.put("unknown", "");

                    }
                }
                break;

            default:
                break;
        }

        // requestCodeに応じた処理
        switch (requestCode) {
            // ユーザ登録後
            case 975914:
                // configure runs whatever the resultCode was, and the map built above goes unused
                // on this path.
                configure();
                break;
            // プロフィール登録
            case 374016:
                // The raw resultCode is passed as resultKind, so native code receives Activity
                // codes such as -1 for RESULT_OK or 0 for RESULT_CANCELED rather than
                // ApiResultKind values. Request codes not listed here get no callback.
                onRegisterProfileResult(resultCode, JSON.encode(result));
                break;
        }
    }

    /**
     * Flattens a DmmOlgIdResult into a map that JSONIC can encode. Because it is a HashMap, key
     * order in the JSON is not fixed, and every key is present even when its value is null.
     */
    private static HashMap<String, Object> dmmOlgIdResultParser(DmmOlgIdResult dmmOlgIdResult) {
        HashMap<String, Object> callback = new HashMap<String, Object>();
        callback.put("isSuccess", dmmOlgIdResult.isSuccess());
        callback.put("olgid", dmmOlgIdResult.getOlgId());
        callback.put("errorKind", dmmOlgIdResult.getErrorKind());
        callback.put("errorCode", dmmOlgIdResult.getErrorCode());

        String stackTrace;
        String causeMessage;
        if (dmmOlgIdResult.getCause() != null) {
            Throwable th = dmmOlgIdResult.getCause();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            // flush pushes any pending text into the StringWriter before it is read.
            pw.flush();
            stackTrace = sw.toString();
            causeMessage = dmmOlgIdResult.getCause().getMessage();
        } else {
            stackTrace = null;
            causeMessage = null;
        }
        callback.put("causeMessage", causeMessage);
        callback.put("errorStackTrace", stackTrace);
        callback.put("callbackStatusCode", dmmOlgIdResult.getCallbackStatusCode());
        callback.put("callbackResponseBody", dmmOlgIdResult.getCallbackResponseBody());
        return callback;
    }

    /**
     * Nulls are stored as entries, so every key appears in the JSON. kind and errorKind are enum
     * values, and JSONIC decides how they are encoded.
     */
    private static HashMap<String, Object> accessTokenResultParser(DmmOlgIdAccessTokenCallback.Kind kind, DmmOlgIdAccessTokenCallback.ErrorKind errorKind, String errorId, String errorMessage) {
        // カスタムメッセージのJSON化
        HashMap<String, Object> accessToken = new HashMap<String, Object>();
        accessToken.put("kind", kind);
        accessToken.put("errorKind", errorKind);
        accessToken.put("errorId", errorId);
        accessToken.put("errorMessage", errorMessage);
        return accessToken;
    }


    //cocos2dxのGLスレッドで実行
    public static void execJs(final String script) {
        // The script is queued onto currentActivity's GL thread instead of running on the caller's
        // thread, so it runs after execJs has returned, not during the call.
        currentActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    /**
     * Reads one byte at a time until read returns -1, then decodes with the platform default
     * charset through ByteArrayOutputStream.toString. The stream is not closed here.
     */
    public static String InputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) {
            out.write(b);
        }
        return out.toString();
    }


    static String urlEncodeUTF8(String s) {
        try {
            // UTF-8 support is required of every Java platform, so the catch only rewraps the
            // checked exception. Spaces become +, and & and = become %26 and %3D.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Joins entries as key=value with &, in the map's iteration order; for example, a=1 and b=x y
     * give a=1&b=x+y. An empty map gives an empty string, and a null key or value throws a
     * NullPointerException from toString.
     */
    static String urlEncodeUTF8(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(String.format("%s=%s",
                    urlEncodeUTF8(entry.getKey().toString()),
                    urlEncodeUTF8(entry.getValue().toString())
            ));
        }
        return sb.toString();
    }


    /**
     * Sends one asynchronous MakeRequest and reports every outcome to the script, passing
     * subjectId back with each reply.
     */
    public static void makeRequest(final String callbackUrl, String jsonStr, final int subjectId) {
        DmmCocos2dxOlgidMakerequest dmmCocos2dxOlgidMakerequest = new DmmCocos2dxOlgidMakerequest();
        // The literal text null becomes an empty object, which prepareRequest turns into a request
        // with no post fields. A Java null jsonStr throws here instead.
        if (jsonStr.equals("null")) jsonStr = "{}";
        dmmCocos2dxOlgidMakerequest.connectAsync(jsonStr, callbackUrl, new DmmOpenSocialCallback() {

            @Override
            public void onSuccess(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
                String jsonStr = "{}";
                try {
                    // The reply is read from the response JSON under the callbackUrl key, then
                    // decoded and re-encoded. Any exception leaves {}, so the script is still
                    // called.
                    jsonStr = JSON.encode(JSON.decode(response.getJson().getString(callbackUrl)));
                } catch (Exception e) {
                }
                execJs("sakura.dmm_make_request_callback(" + jsonStr + "," + Integer.toString(subjectId) + ");");
            }

            @Override
            public void onCancel(DmmOpenSocialApi api) {
                // Cancel always sends a body of canceled, along with the same subjectId.
                execJs("sakura.dmm_make_request_callback({\"body\":\"canceled\"}," + Integer.toString(subjectId) + ");");
            }

            @Override
            public void onFailure(DmmOpenSocialApi api, DmmOpenSocialResponse response) {
                String jsonStr = "{}";
                try {
                    // Failure reads the same key in the same way as success, so the script gets
                    // one reply shape for both.
                    jsonStr = JSON.encode(JSON.decode(response.getJson().getString(callbackUrl)));
                } catch (Exception e) {
                }
                execJs("sakura.dmm_make_request_callback(" + jsonStr + "," + Integer.toString(subjectId) + ");");

            }
        });
    }


    // cpp側に実装
    private static native void onConfigureResult(int resultKind, String result);

    private static native void onLoginRegisterUserResult(int resultKind, String result);

    private static native void onRegisterProfileResult(int resultKind, String result);

    private static native void onOlgIdAccessTokenResult(int resultKind, String result);

    private static native void onGetOlgIdResult(int resultKind, String result);
}
