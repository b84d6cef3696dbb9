/*
 * Maps between the five bottom-navigation tabs and site URLs: urlFor builds a tab's page URL,
 * tabFor works out which tab an internal URL belongs to, and isTabRoot tells whether a URL is
 * exactly a tab's landing page. Tab index MENU has no page of its own, so urlFor and isTabRoot
 * reject it.
 */
package com.meldeno.app;

import java.net.URI;
import java.net.URISyntaxException;

final class BottomNavRoutes {
    static final int COUNT = 5;
    static final int MENU = 2;
    static final int PROFILE = 4;
    /**
     * Indexed by tab; the null at MENU is never read because every lookup rejects that index
     * first.
     */
    private static final String[] PATHS = {"/", "/anime", null, "/premium", "/profile"};

    static String urlFor(int tab) {
        if (tab < 0 || tab >= COUNT || tab == MENU) throw new IllegalArgumentException("Not a page tab");
        return "https://streaming.example" + PATHS[tab];
    }

    static int tabFor(String url) {
        if (!NavigationPolicy.isInternal(url)) return -1;
        try {
            // Trailing slashes are stripped, so the site root "/" becomes the empty string and
            // "/anime/" matches "/anime".
            String path = new URI(url).getPath().replaceAll("/+$", "");
            if (path.isEmpty() || path.equals("/index.html")) return 0;
            if (path.equals("/anime") || path.startsWith("/anime/") ||
                path.equals("/anime.html") || path.equals("/animes.html") ||
                path.equals("/watch.html")) {
                return 1;
            }
            if (path.equals("/schedule") || path.equals("/schedule.html") ||
                path.equals("/watch-together") || path.equals("/watch-together.html")) {
                return MENU;
            }
            if (path.startsWith("/profile/")) return PROFILE;

            // Drops ".html" so legacy and clean paths share one case, e.g. "/shop.html" becomes
            // "/shop" and yields MENU.
            String page = path.endsWith(".html") ? path.substring(0, path.length() - 5) : path;
            return switch (page) {
                case "/premium" -> 3;
                case "/shop", "/settings", "/information", "/admin" -> MENU;
                case "/profile", "/login", "/register", "/forgot-password",
                     "/reset-password", "/verify-code", "/notifications", "/list" -> PROFILE;
                default -> -1;
            };
        } catch (URISyntaxException ignored) {
            return -1;
        }
    }

    static boolean isTabRoot(String url, int tab) {
        if (!NavigationPolicy.isInternal(url) || tab < 0 || tab >= COUNT || tab == MENU) return false;
        try {
            URI uri = new URI(url);
            // A query or fragment means a specific view rather than the landing page.
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) return false;
            String path = uri.getPath().replaceAll("/+$", "");
            if (path.isEmpty()) path = "/";
            String legacy = switch (tab) {
                case 0 -> "/index.html";
                case 1 -> "/animes.html";
                case 3 -> "/premium.html";
                default -> "/profile.html";
            };
            return path.equals(PATHS[tab]) || path.equals(legacy);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }
}
