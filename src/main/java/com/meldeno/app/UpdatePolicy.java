/*
 * Decides whether a fetched manifest offers a usable update. The versionCode must be strictly
 * higher, the package name identical, and the URL an https APK on the one fixed host, using the
 * default port, under the downloads path, without user info, a ".." segment or a fragment.
 */
package com.meldeno.app;

import java.net.URI;

final class UpdatePolicy {
    static final long NOTICE_DURATION_MS = 10_000L;

    static boolean accepts(int installedVersion, int offeredVersion,
                           String installedPackage, String offeredPackage, String offeredUrl) {
        if (offeredVersion <= installedVersion || !installedPackage.equals(offeredPackage)) {
            return false;
        }
        try {
            URI uri = new URI(offeredUrl);
            return "https".equals(uri.getScheme())
                    && "updates.example".equals(uri.getHost())
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getPath().startsWith("/downloads/android/")
                    && uri.getPath().endsWith(".apk")
                    && !uri.getPath().contains("..")
                    && uri.getFragment() == null;
        } catch (Exception ignored) {
            // Parse errors, and the runtime exceptions raised by a null URL or the null path of an
            // opaque URI, end here as a rejection.
            return false;
        }
    }
}
