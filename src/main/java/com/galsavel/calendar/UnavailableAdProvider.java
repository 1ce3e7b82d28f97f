/*
 * Represents an ad source that cannot run: initialize never succeeds, and every show call at once
 * dispatches "failed" with the configured message on the caller's thread.
 */
package com.galsavel.calendar;

import android.view.ViewGroup;

final class UnavailableAdProvider implements AdProvider {
    private final String name;
    private final String message;
    private final ResultDispatcher dispatcher;

    UnavailableAdProvider(String name, String message, ResultDispatcher dispatcher) {
        this.name = name;
        this.message = message;
        this.dispatcher = dispatcher;
    }

    /**
     * Marks results from this source with an "_unavailable" suffix.
     */
    @Override public String environment() { return "android_" + name + "_unavailable"; }

    /**
     * Returns false whether or not consent was given.
     */
    @Override public boolean initialize(boolean hasConsent) { return false; }

    @Override public void showRewarded(String requestId, String placementId, String scene) {
        dispatcher.dispatch(requestId, "failed", message);
    }

    @Override public void showInterstitial(String requestId, String placementId, String scene) {
        dispatcher.dispatch(requestId, "failed", message);
    }

    @Override public void showSplash(String requestId, String placementId, String scene) {
        dispatcher.dispatch(requestId, "failed", message);
    }

    @Override public void showFeed(
        String requestId,
        String placementId,
        String scene,
        ViewGroup container,
        float widthDp
    ) {
        dispatcher.dispatch(requestId, "failed", message);
    }

    @Override public void hideFeed() {}

    /**
     * No state is held, so there is nothing to reset.
     */
    @Override public void reset() {}
}
