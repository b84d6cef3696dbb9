/*
 * Plain JUnit tests, run without Robolectric, for the static rules the app's features use: which
 * URLs stay in the WebView, how pages map to tabs and back, which page is prefetched next, which
 * update file is accepted and which URLs count as videos. Each test pairs the accepted inputs with
 * the edge cases that must be refused, including null.
 */
package com.meldeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the app's features rest on, one test a rule set.
 */
public class RulesTest {
    @Test
    public void onlyTheSiteOverHttpsIsInternal() {
        assertTrue(NavigationPolicy.isInternal("https://streaming.example"));
        assertTrue(NavigationPolicy.isInternal("https://www.streaming.example/anime?page=2#top"));
        assertTrue(NavigationPolicy.isInternal("https://streaming.example:443/"));
        assertFalse(NavigationPolicy.isInternal(null));
        assertFalse(NavigationPolicy.isInternal("http://streaming.example/"));
        assertFalse(NavigationPolicy.isInternal("https://streaming.example:8443/"));
        assertFalse(NavigationPolicy.isInternal("https://user@streaming.example/"));
        // The host must match exactly, so a longer host that contains the site's name and a
        // subdomain of the site are both refused.
        assertFalse(NavigationPolicy.isInternal("https://streaming.example.evil.example/"));
        assertFalse(NavigationPolicy.isInternal("https://cdn.streaming.example/"));
        // The space makes java.net.URI throw, and the caught exception gives false.
        assertFalse(NavigationPolicy.isInternal("https://streaming.example/a b"));
        assertFalse(NavigationPolicy.isInternal("mailto:help@streaming.example"));
    }

    @Test
    public void tabForMapsEachPageToItsTab() {
        assertEquals(0, BottomNavRoutes.tabFor("https://streaming.example"));
        // Legacy .html pages map to the same tab as their paths. /animes matches no tab, so
        // matching goes by whole path segment or exact name, not by string prefix.
        assertEquals(0, BottomNavRoutes.tabFor("https://streaming.example/index.html"));
        assertEquals(1, BottomNavRoutes.tabFor("https://streaming.example/anime/"));
        assertEquals(1, BottomNavRoutes.tabFor("https://streaming.example/anime/one-piece"));
        assertEquals(1, BottomNavRoutes.tabFor("https://streaming.example/watch.html"));
        assertEquals(-1, BottomNavRoutes.tabFor("https://streaming.example/animes"));
        // Pages listed in the menu map to the MENU tab, so it shows as selected while one of them
        // is open.
        assertEquals(BottomNavRoutes.MENU, BottomNavRoutes.tabFor("https://streaming.example/watch-together"));
        assertEquals(BottomNavRoutes.MENU, BottomNavRoutes.tabFor("https://streaming.example/shop.html"));
        assertEquals(3, BottomNavRoutes.tabFor("https://www.streaming.example/premium.html"));
        assertEquals(BottomNavRoutes.PROFILE, BottomNavRoutes.tabFor("https://streaming.example/profile/42"));
        assertEquals(BottomNavRoutes.PROFILE, BottomNavRoutes.tabFor("https://streaming.example/login?next=/"));
        assertEquals(-1, BottomNavRoutes.tabFor("https://streaming.example/news"));
        // The same path on another host maps to no tab.
        assertEquals(-1, BottomNavRoutes.tabFor("https://elsewhere.example/premium"));
        assertEquals(-1, BottomNavRoutes.tabFor(null));
    }

    @Test
    public void urlForOpensPageTabsOnly() {
        assertEquals("https://streaming.example/", BottomNavRoutes.urlFor(0));
        assertEquals("https://streaming.example/profile", BottomNavRoutes.urlFor(BottomNavRoutes.PROFILE));
        // -1, MENU, which has no page of its own, and COUNT, one past the last tab, all throw.
        for (int tab : new int[] {-1, BottomNavRoutes.MENU, BottomNavRoutes.COUNT}) {
            assertThrows(IllegalArgumentException.class, () -> BottomNavRoutes.urlFor(tab));
        }
    }

