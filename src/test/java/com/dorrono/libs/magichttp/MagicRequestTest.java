/*
 * Checks how MagicRequest turns its params, headers, JSON entity, files and URIs into what the
 * server receives, reading each recorded request back from MockWebServer. The body follows a
 * precedence: parts first, then a JSON entity, then form params. A request with no body puts its
 * params in the query instead. Content URIs are read through a ContentProvider registered with
 * Robolectric. The file also covers cancelling a request on a stalled server and the retry after
 * an auth failure.
 */
package com.dorrono.libs.magichttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MagicRequestTest extends HttpTestCase {

    @Before
    public void initManager() {
        init();
    }

    /**
     * Queues one "ok" reply, waits for that body to be delivered and returns what the server
     * recorded.
     */
    private RecordedRequest sendOk(MagicRequest<?> request) throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        assertEquals("ok", send(request));
        return server.takeRequest();
    }

    private File file(String name, String content) throws Exception {
        // The file goes under the app cache dir, and its name and extension feed the part header.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void requestWithoutBodyPutsParamsInTheUrlAndSendsHeaders() throws Exception {
        TextRequest request = new TextRequest(Method.GET, "/search");
        // In the query a space becomes '+' and '&' becomes "%26", so "a b&c" is sent as q=a+b%26c.
        request.addParams("q", "a b&c");
        request.addParams("page", "2");
        request.addHeader("X-Token", "t");
        request.setHeader("X-Lang", "en");

        RecordedRequest recorded = sendOk(request);
        assertEquals("/search?q=a+b%26c&page=2", recorded.getPath());
        assertEquals("t", recorded.getHeader("X-Token"));
        assertEquals("en", recorded.getHeader("X-Lang"));
    }

    @Test
    public void paramsFollowAnExistingQueryAfterAmpersand() throws Exception {
        // HEAD has no body, so the param goes into the query, joined with '&' because the URL
        // already holds a '?'.
        TextRequest request = new TextRequest(Method.HEAD, "/search?lang=en");
        request.addParams("q", "x");
        server.enqueue(new MockResponse());
        send(request);
        assertEquals("/search?lang=en&q=x", server.takeRequest().getPath());
    }

    @Test
    public void formBodyCarriesTheParams() throws Exception {
        TextRequest request = new TextRequest(Method.POST, "/form");
        // In the form body a space is encoded as "%20", not as '+' the way it is in the query.
        request.addParams("name", "Ann Lee");
        request.addParams("age", "7");

        RecordedRequest recorded = sendOk(request);
        assertEquals("application/x-www-form-urlencoded", recorded.getHeader("Content-Type"));
        assertEquals("name=Ann%20Lee&age=7", recorded.getBody().readUtf8());
    }

    @Test
    public void jsonEntityWinsOverTheForm() throws Exception {
        TextRequest request = new TextRequest(Method.PUT, "/json");
        // This param is dropped because the JSON entity alone forms the body.
        request.addParams("ignored", "1");
        request.setJsonEntity(new JSONObject().put("id", 5));

        RecordedRequest recorded = sendOk(request);
        assertEquals("application/json; charset=UTF-8", recorded.getHeader("Content-Type"));
        assertEquals("{\"id\":5}", recorded.getBody().readUtf8());
    }

    @Test
    public void filesAreSentWithTheTypeOfTheirExtension() throws Exception {
        TextRequest request = new TextRequest(Method.POST, "/upload");
        // A name with a space still gets image/png; Android knows no type for ".zzq", so that file
        // falls back to application/octet-stream.
        request.addFile("photo", file("My photo.png", "PNG"));
        request.addFile("blob", file("data.zzq", "ZZQ"));
        // A file: URI is read like a file and gets text/plain from its extension.
        request.addUri("notes", Uri.fromFile(file("notes.txt", "TXT")));

        String body = sendOk(request).getBody().readUtf8();
        // Each file part carries its own Content-Length, here 3 for three bytes.
        assertTrue(body, body.contains("filename=\"My photo.png\"\r\nContent-Type: image/png\r\n"
                + "Content-Length: 3\r\n\r\nPNG"));
        assertTrue(body, body.contains("filename=\"data.zzq\"\r\nContent-Type: application/octet-stream"
                + "\r\nContent-Length: 3\r\n\r\nZZQ"));
        assertTrue(body, body.contains("filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n"
                + "Content-Length: 3\r\n\r\nTXT"));
    }

    @Test
    public void partsWinOverTheJsonEntityAndTurnParamsIntoTextParts() throws Exception {
        TextRequest request = new TextRequest(Method.POST, "/upload");
        request.setJsonEntity(new JSONObject().put("entity", 1));
        // When the body is multipart, params become text/plain parts.
        request.addParams("title", "T");
        request.addJsonBody("meta", new JSONObject().put("k", 2));

        RecordedRequest recorded = sendOk(request);
        String body = recorded.getBody().readUtf8();
        assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body, body.contains("name=\"title\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Length: 1\r\n\r\nT"));
        // Content-Length 7 is the byte count of {"k":2}.
        assertTrue(body, body.contains("name=\"meta\"\r\nContent-Type: application/json; charset=UTF-8"
                + "\r\nContent-Length: 7\r\n\r\n{\"k\":2}"));
        assertFalse(body, body.contains("entity"));
    }

    /** Gives one document: its type, its DISPLAY_NAME and its bytes. */
    public static class DocumentProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The part's Content-Type, text/csv, comes from here.
            return "text/csv";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only DISPLAY_NAME is offered, and it becomes the part's filename.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"report.csv"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A last segment of "missing" throws, so a test can exercise a URI that cannot be
            // opened.
            if ("missing".equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
            File file = new File(getContext().getCacheDir(), "report");
            try {
                // The bytes are rewritten on every open, so the file exists before it is opened
                // read-only.
                Files.write(file.toPath(), "a,b".getBytes(StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * These are abstract in ContentProvider; the tests only read, so they do nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contentUriIsSentFromItsProviderAndOtherSchemesAreLeftOut() throws Exception {
        Robolectric.setupContentProvider(DocumentProvider.class, "docs");
        TextRequest request = new TextRequest(Method.POST, "/upload");
        request.addUri("doc", Uri.parse("content://docs/1"));
        // An https URI is neither a file nor a content URI, and the body leaves it out without
        // failing.
        request.addUri("web", Uri.parse("https://example.invalid/a.png"));

        String body = sendOk(request).getBody().readUtf8();
        // Unlike the file parts, the asserted header goes straight from Content-Type to the bytes,
        // with no Content-Length line.
        assertTrue(body, body.contains("name=\"doc\"; filename=\"report.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\na,b"));
        assertFalse(body, body.contains("name=\"web\""));

        TextRequest unopened = new TextRequest(Method.POST, "/upload");
        unopened.addUri("doc", Uri.parse("content://docs/missing"));
        // A URI the provider cannot open fails as NoConnectionError before anything is sent, so
        // the count stays at the 1 from the first request.
        assertTrue(send(unopened) instanceof NoConnectionError);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void cancelEndsARequestBlockedOnASlowServer() throws Exception {
        // NO_RESPONSE keeps the connection open without answering, so the request blocks on the
        // network thread.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        TextRequest request = new TextRequest(Method.GET, "/slow");
        CountDownLatch finished = new CountDownLatch(1);
        // The finished listener fires for a cancelled request too, while delivery does not.
        queue.addRequestFinishedListener(r -> finished.countDown());
        queue.add(request);
        // Waits until the server holds the request, so cancel hits a call that is already in
        // flight.
        server.takeRequest();

        request.cancel();
        // Up to 100 rounds of 10 ms for the finish to be posted to the main looper.
        for (int i = 0; i < 100 && finished.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, finished.getCount());
        // A cancelled request delivers neither a body nor an error.
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void getIsRetriedOnceOnAuthFailureWhilePostIsNot() throws Exception {
        // Three 401s: two for the GET and its one retry, and one for the POST.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setResponseCode(401));

        assertTrue(send(new TextRequest(Method.GET, "/private")) instanceof AuthFailureError);
        // The GET reached the server twice and the POST only once, which brings the total to 3.
        assertEquals(2, server.getRequestCount());
        assertTrue(send(new TextRequest(Method.POST, "/private")) instanceof AuthFailureError);
        assertEquals(3, server.getRequestCount());
    }
}
