package com.meldeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private SlidingBottomBar bar;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ViewGroup root = activity.findViewById(android.R.id.content);
        root = (ViewGroup) root.getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        bar = (SlidingBottomBar) root.getChildAt(root.getChildCount() - 1);
        web = shadowOf(webView);
    }

    private Button tab(int index) {
        return (Button) bar.getChildAt(index);
    }

    @Test
    public void startsOnTheHomePageWithTheFirstTabSelected() {
        assertEquals("https://streaming.example/", web.getLastLoadedUrl());
        assertTrue(tab(0).isSelected());
        String[] labels = {"Ana səhifə", "Arxiv", "Menyu", "Premium", "Profil"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], tab(i).getText().toString());
        }
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