    @Test
    public void isTabRootTakesTheRootAndItsLegacyPageOnly() {
        // Only the exact root path, or its legacy .html page, counts as a tab's root. A query or
        // fragment, a subpage, another tab's root, MENU and COUNT are all refused.
        assertTrue(BottomNavRoutes.isTabRoot("https://streaming.example", 0));
        assertTrue(BottomNavRoutes.isTabRoot("https://streaming.example/anime/", 1));
        assertTrue(BottomNavRoutes.isTabRoot("https://streaming.example/animes.html", 1));
        assertTrue(BottomNavRoutes.isTabRoot("https://streaming.example/profile.html", BottomNavRoutes.PROFILE));
        assertFalse(BottomNavRoutes.isTabRoot("https://streaming.example/anime/one-piece", 1));
        assertFalse(BottomNavRoutes.isTabRoot("https://streaming.example/?ref=home", 0));
        assertFalse(BottomNavRoutes.isTabRoot("https://streaming.example/premium#plans", 3));
        assertFalse(BottomNavRoutes.isTabRoot("https://streaming.example/", 1));
        assertFalse(BottomNavRoutes.isTabRoot("https://streaming.example/schedule", BottomNavRoutes.MENU));
        assertFalse(BottomNavRoutes.isTabRoot("https://streaming.example/", BottomNavRoutes.COUNT));
        assertFalse(BottomNavRoutes.isTabRoot(null, 0));
    }

    @Test
    public void nextUrlFollowsTheSiteOrderOnItsOwnHost() {
        assertEquals("https://streaming.example/anime", PrefetchPolicy.nextUrl("https://streaming.example/"));
        assertEquals("https://www.streaming.example/anime", PrefetchPolicy.nextUrl("https://www.streaming.example/index.html"));
        assertEquals("https://streaming.example/schedule", PrefetchPolicy.nextUrl("https://streaming.example/animes.html#top"));
        assertEquals("https://streaming.example/", PrefetchPolicy.nextUrl("https://streaming.example/schedule"));
        assertEquals("https://streaming.example/", PrefetchPolicy.nextUrl("https://streaming.example/information.html"));
        assertNull(PrefetchPolicy.nextUrl("https://streaming.example/?ref=mail"));
        // Pages outside the cycle, such as the anime root with a trailing slash or /premium, give
        // null, as do other hosts.
        assertNull(PrefetchPolicy.nextUrl("https://streaming.example/anime/"));
        assertNull(PrefetchPolicy.nextUrl("https://streaming.example/premium"));
        assertNull(PrefetchPolicy.nextUrl("https://elsewhere.example/"));
        assertNull(PrefetchPolicy.nextUrl(null));
    }

    @Test
    public void onlyANewerBuildOfTheSamePackageFromTheDownloadsFolderIsAccepted() {
        String apk = "https://updates.example/downloads/android/meldeno-0.5.3.apk";
        // The two numbers are the current and the offered build: 10 over 9 is accepted, while an
        // equal or lower offer is refused. The two package names must be equal.
        assertTrue(UpdatePolicy.accepts(9, 10, "com.meldeno.app.debug", "com.meldeno.app.debug", apk));
        // An explicit port 443 and a query are both allowed.
        assertTrue(UpdatePolicy.accepts(9, 10, "a", "a", "https://updates.example:443/downloads/android/a.apk?x=1"));
        assertFalse(UpdatePolicy.accepts(9, 9, "a", "a", apk));
        assertFalse(UpdatePolicy.accepts(9, 8, "a", "a", apk));
        assertFalse(UpdatePolicy.accepts(9, 10, "a", "b", apk));
        // Each entry breaks one rule: the scheme, the host, user info, the port, the folder, the
        // extension, a dot segment, a fragment, a space, or a null URL.
        String[] refused = {
            "http://updates.example/downloads/android/a.apk",
            "https://downloads.example/downloads/android/a.apk",
            "https://me@updates.example/downloads/android/a.apk",
            "https://updates.example:8443/downloads/android/a.apk",
            "https://updates.example/downloads/a.apk",
            "https://updates.example/downloads/android/a.zip",
            "https://updates.example/downloads/android/../a.apk",
            "https://updates.example/downloads/android/a.apk#top",
            "https://updates.example/downloads/android/a b.apk",
            null
        };
        for (String url : refused) {
            // The URL is the assertion message, so a failure names the case that passed.
            assertFalse(url, UpdatePolicy.accepts(9, 10, "a", "a", url));
        }
    }

    @Test
    public void onlyHttpsMp4AndWebmFilesAreVideoUrls() {
        // The extension is matched without regard to case, and a query after it is allowed.
        assertTrue(VideoDownloads.validVideoUrl("https://cdn.example/v/ep1.mp4"));
        assertTrue(VideoDownloads.validVideoUrl("https://cdn.example/ep1.WebM?token=1"));
        // Refused cases: plain http, an empty host, user info, another extension, a trailing
        // slash, a name that is only the extension, a space, and null.
        String[] refused = {
            "http://cdn.example/ep1.mp4",
            "https:///ep1.mp4",
            "https://me@cdn.example/ep1.mp4",
            "https://cdn.example/ep1.mkv",
            "https://cdn.example/ep1.mp4/",
            "https://cdn.example/mp4",
            "https://cdn.example/ep 1.mp4",
            null
        };
        for (String url : refused) {
            assertFalse(url, VideoDownloads.validVideoUrl(url));
        }
    }
}
