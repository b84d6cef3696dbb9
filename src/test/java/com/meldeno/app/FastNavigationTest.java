/*
 * Tests FastNavigation through a running MainActivity under Robolectric. With the WebView's
 * optional features missing, the test expects the fast-navigation.js asset to be evaluated after
 * an internal page finishes and not after an external one. With every feature mocked as supported,
 * it expects three things: a document-start script limited to the two site origins, a back-forward
 * cache of one page for 60 seconds, and a prefetch of the next page 1.2 seconds after a load. That
 * prefetch happens at most once a minute and not while the activity is paused.
 */
package com.meldeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.BackForwardCacheSettings;
import androidx.webkit.OutcomeReceiverCompat;
import androidx.webkit.PrefetchException;
import androidx.webkit.Profile;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FastNavigationTest {
    private static final String HOME = "https://streaming.example/";
    private static final String NEXT = "https://streaming.example/anime";

    /**
     * Robolectric's shadow WebView calls the client's page callbacks only after
     * performSuccessfulPageLoadClientCallbacks, so every loadUrl after this helper runs
     * onPageStarted and onPageFinished.
     */
    private static WebView webView(MainActivity activity) {
        WebView webView = (WebView) MainActivityTest.root(activity).getChildAt(0);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        return webView;
    }

    /**
     * Moves the main looper's clock forward by millis, so any task posted with a delay of up to
     * that amount runs.
     */
    private static void load(WebView webView, String url, long millis) {
        webView.loadUrl(url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void withoutDocumentStartScriptsAFinishedInternalPageGetsTheScript() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        ShadowWebView web = shadowOf(webView);
        // An external page must not get the script, so nothing has been evaluated yet.
        load(webView, "https://elsewhere.example/", 0);
        assertNull(web.getLastEvaluatedJavascript());
        load(webView, HOME, 0);
        // The script that was evaluated must equal the asset's full text.
        try (InputStream asset = activity.getAssets().open("fast-navigation.js")) {
            String script = new String(asset.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(script, web.getLastEvaluatedJavascript());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withTheWebViewFeaturesPagesArePrefetchedOnceAMinute() {
        Profile profile = mock(Profile.class);
        try (MockedStatic<WebViewFeature> features = mockStatic(WebViewFeature.class);
             MockedStatic<WebViewCompat> compat = mockStatic(WebViewCompat.class);
             MockedStatic<WebSettingsCompat> settings = mockStatic(WebSettingsCompat.class)) {
            // The static mocks are active only inside this try block, so the activity is built
            // within it and FastNavigation sees every feature as supported and gets the mock
            // profile.
            features.when(() -> WebViewFeature.isFeatureSupported(anyString())).thenReturn(true);
            compat.when(() -> WebViewCompat.getProfile(any())).thenReturn(profile);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ConnectivityManager network = controller.get().getSystemService(ConnectivityManager.class);
            // Prefetching waits for an unmetered network: Robolectric's default one is mobile.
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WebView webView = webView(controller.get());

            compat.verify(() -> WebViewCompat.addDocumentStartJavaScript(eq(webView), anyString(),
                    eq(Set.of("https://streaming.example", "https://www.streaming.example"))));
            ArgumentCaptor<BackForwardCacheSettings> cache = ArgumentCaptor.forClass(BackForwardCacheSettings.class);
            settings.verify(() -> WebSettingsCompat.setBackForwardCacheSettings(any(), cache.capture()));
            assertEquals(1, cache.getValue().getMaxPagesInCache());
            assertEquals(60, cache.getValue().getTimeoutSeconds());

            // Loading HOME and waiting 1,199 ms gives no prefetch; one more millisecond does. So
            // the prefetch fires exactly 1,200 ms after the load, for NEXT, the page that follows
            // HOME in the site's order.
            load(webView, HOME, 1_199);
            verify(profile, never()).prefetchUrlAsync(anyString(), any(), any(), any(OutcomeReceiverCompat.class));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            ArgumentCaptor<OutcomeReceiverCompat<Void, PrefetchException>> outcome = ArgumentCaptor.forClass(OutcomeReceiverCompat.class);
            verify(profile).prefetchUrlAsync(eq(NEXT), any(), any(), outcome.capture());
            // Completes the first prefetch successfully, so the following steps test the timing
            // rules and not a pending request.
            outcome.getValue().onResult(null);

            // A second HOME load comes about 2.4 s after the first one, within the minute, and is
            // expected to prefetch nothing. The HOME load made while the activity is paused must
            // prefetch nothing either, even though the clock then moves past the minute.
            load(webView, HOME, 1_200);
            controller.pause();
            load(webView, HOME, 60_000);
            controller.resume();
            // /news starts before HOME's 1.2 s delay ends. The count below stays at one, so the
            // pending HOME prefetch must not fire once /news has started.
            webView.loadUrl(HOME);
            webView.loadUrl("https://streaming.example/news");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200));
            verify(profile, times(1)).prefetchUrlAsync(anyString(), any(), any(), any(OutcomeReceiverCompat.class));

            // More than a minute has now passed since the first prefetch, so a HOME load that is
            // left alone for 1.2 s prefetches NEXT a second time.
            load(webView, HOME, 1_200);
            verify(profile, times(2)).prefetchUrlAsync(eq(NEXT), any(), any(), any(OutcomeReceiverCompat.class));
        }
    }
}
