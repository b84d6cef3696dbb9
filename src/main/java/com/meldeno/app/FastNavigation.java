/*
 * Speeds up in-app navigation for a WebView that shows the site. install loads a script from
 * assets and registers it to run at document start on the two site origins, with pageVisible
 * injecting it per page when that feature is missing, and turns on a one-page back-forward cache
 * when memory allows. Once a page is ready, a delayed task prefetches the URL that PrefetchPolicy
 * names next, subject to memory, network, power and a per-URL throttle. resume and pause gate this
 * work, and pause cancels any pending or running prefetch.
 */
package com.meldeno.app;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.webkit.BackForwardCacheSettings;
import androidx.webkit.OutcomeReceiverCompat;
import androidx.webkit.PrefetchException;
import androidx.webkit.Profile;
import androidx.webkit.SpeculativeLoadingConfig;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

final class FastNavigation {
    private final WebView webView;
    private final Context context;
    /**
     * Main-looper handler; both the delayed warmup and the prefetch outcome callbacks run through
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Start time of the last prefetch per URL, in elapsedRealtime milliseconds, used for the
     * 60-second throttle.
     */
    private final Map<String, Long> lastPrefetch = new HashMap<>();
    private String script;
    private boolean active;
    private boolean documentStartInstalled;
    private Runnable pendingWarmup;
    /**
     * Signal for the one prefetch allowed at a time; null when none is running.
     */
    private CancellationSignal inFlight;

    FastNavigation(WebView webView) {
        this.webView = webView;
        context = webView.getContext();
    }

    void install() {
        try {
            script = readScript();
            // Returning here also skips the back-forward cache setup below, while the loaded
            // script stays available for the per-page fallback in pageVisible.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
            WebViewCompat.addDocumentStartJavaScript(webView, script, new HashSet<>(Arrays.asList(
                "https://streaming.example", "https://www.streaming.example"
            )));
            documentStartInstalled = true;
        } catch (IOException ignored) { return; }

        if (hasMemoryBudget() && WebViewFeature.isFeatureSupported(WebViewFeature.BACK_FORWARD_CACHE_SETTINGS)) {
            WebSettingsCompat.setBackForwardCacheSettings(webView.getSettings(),
                new BackForwardCacheSettings.Builder().setMaxPagesInCache(1).setTimeoutSeconds(60).build());
        }
    }

    void resume() { active = true; }

    void pageVisible(String url) {
        // Injects only when document-start registration did not happen, and only if the reported
        // URL is still the one on screen, so a stale callback does not run the script on another
        // page.
        if (!documentStartInstalled && script != null && NavigationPolicy.isInternal(url) && url.equals(webView.getUrl())) {
            webView.evaluateJavascript(script, null);
        }
    }

    void navigationStarted() {
        if (pendingWarmup != null) handler.removeCallbacks(pendingWarmup);
        pendingWarmup = null;
    }

    void pageReady(String url) {
        pageVisible(url);
        navigationStarted();
        String next = PrefetchPolicy.nextUrl(url);
        if (next == null || !active) return;
        // Checks again when it runs, because during the 1.2 seconds the user may have paused or
        // navigated away, e.g. a warmup scheduled for page A does nothing if the WebView now shows
        // page B.
        pendingWarmup = () -> {
            pendingWarmup = null;
            if (active && url.equals(webView.getUrl())) prefetch(next);
        };
        handler.postDelayed(pendingWarmup, 1_200);
    }

    private void prefetch(String url) {
        if (inFlight != null || !hasMemoryBudget() || !canUseNetwork()) return;
        Long last = lastPrefetch.get(url);
        long now = SystemClock.elapsedRealtime();
        // e.g. a URL prefetched at 10,000 ms is skipped until elapsedRealtime reaches 70,000 ms.
        if (last != null && now - last < 60_000) return;
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.PROFILE_URL_PREFETCH) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.SPECULATIVE_LOADING_CONFIG)) return;

        Profile profile = WebViewCompat.getProfile(webView);
        profile.setSpeculativeLoadingConfig(new SpeculativeLoadingConfig.Builder()
            .setMaxPrefetches(2).setPrefetchTtlSeconds(60).build());
        CancellationSignal request = new CancellationSignal();
        inFlight = request;
        // Recorded before the request, so failed prefetches are throttled too.
        lastPrefetch.put(url, now);
        profile.prefetchUrlAsync(url, request, handler::post, new OutcomeReceiverCompat<Void, PrefetchException>() {
            @Override public void onResult(Void ignored) { finished(); }
            @Override public void onError(PrefetchException error) { finished(); }
            // Clears only its own request, so a late result from a cancelled prefetch cannot clear
            // a newer in-flight signal.
            private void finished() { if (inFlight == request) inFlight = null; }
        });
    }

    void pause() {
        active = false;
        navigationStarted();
        if (inFlight != null) { inFlight.cancel(); inFlight = null; }
    }

    private boolean hasMemoryBudget() {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        if (manager == null || manager.isLowRamDevice()) return false;
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(memory);
        return !memory.lowMemory;
    }

    private boolean canUseNetwork() {
        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        PowerManager power = context.getSystemService(PowerManager.class);
        return network != null && network.getActiveNetwork() != null &&
            !network.isActiveNetworkMetered() && power != null && !power.isPowerSaveMode();
    }

    private String readScript() throws IOException {
        try (InputStream input = context.getAssets().open("fast-navigation.js");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            // Decodes the asset as UTF-8 only after all bytes are buffered, so multibyte
            // characters split across 4096-byte reads stay intact.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
