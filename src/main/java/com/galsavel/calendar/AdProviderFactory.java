/*
 * Chooses the ad backend from the build setting. "pangle", in any letter case, gives
 * PangleAdProvider; any other value gives a TestAdProvider named by that value, or "mock" if it is
 * empty.
 */
package com.galsavel.calendar;

import android.app.Activity;

final class AdProviderFactory {
    private AdProviderFactory() {}

    static AdProvider create(Activity activity, AdProvider.ResultDispatcher dispatcher) {
        String provider = BuildConfig.AD_PROVIDER.toLowerCase();
        if ("pangle".equals(provider)) {
            return new PangleAdProvider(activity, dispatcher);
        }
        return new TestAdProvider(activity, provider.isEmpty() ? "mock" : provider, dispatcher);
    }
}
