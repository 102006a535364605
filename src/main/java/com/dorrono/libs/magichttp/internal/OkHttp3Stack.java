/*
 * Adapts Volley's HttpStack to OkHttp: performRequest turns a Volley request into an OkHttp
 * request, runs it synchronously on the calling thread, and wraps the result in an Apache
 * BasicHttpResponse. Plain Volley requests take their URL through the optional rewriter and their
 * body from getBody. MagicRequest instances are built by buildRequest from their params, multipart
 * parts or JSON entity, with params moved into the query string for methods without a body. For
 * MagicRequest the call is bound back to the request before it executes, so cancelling the request
 * aborts the network call.
 */
package com.dorrono.libs.magichttp.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.dorrono.libs.magichttp.FileUtils;
import com.dorrono.libs.magichttp.MagicRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.HttpMethod;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONObject;

/**
 * An {@link HttpStack} based on {@link OkHttpClient}.
 */
public class OkHttp3Stack implements HttpStack {

    /**
     * Application context taken in the constructor, so the stack does not keep a shorter-lived
     * context such as an activity.
     */
    final Context mContext;
    /**
     * Gives MIME types, display names and streams for content URIs in multipart uploads.
     */
    final ContentResolver mResolver;
    /**
     * May be null; applied only to URLs of requests that are not MagicRequest.
     */
    final HurlStack.UrlRewriter mUrlRewriter;
    /**
     * Base client; performRequest derives a copy whenever a request's timeout differs from it.
     */
    final OkHttpClient mClient;

    public OkHttp3Stack(Context context) {
        this(context, null);
    }

    public OkHttp3Stack(Context context, OkHttpClient client) {
        this(context, client, null);
    }

