/*
 * Tests the manager registry, the shared cache and cookie handling by sending real requests to
 * HttpTestCase's MockWebServer. Each test inits a manager and queues canned responses in the order
 * its requests will take them. It then checks either what reached the server or what was
 * delivered.
 */
package com.dorrono.libs.magichttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.android.volley.Request.Method;

import java.io.File;
import java.net.CookieManager;
import java.net.CookieStore;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

public class HttpManagerTest extends HttpTestCase {

    @Test
    public void cookiesOfAResponseGoOnLaterRequestsUntilCleared() throws Exception {
        // The store belongs to the test, so the test can read the cookie the stack saved from the
        // first response.
        CookieStore store = new CookieManager().getCookieStore();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(
                        chain.request().newBuilder().header("X-App", "1").build()))
                .build();
        init(HttpManager.generateOkHttpStack(app, store, client));
        // Three responses for three requests, and only the first sets a cookie.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=42"));
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());

        send(new TextRequest(Method.GET, "/login"));
        assertEquals("1", server.takeRequest().getHeader("X-App"));
        assertEquals("sid", store.getCookies().get(0).getName());
        send(new TextRequest(Method.GET, "/me"));
        // The cookie saved from /login goes out on the next request to the same host.
        assertEquals("sid=42", server.takeRequest().getHeader("Cookie"));
        // Clears the store that was passed in, so the third request carries no Cookie header.
        manager.clearCookies();
        send(new TextRequest(Method.GET, "/me"));
        assertNull(server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void firstInitOfAKeyWinsAndGetIsNullBeforeIt() {
        File dir = new File(app.getCacheDir(), "registry");
        // Nothing is registered under "registry" yet, so get returns null.
        assertNull(HttpManager.get("registry"));
        HttpManager first = HttpManager.init("registry", dir,
                HttpManager.generateOkHttpStack(app, null, null));
        // A second init under a key that is already taken returns the first manager, and its other
        // dir and size of 1024 are not used, so getCacheDir stays dir.
        HttpManager second = HttpManager.init("registry", new File(dir, "other"), 1024,
                HttpManager.generateOkHttpStack(app, null, null));
        assertSame(first, second);
        assertSame(first, HttpManager.get("registry"));
        assertEquals(dir, second.getCacheDir());

        // No keyless init has run in this test yet, so there is no default manager; init(dir,
        // provider) then registers one under "default".
        assertNull(HttpManager.getDefault());
        HttpManager.init(dir, HttpManager.generateOkHttpStack(app, null, null));
        assertEquals("default", HttpManager.getDefault().getKey());
    }

    @Test
    public void queuesOfOneManagerShareItsCache() throws Exception {
        init();
        server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=600").setBody("v1"));

        assertEquals("v1", send(new TextRequest(Method.GET, "/c")));
        // A second queue from the same manager: the cache hit shows it reads the same cache as the
        // first queue.
        queue = manager.newRequestQueue();
        assertEquals("v1", send(new TextRequest(Method.GET, "/c")));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void invalidateAndClearCacheSendTheNextRequestToTheNetwork() throws Exception {
        init();
        for (String body : new String[]{"v1", "v2", "v3"}) {
            server.enqueue(new MockResponse().setHeader("Cache-Control", "max-age=600").setBody(body));
        }

        assertEquals("v1", send(new TextRequest(Method.GET, "/c")));
        // Answered from the cache within max-age=600, so no server hit.
        assertEquals("v1", send(new TextRequest(Method.GET, "/c")));
        // Invalidating the request's cache key sends the next GET to the server, which answers v2.
        manager.invalidate(new TextRequest(Method.GET, "/c").getCacheKey(), true);
        assertEquals("v2", send(new TextRequest(Method.GET, "/c")));
        // clearCache drops every entry, so v3 is fetched, for three server hits in all.
        manager.clearCache();
        assertEquals("v3", send(new TextRequest(Method.GET, "/c")));
        assertEquals(3, server.getRequestCount());
    }
}
