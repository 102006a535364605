/*
 * Base class for the library's tests. A MockWebServer starts before each test, and a test can init
 * a manager under a unique key with its own cache dir. Volley's asynchronous delivery is turned
 * into a blocking call: bodies and errors both land in the queue "delivered". send adds a request,
 * and await idles the main looper until one item appears. A test must call init before send,
 * because the field queue stays null until then.
 */
package com.dorrono.libs.magichttp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Joins the library as an app does: one manager per test over generateOkHttpStack, its queue, and
 * a local MockWebServer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HttpTestCase {
    /**
     * Static so that keys stay unique across all tests in the run: test1, test2 and so on.
     */
    private static final AtomicInteger KEYS = new AtomicInteger();

    protected Application app;
    protected MockWebServer server;
    protected HttpManager manager;
    protected RequestQueue queue;
    /** What the queue delivered: a String body, or a VolleyError. */
    protected final BlockingQueue<Object> delivered = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        // queue is null when a test never called init.
        if (queue != null) queue.stop();
        server.shutdown();
    }

    /** Inits a manager under a key of this test alone and opens its queue. */
    protected HttpManager init(HttpManager.HttpStackProvider provider) {
        // A fresh key per call keeps each manager and its cache dir apart, since a second init of
        // a taken key returns the old manager.
        String key = "test" + KEYS.incrementAndGet();
        manager = HttpManager.init(key, new File(app.getCacheDir(), key), provider);
        queue = manager.newRequestQueue();
        return manager;
    }

    protected HttpManager init() {
        return init(HttpManager.generateOkHttpStack(app, null, null));
    }

    protected String url(String path) {
        return server.url(path).toString();
    }

    /** Idles the main looper, where Volley delivers, until something is delivered. */
    protected Object await() throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms poll, so at least about ten seconds pass before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            // Volley posts results to the main looper, which Robolectric runs only when it is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle();
            Object o = delivered.poll(10, TimeUnit.MILLISECONDS);
            // Takes one item only; anything else delivered stays queued for the next await.
            if (o != null) return o;
        }
        throw new AssertionError("nothing delivered");
    }

    protected Object send(Request<?> request) throws InterruptedException {
        queue.add(request);
        return await();
    }

    /** A MagicRequest whose body is delivered as text and cached as its headers allow. */
    protected class TextRequest extends MagicRequest<String> {
        public TextRequest(int method, String path) {
            // The error listener adds the VolleyError to the same queue as bodies, so callers tell
            // the two apart by type.
            super(method, url(path), delivered::add);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // Cache headers parsed from the response let Volley cache it when, for example,
            // Cache-Control max-age allows.
            return Response.success(new String(response.data, StandardCharsets.UTF_8),
                    HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(String response) {
            delivered.add(response);
        }
    }
}
