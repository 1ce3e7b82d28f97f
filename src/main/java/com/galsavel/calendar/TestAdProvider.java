/*
 * Simulates an ad source for testing. After consent, each show call opens a dialog, or fills the
 * feed container with a placeholder label, on the UI thread and reports the outcome through
 * dispatcher, keyed by requestId. Outcomes are "completed", "closed" or "failed". Before consent,
 * every show call dispatches "failed" straight away on the caller's thread.
 */
package com.galsavel.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class TestAdProvider implements AdProvider {
    private final Activity activity;
    private final String name;
    private final ResultDispatcher dispatcher;
    /**
     * Set by initialize and cleared by reset; each show call checks it before posting any UI work.
     */
    private boolean initialized = false;

    TestAdProvider(Activity activity, String name, ResultDispatcher dispatcher) {
        this.activity = activity;
        this.name = name;
        this.dispatcher = dispatcher;
    }

    /**
     * For a name of "demo" this gives "android_demo_test".
     */
    @Override public String environment() { return "android_" + name + "_test"; }

    /**
     * Initialized only with consent. Declining leaves every show call failing.
     */
    @Override public boolean initialize(boolean hasConsent) {
        initialized = hasConsent;
        return hasConsent;
    }

    /**
     * Show calls fail again until initialize(true) is called.
     */
    @Override public void reset() { initialized = false; }

    @Override public void showRewarded(String requestId, String placementId, String scene) {
        showTestAd(requestId, "激励广告", placementId, scene);
    }

    @Override public void showInterstitial(String requestId, String placementId, String scene) {
        showTestAd(requestId, "插屏广告", placementId, scene);
    }

    @Override public void showSplash(String requestId, String placementId, String scene) {
        showTestAd(requestId, "开屏广告", placementId, scene);
    }

    @Override public void showFeed(
        String requestId,
        String placementId,
        String scene,
        ViewGroup container,
        float widthDp
    ) {
        // Checked before posting, so the failure is dispatched on the calling thread, not the UI
        // thread.
        if (!initialized) {
            dispatcher.dispatch(requestId, "failed", "请先同意隐私政策");
            return;
        }
        activity.runOnUiThread(() -> {
            // Clears whatever the container held, so repeated calls leave one label.
            container.removeAllViews();
            TextView label = new TextView(activity);
            label.setText("广告\n信息流模板测试位");
            label.setTextColor(Color.rgb(92, 70, 48));
            label.setTextSize(15);
            label.setGravity(Gravity.CENTER);
            label.setBackgroundColor(Color.rgb(250, 247, 240));
            container.addView(label, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.setVisibility(View.VISIBLE);
            // Reported as soon as the label is attached; there is no user step for feeds.
            dispatcher.dispatch(requestId, "completed", "");
        });
    }

    @Override public void hideFeed() {}

    private void showTestAd(String requestId, String title, String placementId, String scene) {
        // The same consent gate as showFeed, with the same failure message.
        if (!initialized) {
            dispatcher.dispatch(requestId, "failed", "请先同意隐私政策");
            return;
        }
        activity.runOnUiThread(() -> {
            // The dialog body lists the source name, placement and scene so testers can check what
            // was requested.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title + "（测试）")
                .setMessage(
                    "这是广告 SDK 接入测试页，不会产生收益。\n" +
                        "广告源：" + name + "\n" +
                        "广告位：" + placementId + "\n" +
                        "场景：" + scene
                )
                .setNegativeButton("关闭", (d, w) ->
                    dispatcher.dispatch(requestId, "closed", "用户关闭"))
                .setPositiveButton("模拟观看完成", (d, w) ->
                    dispatcher.dispatch(requestId, "completed", ""))
                .create();
            // Back or outside-touch cancellation also reports "closed". Button clicks dismiss
            // rather than cancel, so each dialog reports one outcome.
            dialog.setOnCancelListener(d ->
                dispatcher.dispatch(requestId, "closed", "用户关闭"));
            dialog.show();
        });
    }
}
