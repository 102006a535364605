/*
 * Sends one real request from start to end. It builds the default manager over an OkHttp stack and
 * opens a queue from it, then sends a GET with one query param. It then spins the main looper
 * until Volley hands back either the text or an error, prints that, and stops the queue.
 */
package com.dorrono.libs.magichttp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: starts as an app does, with Robolectric giving the Context, sends one
 * GET with a param to the URL in the system property "url" and prints what came back.
 * <p>
 * mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Init without a key registers the manager under "default", as HttpManagerTest checks,
        // with its cache under the app's cache dir.
        HttpManager manager = HttpManager.init(context.getCacheDir(),
                HttpManager.generateOkHttpStack(context, null, null));
        RequestQueue queue = manager.newRequestQueue();

        // A one-slot array lets both the error lambda and the anonymous subclass write the result,
        // and the wait loop below reads it.
        final String[] result = new String[1];
        MagicRequest<String> request = new MagicRequest<String>(System.getProperty("url"),
                error -> result[0] = "error: " + error) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The status code and body are joined into one string, and the cache entry is
                // parsed from the response headers, so those headers decide whether Volley caches
                // the reply.
                return Response.success(response.statusCode + "\n"
                                + new String(response.data, StandardCharsets.UTF_8),
                        HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(String response) {
                result[0] = response;
            }
        };
        // For a GET the param goes into the query string, giving "?q=magichttp".
        request.addParams("q", "magichttp");
        queue.add(request);

        // Volley delivers on the main looper, which Robolectric runs when it is idled.
        while (result[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(result[0]);
        // Stops the queue's dispatcher threads so the test run can finish.
        queue.stop();
    }
}
