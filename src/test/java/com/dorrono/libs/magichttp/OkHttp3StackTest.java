/*
 * Tests OkHttp3Stack on its own as a Volley HttpStack. It covers how a plain Volley StringRequest
 * is mapped onto an OkHttp call and how a UrlRewriter changes or blocks the URL. It also covers
 * how the OkHttp response is turned into an Apache HttpResponse. Some tests go through a queue via
 * a hand-built provider; others call performRequest directly on the test thread with no queue.
 */
package com.dorrono.libs.magichttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.dorrono.libs.magichttp.internal.OkHttp3Stack;

import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.http.HttpResponse;
import org.junit.Test;

public class OkHttp3StackTest extends HttpTestCase {

    private void initWithRewriter(HurlStack.UrlRewriter rewriter) {
        // A stack built directly with no cookie store and the given rewriter; the provider returns
        // that one instance each time.
        HttpStack stack = new OkHttp3Stack(app, null, rewriter);
        init(new HttpManager.HttpStackProvider() {
            @Override
            public HttpStack getHttpStack() {
                return stack;
            }

            // Left empty; no test here sets or checks cookies.
            @Override
            public void clearCookies() {
            }
        });
    }

    private StringRequest plainRequest(int method, String path, Map<String, String> params) {
        // getParams returns the map given here, so each test decides whether the request has form
        // params.
        return new StringRequest(method, url(path), delivered::add, delivered::add) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
    }

    @Test
    public void plainRequestIsMappedAndItsUrlRewritten() throws Exception {
        // Rewrites /old to /new before the stack builds the call.
        initWithRewriter(url -> url.replace("/old", "/new"));
        server.enqueue(new MockResponse().setBody("ok"));

        // DEPRECATED_GET_OR_POST with params goes out as POST, since the params give it a body.
        assertEquals("ok", send(plainRequest(Method.DEPRECATED_GET_OR_POST, "/old",
                Collections.singletonMap("a", "1"))));
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST /new HTTP/1.1", recorded.getRequestLine());
        // Volley's own form encoding adds the charset and writes '&' after every pair, so the body
        // ends in '&'.
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", recorded.getHeader("Content-Type"));
        assertEquals("a=1&", recorded.getBody().readUtf8());
    }

    @Test
    public void rewriterReturningNullBlocksTheRequest() throws Exception {
        // A null from the rewriter stops the call before any connection, which surfaces as
        // NoConnectionError with zero server hits.
        initWithRewriter(url -> null);

        assertTrue(send(plainRequest(Method.GET, "/blocked", null)) instanceof NoConnectionError);
        assertEquals(0, server.getRequestCount());
    }

    private HttpResponse perform(int method, MockResponse response) throws Exception {
        server.enqueue(response);
        // A fresh stack from generateOkHttpStack is used without a manager or queue, so the call
        // runs synchronously here.
        HttpStack stack = HttpManager.generateOkHttpStack(app, null, null).getHttpStack();
        Request<?> request = plainRequest(method, "/r", null);
        return stack.performRequest(request, Collections.emptyMap());
    }

    @Test
    public void responseIsConvertedWithNormalisedHeaderNames() throws Exception {
        // The header names are sent in odd case to show how the converted response names them.
        HttpResponse response = perform(Method.GET, new MockResponse()
                .setHeader("content-type", "text/plain").setHeader("ETAG", "v1").setBody("hello"));

        assertEquals("HTTP/1.1 200 OK", response.getStatusLine().toString());
        // Names come back in canonical form, ETAG as Etag and content-type as Content-Type, and a
        // lookup in either case finds them.
        assertEquals("v1", response.getFirstHeader("Etag").getValue());
        assertEquals("Etag", response.getFirstHeader("Etag").getName());
        assertEquals("Content-Type", response.getFirstHeader("content-type").getName());
        // The entity takes its type from Content-Type and its length from the 5-byte body "hello".
        assertEquals("text/plain", response.getEntity().getContentType().getValue());
        assertEquals(5, response.getEntity().getContentLength());
    }

    @Test
    public void headAnd204HaveNoEntity() throws Exception {
        // A HEAD reply and a 204 carry no body, so the converted response has a null entity.
        assertNull(perform(Method.HEAD, new MockResponse()).getEntity());
        assertNull(perform(Method.GET, new MockResponse().setResponseCode(204)).getEntity());
    }
}
