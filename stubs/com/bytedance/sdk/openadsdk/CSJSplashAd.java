/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class CSJSplashAd extends StandInAd {
    private SplashAdListener listener;

    CSJSplashAd(AdSlot slot) { super(slot); }

    public void setSplashAdListener(SplashAdListener listener) { this.listener = listener; }

    /** Puts a plain view in the container, then reports it shown and, at once, closed. */
    public void showSplashView(ViewGroup container) {
        View view = new View(container.getContext());
        view.setBackgroundColor(Color.rgb(193, 122, 46));
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener == null) return;
        listener.onSplashAdShow(this);
        listener.onSplashAdClose(this, 1);
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
