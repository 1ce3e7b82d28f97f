/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class TTNativeExpressAd extends StandInAd {
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private View expressView;
    private Activity activity;

    TTNativeExpressAd(AdSlot slot) { super(slot); }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) { this.listener = listener; }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        this.activity = activity;
        this.dislikeCallback = callback;
    }

    /** After a short delay, makes a plain view of the slot's accepted size, reports it rendered, then shown. */
    public void render() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            expressView = new View(activity);
            expressView.setBackgroundColor(Color.rgb(250, 247, 240));
            if (listener == null) return;
            listener.onRenderSuccess(expressView, slot.getExpressViewAcceptedWidth(), slot.getExpressViewAcceptedHeight());
            listener.onAdShow(expressView, 1);
        }, 100);
    }

    public View getExpressAdView() { return expressView; }

    public void destroy() { expressView = null; }

    public interface ExpressAdInteractionListener {
        void onAdShow(View view, int type);
        void onAdClicked(View view, int type);
        void onRenderFail(View view, String message, int code);
        void onRenderSuccess(View view, float width, float height);
    }
}
