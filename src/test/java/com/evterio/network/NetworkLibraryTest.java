/*
 * Runs the network library's request, download and image jobs against an in-process com.sun
 * HttpServer on a free loopback port. Each test gets a fresh server from startServer, and
 * stopServer stops it. Each server context plays one backend behaviour: a login that sets a
 * session cookie, an echo that records the Cookie header it receives, a redirect, a 5000-byte
 * file, a small PNG, and a handler held on a latch. Requests go through RequestTask and their
 * outcome is collected in an Answer. await polls a condition while idling Robolectric's main
 * looper, because the library's callbacks are delivered there.
 */
package com.evterio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.evterio.network.entity.PubURL;
import com.evterio.network.manager.AsyImageLoader;
import com.evterio.network.manager.DownloadFileManager;
import com.evterio.network.manager.RequestTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The network library's jobs against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkLibraryTest {
    private HttpServer server;
    private String base;
    /**
     * Holds one entry per /echo request, in arrival order: its Cookie header, or the text "null"
     * when none was sent. The assertions index it by how many echoes came before.
     */
    private final List<String> cookiesSeen = new ArrayList<>();
    /**
     * Counts /img.png requests so the image test can show that its second load never reached the
     * server.
     */
    private final AtomicInteger imageHits = new AtomicInteger();
    /**
     * Not final because the second concurrency scenario replaces it: a latch that has been counted
     * down cannot be closed again.
     */
    private CountDownLatch held = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound
        // once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Set-Cookie", "SID=abc123; Path=/");
            // Only a form containing name=ann passes. The reply echoes the form body so the test
            // can see how the map was encoded, and the cookie is set on both outcomes.
            reply(ex, 200, form.contains("name=ann") ? "{\"resultCode\":\"200\",\"form\":\"" + form + "\"}"
                    : "{\"resultCode\":\"500\",\"msg\":\"bad user\"}");
        });
        server.createContext("/echo", ex -> {
            cookiesSeen.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            reply(ex, 200, "{\"status\":\"success\"}");
        });
        server.createContext("/gone", ex -> {
            ex.getResponseHeaders().add("Location", "/login");
            reply(ex, 302, "");
        });
        server.createContext("/files/", ex -> reply(ex, 200, "0123456789".repeat(500)));
        server.createContext("/img.png", ex -> {
            imageHits.incrementAndGet();
            Bitmap bmp = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.createContext("/held", ex -> {
            try {
                // Blocks the handler until the test counts the latch down, or for at most 15 s, so
                // the test decides when this reply arrives relative to the others.
                held.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // A query such as "one" in "/held?one" becomes the cookie SID=one; without a query no
            // cookie is set.
            if (ex.getRequestURI().getQuery() != null) {
                ex.getResponseHeaders().add("Set-Cookie", "SID=" + ex.getRequestURI().getQuery() + "; Path=/");
            }
            reply(ex, 200, "{\"status\":\"success\"}");
        });
        // Runs each exchange on a pool thread. With the default executor, a handler blocked on the
        // latch would stall every later request and the held tests would hang.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For this server a length of 0 means a chunked body of unknown size and -1 means no body,
        // which is what the empty redirect reply needs.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Polls done every 10 ms for up to 15 s of real time, idling the main looper on each pass so
     * callbacks posted there run; otherwise it fails with "timed out".
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Collects what RequestTask hands its listener. */
    static class Answer implements RequestTask.RequestListener {
        JSONObject result;
        String error;

        @Override
        public void responseResult(JSONObject object) {
            result = object;
        }

        @Override
        public void responseException(String str) {
            error = str;
        }

        /**
         * Either callback ends the wait, and the test then checks which one came.
         */
        boolean done() {
            return result != null || error != null;
        }
    }

    /**
     * Starts a RequestTask for base + path with the form as post data, and blocks until its
     * listener hears a result or an error.
     */
    private Answer request(String path, Map<String, String> form, String type) {
        PubURL url = new PubURL();
        url.setUrl(base + path);
        url.setPostData(form);
        Answer answer = new Answer();
        new RequestTask(RuntimeEnvironment.getApplication(), answer, false, "", type).execute(url);
        await(answer::done);
        return answer;
    }

    @Test
    public void postsFormCarriesSessionCookieAndAppliesSuccessRule() {
        Map<String, String> form = new HashMap<>();
        form.put("name", "ann");
        Answer ok = request("/login", form, "getCookie");
        // The map's single entry reaches the server as the form body "name=ann".
        assertEquals("name=ann", ok.result.optString("form"));

        assertNotNull(request("/echo", new HashMap<>(), "any").result);
        // The cookie received by the "getCookie" login is sent on the next request; the index is 0
        // because this is the first echo.
        assertEquals("SID=abc123", cookiesSeen.get(0));

        form.put("name", "bob");
        Answer refused = request("/login", form, "getCookie");
        // A resultCode of "500" reaches responseException with the body's msg instead of reaching
        // responseResult.
        assertNull(refused.result);
        assertEquals("bad user", refused.error);
    }

    @Test
    public void sessionCookieReachesLaterRequestsWhateverRunsAtOnce() {
        // the login's answer comes while another task, started after it, has already ended
        Answer login = new Answer();
        // Started without waiting; its reply, which carries SID=one, stays held until the latch
        // opens.
        start("/held?one", "login", login);
        request("/echo", new HashMap<>(), "any");
        held.countDown();
        await(login::done);
        request("/echo", new HashMap<>(), "any");
        // This is the second echo, sent after the held login answered. SID=one is expected even
        // though the echo before it started and ended while that login was still pending.
        assertEquals("SID=one", cookiesSeen.get(1));

        // a task that started before the login ends after it
        held = new CountDownLatch(1);
        Answer slow = new Answer();
        // No query here, so this held reply sets no cookie.
        start("/held", "any", slow);
        request("/login", Map.of("name", "ann"), "login");
        held.countDown();
        await(slow::done);
        request("/echo", new HashMap<>(), "any");
        // The slow task began before the abc123 login but ended after it, and the third echo is
        // still expected to carry the login's cookie.
        assertEquals("SID=abc123", cookiesSeen.get(2));
    }

    /**
     * Does the same as request but returns at once, leaving the caller to wait on answer.
     */
    private void start(String path, String type, Answer answer) {
        PubURL url = new PubURL();
        url.setUrl(base + path);
        url.setPostData(new HashMap<>());
        new RequestTask(RuntimeEnvironment.getApplication(), answer, false, "", type).execute(url);
    }

    @Test
    public void movedTemporarilySendsLoginInvalid() {
        List<String> received = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("LoginInvalid"));
        Answer answer = request("/gone", new HashMap<>(), "any");
        // The broadcast is awaited separately because it may arrive after the answer that ended
        // request's wait.
        await(() -> !received.isEmpty());
        // A 302 ends the request with the app's progress_return_error_txt text as its error.
        assertEquals(app.getString(com.selvono.xinao.icrm.R.string.progress_return_error_txt), answer.error);
    }

    @Test
    public void downloadWritesFileAndReportsProgress() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        // A one-element array so the anonymous listener can hand the finished file back.
        File[] finished = new File[1];
        DownloadFileManager.downloadFile(activity, base + "/files/report.txt", new DownloadFileManager.DownloadListenner() {
            @Override
            public void downloadProgress(String path, int downSize) {
                events.add("progress " + downSize);
            }

            @Override
            public void downloadBegin(String path, int size) {
                events.add("begin " + size);
            }

            @Override
            public void downloadFinish(String path, File file) {
                finished[0] = file;
            }

            @Override
            public void downloadError(String path) {
                events.add("error");
            }

            @Override
            public void downloadErrorMsg(Object object) {
                events.add("errorMsg");
            }
        });
        // Stops on finish or on an error event, so an error fails the assertions below instead of
        // running out the timeout.
        await(() -> finished[0] != null || events.contains("error"));
        // The served body is the ten characters "0123456789" repeated 500 times, so begin reports
        // 5000 bytes and the last progress report reaches the same 5000.
        assertEquals("begin 5000", events.get(0));
        assertEquals("progress 5000", events.get(events.size() - 1));
        // The saved file's name ends with the URL's last segment, report.txt.
        assertTrue(finished[0].getName().endsWith("report.txt"));
        assertEquals("0123456789".repeat(500), new String(Files.readAllBytes(finished[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void imageLoaderSetsServedImageThenUsesItsCache() {
        Context app = RuntimeEnvironment.getApplication();
        String url = base + "/img.png";
        Bitmap[] got = new Bitmap[1];
        ImageView first = new ImageView(app);
        AsyImageLoader.setImage(first, 0, url, null, (bmp, u) -> got[0] = bmp);
        await(() -> got[0] != null);
        assertEquals(4, got[0].getWidth());
        // The bitmap passed to the callback is the same object the view now draws.
        assertSame(got[0], ((BitmapDrawable) first.getDrawable()).getBitmap());

        ImageView second = new ImageView(app);
        Bitmap[] again = new Bitmap[1];
        // There is no await before the next check: the test expects the cached bitmap to be
        // delivered within setImage itself.
        AsyImageLoader.setImage(second, 0, url, null, (bmp, u) -> again[0] = bmp);
        assertSame(got[0], again[0]);
        // Only one server hit in total, so the second view was served from the cache.
        assertEquals(1, imageHits.get());
    }
}
