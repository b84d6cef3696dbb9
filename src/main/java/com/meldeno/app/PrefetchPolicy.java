/*
 * Maps an internal page URL to the next top-level page to prefetch, cycling home to anime to
 * schedule and back to home, with information also leading home. It returns null when
 * NavigationPolicy.isInternal rejects the URL, when a query string is present, when the path is
 * not listed, or when parsing fails.
 */
package com.meldeno.app;

import java.net.URI;
import java.net.URISyntaxException;

final class PrefetchPolicy {
    static String nextUrl(String currentUrl) {
        if (!NavigationPolicy.isInternal(currentUrl)) {
            return null;
        }
        try {
            URI current = new URI(currentUrl);
            if (current.getRawQuery() != null) {
                return null;
            }
            String nextPath;
            switch (current.getPath()) {
                case "/":
                case "/index.html":
                    nextPath = "/anime";
                    break;
                case "/anime":
                case "/animes.html":
                    nextPath = "/schedule";
                    break;
                case "/schedule":
                case "/schedule.html":
                case "/information":
                case "/information.html":
                    nextPath = "/";
                    break;
                default:
                    return null;
            }
            return "https://" + current.getRawAuthority() + nextPath;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }
}
