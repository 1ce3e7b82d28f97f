package com.galsavel.calendar;

import android.view.ViewGroup;

/**
 * Common surface for ad backends. Results come back through ResultDispatcher as request id, status
 * and detail strings.
 */
interface AdProvider {
    interface ResultDispatcher {
        void dispatch(String requestId, String status, String detail);
    }

    boolean initialize(boolean hasConsent);
    String environment();
    void showSplash(String requestId, String placementId, String scene);
    void showRewarded(String requestId, String placementId, String scene);
    void showInterstitial(String requestId, String placementId, String scene);
    void showFeed(String requestId, String placementId, String scene, ViewGroup container, float widthDp);
    void hideFeed();
    void reset();
}
