/*
 * Builds the app's only screen and wires the site's navigation to it. A FrameLayout holds the
 * WebView, whose bottom margin leaves room for the bar, then a connection screen over the same
 * area, then the bottom bar pinned below. The WebViewClient keeps internal https pages in the
 * WebView and sends every other link to another app. At each page start it clears the error flag
 * and reselects the tab for the URL; at each finish it hides the connection screen unless the main
 * frame failed, and it sets the bar's signed-in state. FastNavigation, UpdateNotifier and
 * VideoDownloads are created in onCreate, so the lifecycle callbacks can rely on them.
 */
package com.meldeno.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

/**
 * The start: the site in a WebView above the bottom bar, with the connection screen, fast
 * navigation, the update notice and video downloads joined to it.
 */
public final class MainActivity extends ComponentActivity {
    /**
     * The MENU tab's pages, parallel to MENU_LABELS; the menu lists Downloads after them.
     */
    private static final String[] MENU_PATHS = {"/schedule", "/watch-together", "/shop", "/settings", "/information"};
    /**
     * Entry i labels MENU_PATHS[i]. showMenu walks MENU_PATHS and reads this array at the same
     * index, so a shorter array here throws there, and a reordered one mislabels the entries.
     */
    private static final int[] MENU_LABELS = {
            R.string.nav_schedule,
            R.string.nav_together_description,
            R.string.nav_shop,
            R.string.nav_settings,
            R.string.nav_information
    };
    private WebView webView;
    private SlidingBottomBar bar;
    private View connection;
    private FastNavigation fastNavigation;
    private UpdateNotifier updates;
    private VideoDownloads downloads;
    /**
     * Set when the main frame fails, so the page finished after the error keeps the connection
     * screen up.
     */
    private boolean failed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts the bar's height from dp to pixels. For example, a 56 dp height at density 2.75
        // gives 154.0, which rounds to 154 px. The WebView's margin and the bar's own height both
        // use this value, so they always match.
        int barHeight = Math.round(SlidingBottomBar.HEIGHT_DP * getResources().getDisplayMetrics().density);
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        FrameLayout.LayoutParams page = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Keeps the page from drawing under the bar. The connection screen copies these params, so
        // it covers exactly the page area and the tabs stay usable while it is shown.
        page.bottomMargin = barHeight;
        root.addView(webView, page);
        connection = connectionScreen();
        root.addView(connection, new FrameLayout.LayoutParams(page));
        // The order in which views are added matters: the tests find the WebView at child 0, the
        // connection screen at child 1 and the bar as the last child.
        bar = new SlidingBottomBar(this, this::openTab);
        root.addView(bar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, barHeight, Gravity.BOTTOM));
        setContentView(root);

        // The three helpers are created before the client is set. The client's callbacks and the
        // lifecycle methods call them without null checks.
        fastNavigation = new FastNavigation(webView);
        fastNavigation.install();
        downloads = new VideoDownloads(this);
        downloads.install(webView);
        updates = new UpdateNotifier(this, root);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning false lets the WebView load the page itself.
                if (NavigationPolicy.isInternal(url)) return false;
                try {
                    // Any URL that is not internal goes to another app, including plain http links
                    // to the site and mailto links. The method returns true even when no app
                    // exists, so the WebView never loads such a URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException error) {
                    Toast.makeText(MainActivity.this, R.string.external_unavailable, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new navigation starts with no error, so a retry that succeeds can hide the
                // connection screen when it finishes.
                failed = false;
                fastNavigation.navigationStarted();
                // The tests show that tabFor returns -1 for pages that belong to no tab, such as
                // /news; with -1 no tab is left selected.
                bar.select(BottomNavRoutes.tabFor(url), true);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                fastNavigation.pageVisible(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also fires after a failed main-frame load. The flag set in
                // onReceivedError keeps the screen up in that case instead of hiding it.
                if (!failed) connection.setVisibility(View.GONE);
                fastNavigation.pageReady(url);
                // Any cookie for the site counts as signed in. The tests show that this switches
                // the profile tab's label from login to profile.
                bar.setSignedIn(CookieManager.getInstance().getCookie("https://streaming.example") != null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors in images, scripts and other subresources are ignored; only a failed page
                // shows the connection screen.
                if (!request.isForMainFrame()) return;
                failed = true;
                connection.setVisibility(View.VISIBLE);
            }
        });
        // Tab 0 is selected before the first load, so the bar is correct even before any page has
        // started.
        bar.select(0, false);
        webView.loadUrl(BottomNavRoutes.urlFor(0));
    }

    private View connectionScreen() {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        // The padding is in raw pixels, not dp.
        screen.setPadding(48, 0, 48, 0);
        screen.setBackgroundColor(getColor(R.color.background));
        // The screen stays hidden until a main-frame error shows it.
        screen.setVisibility(View.GONE);
        TextView title = new TextView(this);
        title.setText(R.string.connection_title);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        screen.addView(title);
        TextView message = new TextView(this);
        message.setText(R.string.connection_message);
        message.setPadding(0, 16, 0, 32);
        message.setGravity(Gravity.CENTER);
        screen.addView(message);
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        // The retry button hides the screen at once and reloads the page. If the reload fails
        // again, onReceivedError shows the screen again.
        retry.setOnClickListener(ignored -> {
            connection.setVisibility(View.GONE);
            webView.reload();
        });
        screen.addView(retry);
        return screen;
    }

    /**
     * This is the bar's callback. MENU opens a dialog instead of a page. Any other tab loads its
     * root page unless the WebView already shows that root, so tapping the current tab on a
     * subpage returns to the root, and tapping it on the root does nothing.
     */
    private void openTab(int index) {
        if (index == BottomNavRoutes.MENU) {
            showMenu();
        } else if (!BottomNavRoutes.isTabRoot(webView.getUrl(), index)) {
            webView.loadUrl(BottomNavRoutes.urlFor(index));
        }
    }

    private void showMenu() {
        // The array has one slot more than MENU_PATHS; the last index, MENU_PATHS.length, holds
        // the downloads entry.
        String[] items = new String[MENU_PATHS.length + 1];
        for (int i = 0; i < MENU_PATHS.length; i++) items[i] = getString(MENU_LABELS[i]);
        items[MENU_PATHS.length] = "Yükləmələr";
        new AlertDialog.Builder(this).setItems(items, (dialog, which) -> {
            if (which == MENU_PATHS.length) downloads.showLibrary();
            else webView.loadUrl("https://streaming.example" + MENU_PATHS[which]);
        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fastNavigation.resume();
        updates.resume();
    }

    @Override
    protected void onPause() {
        // The helpers are paused before super.onPause, the reverse of onResume, where they are
        // resumed after super.onResume.
        fastNavigation.pause();
        updates.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updates.destroy();
        downloads.destroy();
        super.onDestroy();
    }
}
