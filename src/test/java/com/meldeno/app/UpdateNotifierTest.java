/*
 * Runs the app against a local HTTP server that stands in for the update host, and checks the
 * banner that appears on top of the app's three root views. A static block starts the server once
 * and routes https requests for updates.example to it. Each test calls start with a manifest: the
 * answer is held until the activity is built, then the main looper is pumped until the check has
 * been answered.
 */
package com.meldeno.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The update manifest is served from this machine: https://updates.example URLs are sent to a
 * server on 127.0.0.1, which answers 404 while no test has set a manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNotifierTest {
    private static final String APK = "https://updates.example/downloads/android/meldeno-0.5.3.apk";
    /**
     * Bumped only after the exchange is closed, so a rise tells start that the full response has
     * gone out.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server thread reads it; null makes the server answer 404 with no body.
     */
    private static volatile String manifest;
    /**
     * Holds each answer until the app has started, so the banner shows at a known time.
     */
    private static volatile CountDownLatch answer = new CountDownLatch(0);

    static {
        try {
            // Port 0 lets the system pick a free port, read back below to build the local base
            // URL.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/downloads/android/latest.json", exchange -> {
                try {
                    // The wait is bounded at 5 seconds, so a latch never counted down still lets
                    // the request finish; the initial latch of zero passes at once.
                    answer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                byte[] body = manifest == null ? new byte[0] : manifest.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(manifest == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
                requests.incrementAndGet();
            });
            server.start();
            String local = "http://127.0.0.1:" + server.getAddress().getPort();
            // URL accepts this factory only once per JVM, so it must not run per test; returning
            // null for other protocols leaves plain http, used for the local hop, on its default
            // handler.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"updates.example".equals(url.getHost())) throw new IOException("No network here");
                    return new URL(local + url.getFile()).openConnection();
                }
            });
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Back to null, so later checks in the same JVM get 404 and show no banner.
     */
    @After
    public void stopServing() {
        manifest = null;
    }

    /**
     * Starts the app with the given manifest and returns its root once the check has been answered.
     */
    private static ViewGroup start(MainActivity[] started, String served) throws InterruptedException {
        // The manifest and the old request count are set before the activity is built, since
        // building it fires the update check.
        manifest = served;
        int before = requests.get();
        answer = new CountDownLatch(1);
        // The server thread is parked on the latch meanwhile, so the answer cannot land before the
        // views exist.
        started[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer.countDown();
        ViewGroup root = MainActivityTest.root(started[0]);
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper so posted UI
        // work runs, until a request is answered and a fourth child has appeared; a refused offer
        // keeps 3 children and runs out the rounds.
        for (int i = 0; i < 500 && (requests.get() == before || root.getChildCount() == 3); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return root;
    }

    private static String offer(int versionCode, String url) {
        return "{\"versionCode\":" + versionCode + ",\"packageName\":\"com.meldeno.app.debug\",\"url\":\""
                + url + "\",\"versionName\":\"0.5.3\"}";
    }

    /**
     * The banner's first child holds the message at index 1 and the download button at index 2;
     * its second child is the close cross.
     */
    private static ViewGroup copy(ViewGroup banner) {
        return (ViewGroup) banner.getChildAt(0);
    }

    @Test
    public void anAcceptedUpdateShowsTheBannerWhoseButtonOpensTheApk() throws Exception {
        MainActivity[] activity = new MainActivity[1];
        ViewGroup root = start(activity, offer(10, APK));
        assertEquals(4, root.getChildCount());
        ViewGroup banner = (ViewGroup) root.getChildAt(3);
        assertEquals("MeldeNo v0.5.3 hazırdır.", ((TextView) copy(banner).getChildAt(1)).getText().toString());
        copy(banner).getChildAt(2).performClick();
        Intent opened = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(APK, opened.getDataString());
        assertEquals(3, root.getChildCount());
    }

    @Test
    public void theBannerClosesOnTheCrossAndByItself() throws Exception {
        ViewGroup root = start(new MainActivity[1], offer(10, APK));
        ((ViewGroup) root.getChildAt(3)).getChildAt(1).performClick();
        assertEquals(3, root.getChildCount());

        root = start(new MainActivity[1], offer(10, APK));
        // The banner's slide-in moves Robolectric's clock on by a few frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UpdatePolicy.NOTICE_DURATION_MS - 1_000));
        // One second before the notice duration ends the banner still shows; the next second
        // removes it.
        assertEquals(4, root.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        assertEquals(3, root.getChildCount());
    }

    @Test
    public void aRefusedUpdateShowsNothing() throws Exception {
        int before = requests.get();
        ViewGroup root = start(new MainActivity[1], offer(10, "http://updates.example/downloads/android/meldeno.apk"));
        // Exactly one answered request shows the check ran, so the missing banner comes from
        // refusing the http URL.
        assertEquals(before + 1, requests.get());
        assertEquals(3, root.getChildCount());
    }
}
