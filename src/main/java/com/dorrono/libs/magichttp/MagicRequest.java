/*
 * Volley request base that collects parameters, headers, multipart parts and an optional JSON
 * entity, which OkHttp3Stack turns into an OkHttp call. Subclasses supply parsing and delivery.
 * The stack binds its live call here so that cancel can abort an in-flight request, and retries
 * are limited to the methods canRetry lists.
 */
package com.dorrono.libs.magichttp;

import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public abstract class MagicRequest<T> extends Request<T> {
    /**
     * LinkedHashMap keeps insertion order, which sets the order of query pairs and form fields;
     * adding an existing key replaces its value.
     */
    private Map<String, String> params = new LinkedHashMap<>();
    private Map<String, String> headers = new HashMap<>();
    private Map<String, Object> multipart = new HashMap<>();
    private JSONObject jsonEntity;
    private volatile Call mOkHttpCall;

    public MagicRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
        // Starts with a 5000 ms timeout and allows at most one retry, which gets 5000 + 5000 × 0.5
        // = 7500 ms. When canRetry is false the error is rethrown at once, so the request is sent
        // only once.
        setRetryPolicy(new DefaultRetryPolicy(5000, 1, 0.5f) {

            @Override
            public void retry(VolleyError error) throws VolleyError {
                if (canRetry()) {
                    super.retry(error);
                } else {
                    throw error;
                }
            }
        });
    }

    public MagicRequest(String url, Response.ErrorListener listener) {
        this(Method.GET, url, listener);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    @Deprecated
    public void setHeader(String key, String value) {
        addHeader(key, value);
    }

    public Map<String, Object> getMultipart() {
        return multipart;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void addParams(String key, String value) {
        params.put(key, value);
    }

    public void addFile(String key, File file) {
        multipart.put(key, file);
    }

    public void addJsonBody(String key, JSONObject jsonObject) {
        multipart.put(key, jsonObject);
    }

    /**
     * Only file and content URIs are stored. Any other scheme is logged with an exception and
     * dropped rather than thrown, and the request goes on without that part.
     */
    public void addUri(String key, Uri uri) {
        String scheme = uri.getScheme();
        if ("file".equals(scheme) || "content".equals(scheme)) {
            multipart.put(key, uri);
        } else {
            IllegalArgumentException e = new IllegalArgumentException("MagicRequest.addUri can only use content or file uri, current uri=" + uri);
            Log.e("MagicRequest", "uri scheme " + scheme + " not allowed", e);
        }
    }

    public void setJsonEntity(JSONObject jsonObject) {
        this.jsonEntity = jsonObject;
    }

    public JSONObject getJsonEntity() {
        return jsonEntity;
    }

    /**
     * Widens Volley's protected method to public so OkHttp3Stack, in another package, can read the
     * charset used for encoding.
     */
    @Override
    public String getParamsEncoding() {
        return super.getParamsEncoding();
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    protected abstract void deliverResponse(T response);

    /**
     * Called by the stack just before the call executes; the field is volatile so that a cancel on
     * another thread reads the bound call.
     */
    public void internalBindOkHttpCall(Call call) {
        this.mOkHttpCall = call;
        // A cancel that came before the call was bound aborts it here.
        if (isCanceled()) call.cancel();
    }

    @Override
    public void cancel() {
        // The request is marked canceled before the field is read, and binding stores the field
        // before checking isCanceled. This lets a cancel that races with binding still reach the
        // call; the single read into a local keeps the check and the cancel on the same call.
        super.cancel();
        Call call = mOkHttpCall;
        if (call != null && !call.isCanceled()) {
            call.cancel();
            mOkHttpCall = null;
        }
    }

    /**
     * The listed methods are the ones HTTP defines as idempotent, while POST, PATCH and the
     * deprecated GET-or-POST fall to default and are not retried.
     */
    protected boolean canRetry() {
        switch (this.getMethod()) {
            case Method.GET:
            case Method.HEAD:
            case Method.PUT:
            case Method.DELETE:
            case Method.OPTIONS:
            case Method.TRACE:
                return true;
            default:
                return false;
        }
    }
}
