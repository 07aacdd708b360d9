package com.galratix.android.api.opensocial;

import com.galratix.android.api.opensocial.makerequest.DmmMakeRequestParameter;
import com.galratix.android.api.opensocial.payment.DmmPaymentParameter;
import com.galratix.android.sdk.olgid.DmmOlgId;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the OpenSocial client and the platform behind it. MakeRequest posts the fields,
 * form-encoded, to the game server's URL and answers what that server said. Payment keeps the
 * orders in memory: it never takes money, so no payment ever becomes paid.
 */
public class DmmOpenSocialApi {
    public enum SupportApi {
        MakeRequest,
        Payment
    }

    public enum Method {
        Get,
        Post
    }

    public enum RequestType {
        Request,
        Batch
    }

    public enum Guid {
        Me
    }

    public enum Selector {
        Self
    }

    public static class Builder {
        public static DmmOpenSocialApi build(SupportApi supportApi) {
            return new DmmOpenSocialApi(supportApi);
        }
    }

    /** The platform's payments by ID, each with the DMM Games ID of the user who ordered it. */
    private static final Map<String, JSONObject> payments = new ConcurrentHashMap<String, JSONObject>();

    private final SupportApi supportApi;
    private Method method = Method.Get;
    private RequestType requestType = RequestType.Request;
    private Guid meGuid;
    private String guid;
    private String id;
    private DmmMakeRequestParameter makeRequestParameter;
    private DmmPaymentParameter paymentParameter;
    private DmmOpenSocialCallback callback;
    private final AtomicBoolean answered = new AtomicBoolean();

    private DmmOpenSocialApi(SupportApi supportApi) {
        this.supportApi = supportApi;
    }

    public DmmOpenSocialApi setMethod(Method method) {
        this.method = method;
        return this;
    }

    public DmmOpenSocialApi setRequestType(RequestType requestType) {
        this.requestType = requestType;
        return this;
    }

    public DmmOpenSocialApi setGuid(Guid guid) {
        this.meGuid = guid;
        return this;
    }

    public DmmOpenSocialApi setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    /** Self, the user's own data, is the one selector served. */
    public DmmOpenSocialApi setSelector(Selector selector) {
        return this;
    }

    public DmmOpenSocialApi setId(String id) {
        this.id = id;
        return this;
    }

    public DmmOpenSocialApi setCallback(DmmOpenSocialCallback callback) {
        this.callback = callback;
        return this;
    }

    public void addParameter(DmmMakeRequestParameter parameter) {
        makeRequestParameter = parameter;
    }

    public void addParameter(DmmPaymentParameter parameter) {
        paymentParameter = parameter;
    }

    public void connectAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectSync();
            }
        }).start();
    }

    /**
     * Answers on the caller's thread, unless cancel came first.
     */
    public void connectSync() {
        DmmOpenSocialResponse response;
        try {
            if (supportApi == SupportApi.MakeRequest) {
                response = makeRequest();
            } else if (method == Method.Post && requestType == RequestType.Request) {
                response = orderPayment();
            } else {
                response = findPayment();
            }
        } catch (JSONException e) {
            response = new DmmOpenSocialResponse(500, null, e);
        }
        if (answered.compareAndSet(false, true)) {
            if (response.isSuccess()) {
                callback.onSuccess(this, response);
            } else {
                callback.onFailure(this, response);
            }
        }
    }

    /**
     * Before the answer, the callback gets onCancel at once and the answer is dropped.
     */
    public void cancel() {
        if (answered.compareAndSet(false, true)) {
            callback.onCancel(this);
        }
    }

    private DmmOpenSocialResponse makeRequest() throws JSONException {
        String url = makeRequestParameter.getCallbackUrl();
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : makeRequestParameter.getPostData().entrySet()) {
            form.append(form.length() > 0 ? "&" : "")
                    .append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(field.getValue()), StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            connection.disconnect();
            JSONObject answer = new JSONObject().put("rc", status).put("body", body).put("headers", headers);
            return new DmmOpenSocialResponse(200, new JSONObject().put(url, answer), null);
        } catch (IOException e) {
            return new DmmOpenSocialResponse(0, null, e);
        }
    }

    private DmmOpenSocialResponse orderPayment() throws JSONException {
        JSONObject payment = paymentParameter.toJson();
        if (payment.getJSONArray("paymentItems").length() == 0) {
            return new DmmOpenSocialResponse(400, null, new IllegalArgumentException("a payment needs at least one item"));
        }
        if (payment.isNull("callbackUrl")) {
            return new DmmOpenSocialResponse(400, null, new IllegalArgumentException("a payment needs a callback URL"));
        }
        String paymentId = UUID.randomUUID().toString();
        payment.put("paymentId", paymentId)
                .put("status", "ordered")
                .put("transactionUrl", payment.getString("callbackUrl") + "?paymentId=" + paymentId)
                .put("orderedTime", System.currentTimeMillis())
                .put("guid", owner());
        payments.put(paymentId, payment);
        return new DmmOpenSocialResponse(200, payment, null);
    }

    private DmmOpenSocialResponse findPayment() {
        JSONObject payment = id == null ? null : payments.get(id);
        if (payment == null || !Objects.equals(owner(), payment.opt("guid"))) {
            return new DmmOpenSocialResponse(404, null, new IllegalArgumentException("no payment " + id));
        }
        return new DmmOpenSocialResponse(200, payment, null);
    }

    /** The DMM Games ID that the request names, Me being the signed-in user's. */
    private String owner() {
        return meGuid == Guid.Me ? DmmOlgId.getInstance().getDmmGamesID() : guid;
    }
}
