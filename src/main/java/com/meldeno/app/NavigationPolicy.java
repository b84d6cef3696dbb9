package com.meldeno.app;

import java.net.URI;
import java.net.URISyntaxException;

final class NavigationPolicy {
    private NavigationPolicy() {
    }

    /**
     * True only for https URLs on streaming.example or www.streaming.example, on the default port
     * and with no user info. Null and unparseable URLs give false.
     */
    static boolean isInternal(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme())
                    && ("streaming.example".equals(uri.getHost()) || "www.streaming.example".equals(uri.getHost()))
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }
}
