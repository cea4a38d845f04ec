package com.mivorio.dev137436.app246770;

/**
 * Decides whether queued downloads may start now.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /**
     * Downloads need a network connection.
     */
    public static boolean canDownload() {
        return NetworkChecker.isAvailable();
    }
}
