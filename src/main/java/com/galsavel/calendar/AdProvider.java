package com.galsavel.calendar;

import android.view.ViewGroup;

/**
 * Common surface for ad backends. Results come back through ResultDispatcher as action, scene and
 * payload strings.
 */
interface AdProvider {
    interface ResultDispatcher {
        void dispatch(String action, String scene, String payload);
    }

    boolean initialize(boolean testMode);
    String environment();
    void showSplash(String adUnitId, String userId, String deviceId);
    void showRewarded(String adUnitId, String userId, String deviceId);
    void showInterstitial(String adUnitId, String userId, String deviceId);
    void showFeed(String adUnitId, String userId, String deviceId, ViewGroup container, float widthDp);
    void hideFeed();
    void reset();
}
