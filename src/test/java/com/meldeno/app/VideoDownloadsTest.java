/*
 * Drives the main activity's page-to-app download bridge with fake reply proxies and a shadow
 * DownloadManager. Setup mocks WebViewFeature and WebViewCompat statically so the activity
 * registers its listener with the mock, captures that listener, and send then hands it messages as
 * if posted from a page. Replies gather in one ordered list, saves are read back from the
 * activity's shared preferences, and each record's id finds its DownloadManager request.
 */
package com.meldeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The WebView's bridge is stood in for: the test captures the listener that VideoDownloads gives
 * WebViewCompat and sends it the site's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadsTest {
    /**
     * The allowed origin: its main-frame messages get replies, and its cookies go with offline
     * downloads.
     */
    private static final String SITE = "https://streaming.example";
    /**
     * Every 1 in it is the id, file name or title, so SAVE.replace("1", "2") gives a second,
     * distinct save.
     */
    private static final String SAVE =
            "{\"id\":1,\"action\":\"save\",\"url\":\"https://streaming.example/v/ep1.mp4\",\"mode\":\"offline\",\"name\":\"Bölüm 1\"}";
    /**
     * Collects replies from all send calls in posting order, so indexes count messages from the
     * start of the test.
     */
    private final List<String> replies = new ArrayList<>();
    private MockedStatic<WebViewFeature> features;
    private MockedStatic<WebViewCompat> compat;
    private MainActivity activity;
    private WebView webView;
    private WebViewCompat.WebMessageListener bridge;
    private ShadowDownloadManager downloads;

    @Before
    public void start() {
        // Static mocks are bound to the current thread and must be closed in stop, or the next
        // test cannot mock the same classes again.
        features = mockStatic(WebViewFeature.class);
        compat = mockStatic(WebViewCompat.class);
        // Reporting the listener feature as supported makes the activity register the bridge,
        // which the verify below relies on.
        features.when(() -> WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)).thenReturn(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) MainActivityTest.root(activity).getChildAt(0);
        ArgumentCaptor<WebViewCompat.WebMessageListener> listener = ArgumentCaptor.forClass(WebViewCompat.WebMessageListener.class);
        // Checks the registration under this name and the two allowed origins, and captures the
        // listener for send.
        compat.verify(() -> WebViewCompat.addWebMessageListener(eq(webView), eq("KaiyoNativeDownloads"),
                eq(Set.of(SITE, "https://www.streaming.example")), listener.capture()));
        bridge = listener.getValue();
        downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    }

    @After
    public void stop() {
        features.close();
        compat.close();
    }

    private void send(String data, String origin, boolean mainFrame) {
        // A fresh proxy per message; its postMessage calls are appended to the shared replies
        // list.
        JavaScriptReplyProxy reply = mock(JavaScriptReplyProxy.class);
        doAnswer(call -> replies.add(call.getArgument(0))).when(reply).postMessage(anyString());
        bridge.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(origin), mainFrame, reply);
    }

    private JSONArray records() throws Exception {
        // The default [] makes an activity with no saves read as an empty list.
        return new JSONArray(activity.getSharedPreferences("video-downloads", MainActivity.MODE_PRIVATE).getString("items", "[]"));
    }

    private DownloadManager.Request request(int record) throws Exception {
        // A record's stored id is the DownloadManager id of its request.
        return downloads.getRequest(records().getJSONObject(record).getLong("id"));
    }

    @Test
    public void anOfflineSaveIsDownloadedWithTheSiteCookieAndRecorded() throws Exception {
        CookieManager.getInstance().setCookie(SITE, "session=1");
        send(SAVE, SITE, true);
        assertEquals("{\"id\":1,\"ok\":true}", replies.get(0));
        assertEquals(1, records().length());
        assertEquals("Bölüm 1", records().getJSONObject(0).getString("name"));
        assertEquals("offline", records().getJSONObject(0).getString("mode"));
        ShadowDownloadManager.ShadowRequest request = shadowOf(request(0));
        assertEquals("Bölüm 1", request.getTitle().toString());
        assertEquals("video/mp4", request.getMimeType().toString());
        // The cookie set for the site becomes a Cookie header on the download.
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=1")));
        // Offline saves land under the Movies directory.
        assertTrue(request.getDestination().getPath().contains("/" + Environment.DIRECTORY_MOVIES + "/"));
    }

    @Test
    public void aFileSaveGoesToThePublicDownloadsFolder() throws Exception {
        // The file may sit on another host than the page; the capitalised WEBM extension still
        // maps to video/webm.
        send("{\"id\":2,\"action\":\"save\",\"url\":\"https://cdn.example/ep2.WEBM\",\"mode\":\"file\",\"name\":\"Bölüm 2\"}", SITE, true);
        assertEquals("{\"id\":2,\"ok\":true}", replies.get(0));
        ShadowDownloadManager.ShadowRequest request = shadowOf(request(0));
        assertEquals("video/webm", request.getMimeType().toString());
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        // The name is the title, a dash and 8 hex digits, then the lowercased extension, in a
        // VideoApp folder under public Downloads.
        assertTrue(request.getDestination().getPath().matches(folder + "/VideoApp/Bölüm 2-[0-9a-f]{8}\\.webm"));
        assertTrue(request.getRequestHeaders().isEmpty());
    }

    @Test
    public void badSavesGetAnErrorAndOtherFramesAndOriginsNoReply() throws Exception {
        // An http URL and the mode stream are each refused with an error reply that carries the
        // message id.
        send("{\"id\":3,\"action\":\"save\",\"url\":\"http://streaming.example/v.mp4\",\"mode\":\"offline\"}", SITE, true);
        send("{\"id\":4,\"action\":\"save\",\"url\":\"https://streaming.example/v.mp4\",\"mode\":\"stream\"}", SITE, true);
        assertEquals(2, replies.size());
        assertTrue(replies.get(0).startsWith("{\"id\":3,\"error\":"));
        assertTrue(replies.get(1).startsWith("{\"id\":4,\"error\":"));
        // A subframe message and one from another origin get no reply, and nothing is queued at
        // all.
        send(SAVE, SITE, false);
        send(SAVE, "https://elsewhere.example", true);
        assertEquals(2, replies.size());
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void onAndroid9AFileSaveWaitsForTheStoragePermission() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static, so it is set by reflection and restored in finally to keep later
        // tests on the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            send("{\"id\":5,\"action\":\"save\",\"url\":\"https://streaming.example/v/ep5.mp4\",\"mode\":\"file\"}", SITE, true);
            // On API 28 a file save asks for WRITE_EXTERNAL_STORAGE and replies pendingPermission
            // instead of queueing.
            assertEquals("{\"id\":5,\"pendingPermission\":true}", replies.get(0));
            assertEquals(0, downloads.getRequestCount());
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
            // Passing the grant to the activity's callback with the recorded request code releases
            // the held download.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals(1, downloads.getRequestCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void theLibraryShowsProgressPlaysFinishedDownloadsAndDeletes() throws Exception {
        send(SAVE, SITE, true);
        send(SAVE.replace("1", "2"), SITE, true);
        // 30 of 120 bytes makes the running entry show 25%.
        shadowOf(request(0)).setTotalSize(120);
        shadowOf(request(0)).setBytesSoFar(30);
        shadowOf(request(0)).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        long first = records().getJSONObject(0).getLong("id");
        long second = records().getJSONObject(1).getLong("id");
        // open is the third message, so its ok reply is at index 2; it also shows the library
        // dialog.
        send("{\"id\":6,\"action\":\"open\"}", SITE, true);
        assertEquals("{\"id\":6,\"ok\":true}", replies.get(2));

        AlertDialog library = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup list = (ViewGroup) ((ViewGroup) shadowOf(library).getView()).getChildAt(0);
        // Newest first: the second save's title is at 0 and its status at 1, while the first
        // save's title, status and button row sit at 3, 4 and 5.
        assertEquals("Bölüm 2", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Offline · Hazırdır", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Bölüm 1", ((TextView) list.getChildAt(3)).getText().toString());
        assertEquals("Offline · Yüklənir · 25%", ((TextView) list.getChildAt(4)).getText().toString());
        Button watchFirst = (Button) ((ViewGroup) list.getChildAt(5)).getChildAt(0);
        // Watching stays disabled until the download succeeds; idling one second lets the dialog
        // pick up the new status.
        assertFalse(watchFirst.isEnabled());
        shadowOf(request(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(watchFirst.isEnabled());

        watchFirst.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflinePlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets a content URI built from the DownloadManager id, plus the title.
        assertEquals("content://downloads/all_downloads/" + first, player.getStringExtra("video"));
        assertEquals("Bölüm 1", player.getStringExtra("name"));

        ((ViewGroup) list.getChildAt(5)).getChildAt(1).performClick();
        // Delete asks for confirmation; its positive button removes both the record and the
        // DownloadManager request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, records().length());
        assertEquals(second, records().getJSONObject(0).getLong("id"));
        assertEquals(1, downloads.getRequestCount());
        // The library is rebuilt and shown again holding only the second save, so request(0) now
        // refers to that save.
        AlertDialog rebuilt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rebuilt.isShowing());
        TextView status = (TextView) ((ViewGroup) ((ViewGroup) shadowOf(rebuilt).getView()).getChildAt(0)).getChildAt(1);
        shadowOf(request(0)).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A failed download shows the retry message in the status line, again picked up within a
        // second.
        assertEquals("Offline · Yükləmə alınmadı. Playerdən yenidən başlat.", status.getText().toString());
    }
}
