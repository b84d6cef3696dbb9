/*
 * Tests MainActivity's visible behaviour: the start page and tab labels, when a tab tap loads a
 * page, tab selection following each page start, the menu dialog, the split between in-app and
 * external links, the connection screen with retry, and the profile label that follows the site
 * cookie. start() builds a visible activity and finds the views by position: the WebView first,
 * the connection screen second, the bar last. Changing the order in which MainActivity adds them
 * breaks these lookups. Text is compared with the app's strings in the default locale.
 */
package com.meldeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://streaming.example/";
    private MainActivity activity;
    private ViewGroup root;
    private WebView webView;
    private ShadowWebView web;
    private SlidingBottomBar bar;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        root = root(activity);
        webView = (WebView) root.getChildAt(0);
        bar = (SlidingBottomBar) root.getChildAt(root.getChildCount() - 1);
        web = shadowOf(webView);
    }

    /**
     * The FrameLayout that an activity sets as its content; MainActivity's holds WebView,
     * connection screen and bar.
     */
    static ViewGroup root(Activity activity) {
        // Also used by the other test classes. The content view holds the one root that
        // setContentView added.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Button tab(int index) {
        return (Button) bar.getChildAt(index);
    }

    private void load(String url) {
        webView.loadUrl(url);
        // Runs the tasks queued on the main looper, so the client's page callbacks have run before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * isForMainFrame returns true, so onReceivedError treats the error as a failed page; getUrl
     * feeds shouldOverrideUrlLoading.
     */
    static WebResourceRequest request(String url) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        when(request.isForMainFrame()).thenReturn(true);
        return request;
    }

    @Test
    public void startsOnTheHomePageWithTheFirstTabSelected() {
        assertEquals(HOME, web.getLastLoadedUrl());
        assertTrue(tab(0).isSelected());
        String[] labels = {"Ana səhifə", "Arxiv", "Menyu", "Premium", "Profil"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], tab(i).getText().toString());
        }
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void aTabOpensItsPageUnlessItsRootIsShown() {
        // The anime root is already shown, so tapping tab 1 loads nothing and the last loaded URL
        // stays the same; tab 3 is not at its root and loads /premium.
        webView.loadUrl("https://streaming.example/anime/");
        tab(1).performClick();
        assertEquals("https://streaming.example/anime/", web.getLastLoadedUrl());
        tab(3).performClick();
        assertEquals("https://streaming.example/premium", web.getLastLoadedUrl());
    }

    @Test
    public void theSelectionFollowsThePageThatStarts() {
        // Without this, loads would not reach onPageStarted, and the selection would never change.
        web.performSuccessfulPageLoadClientCallbacks();
        load("https://streaming.example/login");
        assertTrue(tab(BottomNavRoutes.PROFILE).isSelected());
        assertFalse(tab(0).isSelected());
        // /news belongs to no tab, so after it no tab is selected.
        load("https://streaming.example/news");
        for (int i = 0; i < BottomNavRoutes.COUNT; i++) {
            assertFalse(tab(i).isSelected());
        }
    }

    @Test
    public void theMenuTabOpensTheMenuPages() {
        tab(BottomNavRoutes.MENU).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        String[] items = {"Cədvəl", "Birlikdə izlə", "Mağaza", "Tənzimləmələr", "Məlumat", "Yükləmələr"};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getItems()[i].toString());
        }
        // Item 1 is MENU_PATHS[1], so the dialog loads the watch-together page.
        menu.clickOnItem(1);
        assertEquals("https://streaming.example/watch-together", web.getLastLoadedUrl());
        tab(BottomNavRoutes.MENU).performClick();
        // Item 5 is the downloads entry. The test expects the next dialog, the library, to carry
        // the same label as its title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        assertEquals("Yükləmələr", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void externalLinksOpenInAnotherAppAndInternalOnesStay() {
        WebViewClient client = web.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.streaming.example/anime")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/a")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://elsewhere.example/a", opened.getDataString());

        // Makes Robolectric refuse to resolve activities, so startActivity throws
        // ActivityNotFoundException and the toast path runs.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/b")));
        assertEquals("Bu keçidi açacaq tətbiq tapılmadı.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadShowsTheConnectionScreenAndRetryReloads() {
        WebViewClient client = web.getWebViewClient();
        ViewGroup screen = (ViewGroup) root.getChildAt(1);
        assertEquals(View.GONE, screen.getVisibility());
        // A main-frame error followed by that load's finish must leave the screen visible.
        client.onReceivedError(webView, request(HOME), mock(WebResourceError.class));
        client.onPageFinished(webView, HOME);
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals("Bağlantı yoxdur", ((TextView) screen.getChildAt(0)).getText().toString());
        assertEquals("İnternet bağlantısını yoxla və yenidən cəhd et.", ((TextView) screen.getChildAt(1)).getText().toString());
        Button retry = (Button) screen.getChildAt(2);
        assertEquals("Yenidən cəhd et", retry.getText().toString());
        retry.performClick();
        assertEquals(View.GONE, screen.getVisibility());
        assertEquals(1, web.getReloadInvocations());

        // An error followed by a new page start clears the flag, so that page's finish hides the
        // screen.
        client.onReceivedError(webView, request(HOME), mock(WebResourceError.class));
        client.onPageStarted(webView, HOME, null);
        client.onPageFinished(webView, HOME);
        assertEquals(View.GONE, screen.getVisibility());
    }

    @Test
    public void theProfileTabReadsLoginUntilTheSiteHasACookie() {
        web.performSuccessfulPageLoadClientCallbacks();
        load(HOME);
        assertEquals("Giriş", tab(BottomNavRoutes.PROFILE).getText().toString());
        // Any cookie for the site is enough to switch the label.
        CookieManager.getInstance().setCookie(HOME, "session=1");
        load(HOME);
        assertEquals("Profil", tab(BottomNavRoutes.PROFILE).getText().toString());
    }
}
