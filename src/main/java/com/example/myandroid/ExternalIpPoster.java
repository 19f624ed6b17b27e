/*
 * Runnable that refreshes the tracker's IP row through the fetcher it was given.
 */
package com.example.myandroid;

final class ExternalIpPoster implements Runnable {
    final ExternalIpFetcher fetcher;

    ExternalIpPoster(ExternalIpFetcher externalIpFetcher) {
        fetcher = externalIpFetcher;
    }

    public void run() {
        fetcher.tracker.updateIpRow();
    }
}