    /**
     * Create a OkHttpStack with the specified OkHttp3 Client.  This
     * constructor allows you to override timeouts or connection specs.
     *
     * @param okHttpClient  is optional, if null then it will equivalent to
     *                      initialize with {@link #OkHttp3Stack(Context)}.
     * @param urlRewriter   is optional, if null then it will be ignore.
     */
    public OkHttp3Stack(Context context, OkHttpClient okHttpClient, HurlStack.UrlRewriter urlRewriter) {
        mContext = context.getApplicationContext();
        mResolver = mContext.getContentResolver();
        mUrlRewriter = urlRewriter;
        if(okHttpClient == null) {
            mClient = new OkHttpClient();
        }else {
            mClient = okHttpClient;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Additional headers are put after the request's own, so on a same-named key the
        // additional value wins; the keys are case-sensitive, so names that differ only in case
        // are both kept.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.putAll(request.getHeaders());
        headers.putAll(additionalHeaders);

        // Use a client whose timeouts match the request's timeout.
        OkHttpClient client = mClient;
        int timeoutMs = request.getTimeoutMs();
        // A copy is built unless both the connect and the read timeout equal the request's
        // timeout. For example, a default client (10 s) and a 5000 ms request give a copy with
        // 5000 ms timeouts, and a retry at 7500 ms builds another. Only the copy takes its
        // redirect settings from HttpURLConnection's global flag.
        if(client.connectTimeoutMillis() != timeoutMs || client.readTimeoutMillis() != timeoutMs) {
            client = client
                    .newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .followRedirects(HttpURLConnection.getFollowRedirects())
                    .followSslRedirects(HttpURLConnection.getFollowRedirects())
                    .build();
        }
        // max-age=0 makes any OkHttp cache on the client revalidate instead of answering from
        // storage, leaving response caching to Volley's disk cache.
        okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder()
                .tag(request.getTag())
                .cacheControl(new CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build());

        for (String headerName : headers.keySet()) {
            okHttpRequestBuilder.addHeader(headerName, headers.get(headerName));
        }
        setConnectionParametersForRequest(okHttpRequestBuilder, request, mUrlRewriter, mResolver);

        okhttp3.Request okHttpRequest = okHttpRequestBuilder.build();
        Call okHttpCall = client.newCall(okHttpRequest);
        // Bound before execute, so a cancel made while execute blocks makes it throw an
        // IOException.
        bindRequestWithOkHttpCall(request, okHttpCall);
        // Returns once headers arrive; the body is streamed later through the entity.
        Response okHttpResponse = okHttpCall.execute();

        ProtocolVersion protocolVersion = parseProtocol(okHttpResponse.protocol());
        int responseCode = okHttpResponse.code();

        if (responseCode == -1) {
            throw new IOException("Could not retrieve response code from OkHttpResponse.");
        }

        StatusLine responseStatus = new BasicStatusLine(protocolVersion,
                okHttpResponse.code(), okHttpResponse.message());
        BasicHttpResponse response = new BasicHttpResponse(responseStatus);
        // Only responses that may carry a body get an entity, so a 304 or a HEAD reply reaches
        // Volley without one.
        if (hasResponseBody(request.getMethod(), responseStatus.getStatusCode())) {
            response.setEntity(entityFromOkHttpResponse(okHttpResponse));
        }

        Headers responseHeaders = okHttpResponse.headers();
        for (int i = 0, len = responseHeaders.size(); i < len; i++) {
            final String name = responseHeaders.name(i), value = responseHeaders.value(i);
            // For example, HTTP/2's lowercase content-type becomes Content-Type; repeated headers
            // such as Set-Cookie are each added, not merged.
            response.addHeader(new BasicHeader(capitalizeFirstHeader(name), value));
        }

        return response;
    }

    /**
     * MagicRequest returns early through buildRequest, so the URL rewriter is never applied to it.
     */
    private static void setConnectionParametersForRequest(okhttp3.Request.Builder builder,
            Request<?> request, HurlStack.UrlRewriter urlRewriter, ContentResolver resolver)
            throws AuthFailureError, IOException {
        String method = transformMethod(request);
        // False for GET and HEAD, which sends MagicRequest params as a query string instead of a
        // body.
        boolean hasBody = HttpMethod.permitsRequestBody(method);
        if (request instanceof MagicRequest) {
            buildRequest(method, hasBody, builder, (MagicRequest<?>) request, resolver);
            return;
        }

        String url = request.getUrl();

        if(urlRewriter != null) {
            String rewritten = urlRewriter.rewriteUrl(url);
            // A null rewrite fails the request with an IOException instead of sending it.
            if (rewritten == null) {
                throw new IOException("URL blocked by rewriter: " + url);
            }
            url = rewritten;
        }
        builder.url(url);

        if (hasBody) {
            builder.method(method, createRequestBody(request));
        } else {
            builder.method(method, null);
        }
    }

    private static String transformMethod(Request<?> volleyRequest) throws AuthFailureError {
        String method;
        switch (volleyRequest.getMethod()) {
            case Request.Method.GET:
                method = "GET";
                break;
            case Request.Method.DELETE:
                method = "DELETE";
                break;
            case Request.Method.POST:
                method = "POST";
                break;
            case Request.Method.PUT:
                method = "PUT";
                break;
            case Request.Method.HEAD:
                method = "HEAD";
                break;
            case Request.Method.OPTIONS:
                method = "OPTIONS";
                break;
            case Request.Method.TRACE:
                method = "TRACE";
                break;
            case Request.Method.PATCH:
                method = "PATCH";
                break;
            case Request.Method.DEPRECATED_GET_OR_POST:
                // Chooses POST only when getPostBody returns a body, otherwise GET.
                method = volleyRequest.getPostBody() != null ? "POST" : "GET";
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }

        return method;
    }

    /**
     * Sets the method, body and final URL of a MagicRequest, choosing by hasBody and by which of
     * multipart, JSON entity or params are set.
     */
    private static void buildRequest(String method, boolean hasBody,
            okhttp3.Request.Builder builder, MagicRequest<?> magicRequest,
            ContentResolver resolver) throws IOException {
        Map<String, String> params = magicRequest.getParams();
        URI uri;

        String url = magicRequest.getUrl();
        try {
            if (!hasBody) { //如果不支持Body强制转到Query参数
                // Each pair becomes key=value& with both sides URL-encoded in the params encoding.
                // An empty key drops its "key=", and an empty or null value is left blank; for
                // example, {a:"b c", d:""} gives "a=b+c&d=&".
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    if (!TextUtils.isEmpty(key)) {
                        query.append(URLEncoder.encode(key, magicRequest.getParamsEncoding())).append("=");
                    }
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(value)) {
                        query.append(URLEncoder.encode(value, magicRequest.getParamsEncoding()));
                    }
                    query.append("&");
                }
                if (url.contains("?")) {
                    if (query.length() > 0) {
                        uri = URI.create(url + "&" + query.substring(0, query.length() - 1));
                    } else {
                        uri = URI.create(url);
                    }
                } else {
                    if (query.length() > 0) {
                        uri = URI.create(url + "?" + query.substring(0, query.length() - 1));
                    } else {
                        uri = URI.create(url);
                    }
                }
                builder.method(method, null);
            } else {
                // Any multipart entry makes a multipart body that also carries the params.
                // Otherwise a JSON entity is sent alone and the params are not sent. Otherwise the
                // params become a form-encoded body.
                Map<String, Object> multipart = magicRequest.getMultipart();
                uri = URI.create(url);
                RequestBody requestBody;
                if (multipart.size() > 0) {
                    requestBody = createMultipartFormData(magicRequest, params, multipart, resolver);
                } else {
                    if (magicRequest.getJsonEntity() != null) {
                        // The charset follows getParamsEncoding, which is UTF-8 in Volley unless a
                        // subclass changes it.
                        MediaType mediaType = MediaType.parse("application/json; charset=" + magicRequest.getParamsEncoding());
                        requestBody = RequestBody.create(mediaType, magicRequest.getJsonEntity().toString());
                    } else {
                        requestBody = createUrlEncodedFormData(params);
                    }
                }
                builder.method(method, requestBody);
            }
            // If encoding or URL conversion throws, the request fails with that error.
            builder.url(uri.toURL());
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            throw e;
        }
    }

    /**
     * Other request types are left unbound; only MagicRequest holds the call for cancel.
     */
    private static void bindRequestWithOkHttpCall(Request<?> request, Call call) {
        if (request instanceof MagicRequest) {
            MagicRequest<?> magicRequest = (MagicRequest<?>) request;
            magicRequest.internalBindOkHttpCall(call);
        }
    }

    /**
     * Empty params give an empty form body; FormBody encodes each key and value.
     */
    private static RequestBody createUrlEncodedFormData(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Params come first as text/plain parts, then each multipart entry in HashMap iteration order,
     * which is not insertion order. Files and file URIs take their MIME type from FileUtils,
     * falling back to application/octet-stream, and their file name as filename. JSON objects
     * become unnamed application/json parts, and other value types or URI schemes add no part.
     */
    private static RequestBody createMultipartFormData(MagicRequest magicRequest, Map<String, String> params, Map<String, Object> multipart, ContentResolver resolver) throws IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), null, RequestBody.create(MediaType.parse("text/plain; charset=" + magicRequest.getParamsEncoding()), entry.getValue()));
        }
        for (Map.Entry<String, Object> entry : multipart.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof File) {
                File file = (File) value;
                String mimeType = FileUtils.getMimeType(file.getAbsolutePath(), "application/octet-stream");
                builder.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse(mimeType), file));
            } else if (value instanceof JSONObject) {
                builder.addFormDataPart(key, null, RequestBody.create(MediaType.parse("application/json; charset=" + magicRequest.getParamsEncoding()), value.toString()));
            } else if (value instanceof Uri) {
                Uri uri = (Uri) value;
                String scheme = uri.getScheme();
                if ("file".equals(scheme)) {
                    File file = new File(uri.getPath());
                    String mimeType = FileUtils.getMimeType(file.getAbsolutePath(), "application/octet-stream");
                    builder.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse(mimeType), file));
                } else if ("content".equals(scheme)) {
                    try {
                        String mimeType = resolver.getType(uri);
                        if (mimeType == null) mimeType = "application/octet-stream";
                        final MediaType contentType = MediaType.parse(mimeType);
                        // Null when the provider has no display-name row, and the part is then
                        // sent without a filename.
                        final String filename = getFilenameFromContentUri(resolver, uri);
                        // The stream is opened now, while the body is built, and stays open until
                        // writeTo copies it to the end and closes it.
                        final InputStream in = resolver.openInputStream(uri);
                        // When the resolver returns no stream, the request fails like one whose
                        // content cannot be found.
                        if (in != null) {
                            // contentLength is not overridden, so this part's length is unknown
                            // and the multipart body is sent without a known total length.
                            builder.addFormDataPart(key, filename, new RequestBody() {
                                @Override
                                public MediaType contentType() {
                                    return contentType;
                                }

                                @Override
                                public void writeTo(BufferedSink sink) throws IOException {
                                    Source source = null;
                                    try {
                                        source = Okio.source(in);
                                        sink.writeAll(source);
                                    } finally {
                                        Util.closeQuietly(source);
                                    }
                                }
                            });
                        } else {
                            throw new FileNotFoundException("No stream for " + uri);
                        }
                    } catch (FileNotFoundException e) {
                        // Content that cannot be found fails the request, so no part is left out.
                        throw e;
                    }
                }
            }
        }

        return builder.build();
    }

    /**
     * Queries only the DISPLAY_NAME column and returns the first row's value, or null when there
     * is no cursor or no row; the cursor is closed either way.
     */
    private static String getFilenameFromContentUri(ContentResolver cr, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
        Cursor metaCursor = cr.query(uri, projection, null, null, null);
        if (metaCursor != null) {
            try {
                if (metaCursor.moveToFirst()) {
                    return metaCursor.getString(0);
                }
            } finally {
                metaCursor.close();
            }
        }
        return null;
    }

    /**
     * Null when getBody is null; otherwise the bytes are sent with getBodyContentType as media
     * type.
     */
    private static RequestBody createRequestBody(Request request) throws AuthFailureError {
        final byte[] body = request.getBody();
        if (body == null) return null;

        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    /**
     * For example, HTTP_2 gives HTTP/2.0 and SPDY_3 gives SPDY/3.1, while any other value throws.
     */
    private static ProtocolVersion parseProtocol(final Protocol p) {
        switch (p) {
            case HTTP_1_0: {
                return new ProtocolVersion("HTTP", 1, 0);
            }
            case HTTP_1_1: {
                return new ProtocolVersion("HTTP", 1, 1);
            }
            case SPDY_3: {
                return new ProtocolVersion("SPDY", 3, 1);
            }
            case HTTP_2: {
                return new ProtocolVersion("HTTP", 2, 0);
            }
        }

        throw new IllegalAccessError("Unknown protocol: " + p);
    }

    /**
     * False for HEAD, for 1xx codes (100 up to but not 200), and for 204 and 304. For example, GET
     * with 200 gives true and GET with 304 gives false.
     */
    private static boolean hasResponseBody(int requestMethod, int responseCode) {
        return requestMethod != Request.Method.HEAD && !(HttpStatus.SC_CONTINUE <= responseCode
                && responseCode < HttpStatus.SC_OK) && responseCode != HttpStatus.SC_NO_CONTENT
                && responseCode != HttpStatus.SC_NOT_MODIFIED;
    }

    /**
     * Wraps the body stream without reading it, so the OkHttp response stays open until the entity
     * content is read or closed; contentLength is -1 when OkHttp does not know it.
     */
    private static HttpEntity entityFromOkHttpResponse(Response response) throws IOException {
        BasicHttpEntity entity = new BasicHttpEntity();
        ResponseBody body = response.body();

        entity.setContent(body.byteStream());
        entity.setContentLength(body.contentLength());
        entity.setContentEncoding(response.header("Content-Encoding")); //May be null

        if (body.contentType() != null) {
            entity.setContentType(body.contentType().toString()); // May be null,
        }

        return entity;
    }

    /**
     * Capitalizes the first letter of each dash-separated part of a header
     * name and lowercases the rest of that part.
     */
    private static String capitalizeFirstHeader(String header) {
        String[] headerParts = header.split("-");
        // split drops trailing empty strings, so a name made only of dashes, such as "-", gives an
        // empty array and comes back unchanged.
        if (headerParts.length == 0) {
            return header;
        }
        // For example, "x-request-ID" becomes "X-Request-Id".
        StringBuilder capitalized = new StringBuilder(capitalizeFirst(headerParts[0]));
        for (int i = 1; i < headerParts.length; ++i) {
            capitalized.append("-").append(capitalizeFirst(headerParts[i]));
        }
        return capitalized.toString();
    }

    /**
     * Parts of one character or none are only uppercased, so "x" gives "X". Longer parts get an
     * uppercase first letter and a lowercase rest, so "eTAG" gives "Etag", and Locale.US keeps
     * this independent of the device locale.
     */
    private static String capitalizeFirst(String header) {
        return header.length() > 1 ? header.substring(0, 1).toUpperCase(Locale.US)
                + header.substring(1).toLowerCase(Locale.US)
                    : header.toUpperCase(Locale.US);
    }
}
