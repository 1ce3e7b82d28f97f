/*
 * Shows Pangle SDK ads for the Android app and reports each outcome to the dispatcher, keyed by
 * request id. `initialize` records consent and queues SDK startup. A show call passes `isReady`
 * only once the start callback has reported success. Rewarded, interstitial and splash requests
 * each load on the UI thread and keep their own atomic flags, so a shown ad sends at most one
 * outcome. Feed ads share fields for the single active ad, its container and a generation counter
 * that marks older loads as stale. Revenue metadata comes from the mediation eCPM at impression
 * and travels as the result payload.
 */
package com.galsavel.calendar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** 基于穿山甲 SDK 的 Android 广告执行器。 */
final class PangleAdProvider implements AdProvider {
    private static final String APP_ID = "YOUR_PANGLE_APP_ID";
    private static final String APP_NAME = "羲和日历";
    private static final String REWARDED_AD_ID = "104319436";
    private static final String RELATION_REWARDED_AD_ID = "104393201";
    private static final String SPLASH_AD_ID = "104362102";
    private static final String FEED_AD_ID = "986892858";
    private static final String INTERSTITIAL_AD_ID = "104335926";
    private static final String ACTION_DATE_INTERSTITIAL_AD_ID = "104389968";
    private static final String CALENDAR_INTERSTITIAL_AD_ID = "104392904";
    private static final String OUTLOOK_YEAR_INTERSTITIAL_AD_ID = "104392632";
    /**
     * Height cap in dp passed as the accepted express view height for feed ads; the width comes
     * from each `showFeed` caller instead.
     */
    private static final float FEED_MAX_HEIGHT_DP = 260f;

    private final Activity activity;
    private final ResultDispatcher dispatcher;
    /**
     * These flags are volatile because the SDK start callbacks write them and `isReady` and
     * `environment` read them without taking the object lock.
     */
    private volatile boolean consented = false;
    private volatile boolean initialized = false;
    private volatile boolean initializing = false;
    /**
     * The fields holding the single active feed ad, its container and its request id are read and
     * written only on the UI thread, and `clearFeedAd` resets them together.
     */
    private TTNativeExpressAd activeFeedAd;
    private ViewGroup activeFeedContainer;
    private String activeFeedRequestId = "";
    /**
     * Every `clearFeedAd` increments this counter and `loadFeed` captures it after clearing. If a
     * load captures 4 and `hideFeed` then bumps it to 5, that load's callbacks see 4 != 5 and
     * discard their result.
     */
    private int feedGeneration = 0;

    PangleAdProvider(Activity activity, ResultDispatcher dispatcher) {
        this.activity = activity;
        this.dispatcher = dispatcher;
    }

    @Override
    public String environment() {
        // Reports the initializing label until the start callback marks success, or until
        // `initialize` finds the SDK already up.
        return initialized ? "android_pangle" : "android_pangle_initializing";
    }

    @Override
    public synchronized boolean initialize(boolean hasConsent) {
        consented = hasConsent;
        if (!hasConsent) {
            reset();
            return false;
        }
        // When the SDK is already initialized, for example after a reset followed by fresh
        // consent, the flag is restored without starting it again.
        if (initialized || TTAdSdk.isInitSuccess()) {
            initialized = true;
            return true;
        }
        // A start is already queued, so queuing a second one is skipped.
        if (initializing) return true;

        initializing = true;
        // Startup runs on the UI thread and this method returns before it finishes. A show call
        // made right away fails `isReady` with the initializing message.
        activity.runOnUiThread(this::startSdk);
        return true;
    }

    private void startSdk() {
        // Mediation is enabled over HTTPS, and `MinimalPrivacyController` denies the SDK access to
        // device data.
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(APP_ID)
                .appName(APP_NAME)
                .debug(false)
                .useMediation(true)
                .setMediationConfig(new MediationConfig.Builder().setHttps(true).build())
                .supportMultiProcess(false)
                .allowShowNotify(true)
                .customController(new MinimalPrivacyController())
                .build();

        TTAdSdk.init(activity.getApplicationContext(), config);
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                initializing = false;
                // Takes the current consent rather than true. If `reset` ran while startup was
                // pending, success leaves the provider uninitialized.
                initialized = consented;
            }

            @Override
            public void fail(int code, String message) {
                initializing = false;
                initialized = false;
            }
        });
    }

    @Override
    public synchronized void reset() {
        consented = false;
        initialized = false;
        initializing = false;
        activity.runOnUiThread(this::clearFeedAd);
    }

    @Override
    public void showRewarded(String requestId, String placementId, String scene) {
        String adId = rewardedAdId(scene);
        // `isReady` runs first and dispatches its own failure, so this method dispatches only the
        // unconfigured-slot message.
        if (!isReady(requestId) || adId.isEmpty()) {
            if (adId.isEmpty()) dispatcher.dispatch(requestId, "failed", "激励广告位尚未配置");
            return;
        }
        activity.runOnUiThread(() -> loadRewarded(requestId, adId, scene));
    }

    /**
     * Only the exact `relation_report_unlock` scene gets the dedicated slot; every other scene,
     * including null, uses the default slot.
     */
    private String rewardedAdId(String scene) {
        if ("relation_report_unlock".equals(scene)) {
            return RELATION_REWARDED_AD_ID;
        }
        return REWARDED_AD_ID;
    }

    private void loadRewarded(String requestId, String adId, String scene) {
        // The relation scene grants one full relation report, and any other scene grants three
        // follow-up question chances. The scene is sent as sanitized media extra prefixed with
        // `xihe_`.
        boolean fullReport = "relation_report_unlock".equals(scene);
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(adId)
                .setOrientation(1)
                .setRewardName(fullReport ? "完整关系报告" : "次追问机会")
                .setRewardAmount(fullReport ? 1 : 3)
                .setMediaExtra("xihe_" + safeScene(scene))
                .build();
        // `fallbackAd` keeps the ad from the load callback so the argument-less cached callback
        // can show it. `shown` ensures that when both cached callbacks fire, the ad plays only
        // once.
        AtomicReference<TTRewardVideoAd> fallbackAd = new AtomicReference<>();
        AtomicBoolean shown = new AtomicBoolean(false);

        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                dispatcher.dispatch(requestId, "failed", adError(code, message));
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                fallbackAd.set(ad);
            }

            @Override
            public void onRewardVideoCached() {
                // If this callback arrives before the load callback, the ad is null and nothing
                // happens; `shown` stays false, so a later callback can still show the ad.
                showRewardedOnce(requestId, fallbackAd.get(), shown);
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                fallbackAd.set(ad);
                showRewardedOnce(requestId, ad, shown);
            }
        });
    }

    private void showRewardedOnce(String requestId, TTRewardVideoAd ad, AtomicBoolean shown) {
        // The null check comes before `compareAndSet`, so a null ad does not use up the single
        // show.
        if (ad == null || !shown.compareAndSet(false, true)) return;
        showRewardedAd(requestId, ad);
    }

    private void showRewardedAd(String requestId, TTRewardVideoAd ad) {
        // `resultSent` is shared by the close, error and reward callbacks, and the first to claim
        // it decides the outcome. If a valid reward arrives before close, `completed` is sent and
        // the close is dropped; a close with no valid reward sends `closed`.
        AtomicBoolean resultSent = new AtomicBoolean(false);
        AtomicReference<String> revenueMetadata = new AtomicReference<>("");
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                // 收益信息在广告实际展示后读取。
                revenueMetadata.set(showRevenueMetadata(ad.getMediationManager()));
            }

            @Override
            public void onAdVideoBarClick() { }

            @Override
            public void onAdClose() {
                if (resultSent.compareAndSet(false, true)) {
                    dispatcher.dispatch(requestId, "closed", revenueMetadata.get());
                }
            }

            @Override
            public void onVideoComplete() { }

            @Override
            public void onVideoError() {
                if (resultSent.compareAndSet(false, true)) {
                    dispatcher.dispatch(requestId, "failed", "广告播放失败");
                }
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMessage) {
                // Both reward callbacks route to `sendRewardIfValid`, so whichever reports a valid
                // reward first sends `completed`.
                sendRewardIfValid(requestId, rewardVerify, resultSent, revenueMetadata.get());
            }

            @Override
            public void onSkippedVideo() { }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                sendRewardIfValid(requestId, isRewardValid, resultSent, revenueMetadata.get());
            }
        });
        ad.showRewardVideoAd(activity);
    }

    private void sendRewardIfValid(String requestId, boolean valid, AtomicBoolean resultSent, String revenueMetadata) {
        // An invalid reward leaves the flag unclaimed, so a later close can still report `closed`.
        if (valid && resultSent.compareAndSet(false, true)) {
            dispatcher.dispatch(requestId, "completed", revenueMetadata);
        }
    }

    @Override
    public void showInterstitial(String requestId, String placementId, String scene) {
        String adId = interstitialAdId(scene);
        if (!isReady(requestId) || adId.isEmpty()) {
            if (adId.isEmpty()) dispatcher.dispatch(requestId, "failed", "插屏广告位尚未配置");
            return;
        }
        activity.runOnUiThread(() -> loadInterstitial(requestId, adId, scene));
    }

    /**
     * Matched by prefix in this order. Null or unmatched scenes fall back to the default slot.
     */
    private String interstitialAdId(String scene) {
        // Example: the scene `content_unlock_outlook_year_2` fails the calendar prefix, matches
        // the outlook-year prefix and gets that slot. A null scene matches nothing and gets the
        // default slot.
        String safeScene = scene == null ? "" : scene;
        if (safeScene.startsWith("content_unlock_calendar")) {
            return CALENDAR_INTERSTITIAL_AD_ID;
        }
        if (safeScene.startsWith("content_unlock_outlook_year")) {
            return OUTLOOK_YEAR_INTERSTITIAL_AD_ID;
        }
        if (safeScene.startsWith("content_unlock_action_date")) {
            return ACTION_DATE_INTERSTITIAL_AD_ID;
        }
        return INTERSTITIAL_AD_ID;
    }

    private void loadInterstitial(String requestId, String adId, String scene) {
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(adId)
                .setOrientation(1)
                .setMediaExtra("xihe_" + safeScene(scene))
                .build();
        // Same load-then-show-once pattern as rewarded ads, with both cached callbacks sharing
        // `fallbackAd` and `shown`.
        AtomicReference<TTFullScreenVideoAd> fallbackAd = new AtomicReference<>();
        AtomicBoolean shown = new AtomicBoolean(false);

        TTAdSdk.getAdManager().createAdNative(activity).loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                dispatcher.dispatch(requestId, "failed", adError(code, message));
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                fallbackAd.set(ad);
            }

            @Override
            public void onFullScreenVideoCached() {
                showInterstitialOnce(requestId, fallbackAd.get(), shown);
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                fallbackAd.set(ad);
                showInterstitialOnce(requestId, ad, shown);
            }
        });
    }

    private void showInterstitialOnce(String requestId, TTFullScreenVideoAd ad, AtomicBoolean shown) {
        if (ad == null || !shown.compareAndSet(false, true)) return;
        showInterstitialAd(requestId, ad);
    }

    private void showInterstitialAd(String requestId, TTFullScreenVideoAd ad) {
        // Only `onAdClose` dispatches, so an interstitial reports `completed` when closed, whether
        // the video was watched to the end or skipped.
        AtomicBoolean resultSent = new AtomicBoolean(false);
        AtomicReference<String> revenueMetadata = new AtomicReference<>("");
        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                revenueMetadata.set(showRevenueMetadata(ad.getMediationManager()));
            }

            @Override
            public void onAdVideoBarClick() { }

            @Override
            public void onAdClose() {
                // 插屏关闭后回传展示时读取的收益信息。
                if (resultSent.compareAndSet(false, true)) {
                    dispatcher.dispatch(requestId, "completed", revenueMetadata.get());
                }
            }

            @Override
            public void onVideoComplete() { }

            @Override
            public void onSkippedVideo() { }
        });
        ad.showFullScreenVideoAd(activity);
    }

    @Override
    public void showSplash(String requestId, String placementId, String scene) {
        // `isReady` dispatches the failure itself. `placementId` plays no part in choosing the
        // splash slot.
        if (!isReady(requestId)) return;
        activity.runOnUiThread(() -> loadSplash(requestId, scene));
    }

    @Override
    public void showFeed(String requestId, String placementId, String scene, ViewGroup container, float widthDp) {
        if (!isReady(requestId)) return;
        activity.runOnUiThread(() -> loadFeed(requestId, scene, container, widthDp));
    }

    @Override
    public void hideFeed() {
        activity.runOnUiThread(this::clearFeedAd);
    }

    private void loadFeed(String requestId, String scene, ViewGroup container, float widthDp) {
        // Clearing first destroys any previous ad and bumps the generation, which turns every
        // earlier in-flight feed load stale. The generation is captured after the bump.
        clearFeedAd();
        int generation = feedGeneration;
        activeFeedContainer = container;
        activeFeedRequestId = requestId;

        // Uses the container's pixel size and floors it to 1 when the container has not yet been
        // laid out and reports 0.
        int imageWidth = Math.max(1, container.getWidth());
        int imageHeight = Math.max(1, container.getHeight());
        // The express width is the caller's dp width, floored at 1f, and the height is capped at
        // `FEED_MAX_HEIGHT_DP`.
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(FEED_AD_ID)
                .setAdCount(1)
                .setImageAcceptedSize(imageWidth, imageHeight)
                .setExpressViewAcceptedSize(Math.max(1f, widthDp), FEED_MAX_HEIGHT_DP)
                .setSupportDeepLink(true)
                .setMediaExtra("xihe_" + safeScene(scene))
                .build();

        TTAdSdk.getAdManager().createAdNative(activity).loadNativeExpressAd(slot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // A stale error is ignored so it cannot clear a newer feed ad or send a failure
                // for a replaced request.
                if (generation != feedGeneration) return;
                clearFeedAd();
                dispatcher.dispatch(requestId, "failed", adError(code, message));
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A later showFeed or hideFeed has replaced this request: its ads are destroyed unshown.
                if (generation != feedGeneration) {
                    if (ads != null) for (TTNativeExpressAd stale : ads) if (stale != null) stale.destroy();
                    return;
                }
                // A null list, an empty list or a null first entry counts as no fill; the slot is
                // cleared and a failure is sent.
                if (ads == null || ads.isEmpty() || ads.get(0) == null) {
                    clearFeedAd();
                    dispatcher.dispatch(requestId, "failed", "信息流广告暂无填充");
                    return;
                }
                // The slot requests one ad, so only the first entry is bound.
                bindFeedAd(requestId, ads.get(0), container);
            }
        });
    }

    private void bindFeedAd(String requestId, TTNativeExpressAd ad, ViewGroup container) {
        // Setting `activeFeedAd` before `render` lets the render callbacks compare identity and
        // ignore this ad once it has been replaced or cleared.
        activeFeedAd = ad;
        // This flag is per ad, so `completed` with revenue metadata is sent once even if the
        // impression callback fires again.
        AtomicBoolean impressionSent = new AtomicBoolean(false);
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdShow(View view, int type) {
                // 只在首次展示时回传一次收益信息。
                if (impressionSent.compareAndSet(false, true)) {
                    dispatcher.dispatch(requestId, "completed", showRevenueMetadata(ad.getMediationManager()));
                }
            }

            @Override
            public void onAdClicked(View view, int type) { }

            @Override
            public void onRenderFail(View view, String message, int code) {
                // `clearFeedAd` nulls `activeFeedAd`, so render callbacks for a cleared or
                // replaced ad fail this identity check and do nothing.
                if (activeFeedAd != ad) return;
                clearFeedAd();
                dispatcher.dispatch(requestId, "failed", adError(code, message));
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                if (activeFeedAd != ad) return;
                View expressView = ad.getExpressAdView();
                if (expressView == null) {
                    clearFeedAd();
                    dispatcher.dispatch(requestId, "failed", "信息流广告渲染失败");
                    return;
                }

                // An Android view can have only one parent, so the express view is detached from
                // any current parent before it is added to the container.
                ViewGroup parent = expressView.getParent() instanceof ViewGroup ? (ViewGroup) expressView.getParent() : null;
                if (parent != null) parent.removeView(expressView);
                container.removeAllViews();
                container.addView(expressView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The container becomes visible only after a successful render. `clearFeedAd`
                // leaves it `INVISIBLE`.
                container.setVisibility(View.VISIBLE);
            }
        });
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // The active request id is read before `clearFeedAd` resets it to an empty string;
                // the `feed_closed` message is sent under that id.
                String closedRequestId = activeFeedRequestId;
                clearFeedAd();
                dispatcher.dispatch(closedRequestId, "feed_closed", "用户关闭广告");
            }

            @Override
            public void onCancel() { }

            @Override
            public void onShow() { }
        });
        ad.render();
    }

    /**
     * Touches views, so every caller runs it on the UI thread. INVISIBLE keeps the container's
     * layout space. Calling it with nothing active only resets the id and drops any pending load.
     */
    private void clearFeedAd() {
        if (activeFeedContainer != null) {
            // 清空并隐藏容器后再销毁广告。
            activeFeedContainer.removeAllViews();
            activeFeedContainer.setVisibility(View.INVISIBLE);
        }
        // The ad is destroyed only after its view has left the container, and the generation bump
        // at the end makes callbacks for in-flight loads stale.
        if (activeFeedAd != null) activeFeedAd.destroy();
        activeFeedAd = null;
        activeFeedContainer = null;
        activeFeedRequestId = "";
        feedGeneration++;
    }

    private void loadSplash(String requestId, String scene) {
        // The accepted image size is the full display size in pixels.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(SPLASH_AD_ID)
                .setImageAcceptedSize(metrics.widthPixels, metrics.heightPixels)
                .setMediaExtra("xihe_" + safeScene(scene))
                .build();
        // The final argument is the load timeout handed to the SDK.
        TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd ad) { }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                dispatcher.dispatch(requestId, "failed", adError(error.getCode(), error.getMsg()));
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                showSplashAd(requestId, ad);
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                // On render failure the mediation manager is destroyed, when present, before the
                // failure is reported.
                if (ad != null && ad.getMediationManager() != null) ad.getMediationManager().destroy();
                dispatcher.dispatch(requestId, "failed", adError(error.getCode(), error.getMsg()));
            }
        }, 4000);
    }

    private void showSplashAd(String requestId, CSJSplashAd ad) {
        // A white full-size overlay is added over the activity content to host the splash. It
        // stays until `onSplashAdClose` removes it.
        FrameLayout splashContainer = new FrameLayout(activity);
        splashContainer.setBackgroundColor(Color.WHITE);
        activity.addContentView(splashContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        AtomicBoolean resultSent = new AtomicBoolean(false);
        AtomicReference<String> revenueMetadata = new AtomicReference<>("");
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd shownAd) {
                revenueMetadata.set(showRevenueMetadata(shownAd.getMediationManager()));
            }

            @Override
            public void onSplashAdClick(CSJSplashAd clickedAd) { }

            @Override
            public void onSplashAdClose(CSJSplashAd closedAd, int closeType) {
                // The overlay is removed and the mediation manager destroyed before the single
                // `completed` result is sent.
                removeSplash(splashContainer, closedAd);
                if (resultSent.compareAndSet(false, true)) {
                    dispatcher.dispatch(requestId, "completed", revenueMetadata.get());
                }
            }
        });
        ad.showSplashView(splashContainer);
    }

    private void removeSplash(FrameLayout container, CSJSplashAd ad) {
        // Checks the parent first, so removal is skipped if the container has already been
        // detached.
        ViewGroup parent = container.getParent() instanceof ViewGroup ? (ViewGroup) container.getParent() : null;
        if (parent != null) parent.removeView(container);
        if (ad != null && ad.getMediationManager() != null) ad.getMediationManager().destroy();
    }

    /**
     * Returns an empty string when there is no manager, no or blank eCPM, a parse error or a JSON
     * failure; catching every exception keeps metadata from breaking a dispatch. Example: an eCPM
     * of "1250" gives `ecpmFen` 1250.0 and `revenueRmb` 0.0125. A negative eCPM is clamped to 0.
     */
    private String showRevenueMetadata(MediationBaseManager mediationManager) {
        try {
            MediationAdEcpmInfo showEcpm = mediationManager == null ? null : mediationManager.getShowEcpm();
            if (showEcpm == null || showEcpm.getEcpm() == null || showEcpm.getEcpm().trim().isEmpty()) return "";
            double ecpmFen = Math.max(0.0, Double.parseDouble(showEcpm.getEcpm().trim()));
            JSONObject payload = new JSONObject();
            // eCPM 以分计，单次展示收益（元）= eCPM / 1000 / 100。
            payload.put("ecpmFen", ecpmFen);
            payload.put("revenueRmb", ecpmFen / 100000.0);
            payload.put("sdkName", showEcpm.getSdkName() == null ? "" : showEcpm.getSdkName());
            payload.put("slotId", showEcpm.getSlotId() == null ? "" : showEcpm.getSlotId());
            return payload.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private boolean isReady(String requestId) {
        // Consent is checked before initialization, so a caller without consent always gets the
        // privacy message.
        if (!consented) {
            dispatcher.dispatch(requestId, "failed", "请先同意隐私政策");
            return false;
        }
        // Requires both this provider's flag and the SDK's own status, so a reset provider stays
        // blocked even while the SDK remains initialized.
        if (!initialized || !TTAdSdk.isInitSuccess()) {
            dispatcher.dispatch(requestId, "failed", "广告服务正在初始化，请稍后重试");
            return false;
        }
        return true;
    }

    private String safeScene(String scene) {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore,
        // and the result is cut to 40 characters. Example: `calendar day/1` becomes
        // `calendar_day_1`, and null becomes `unknown`.
        String safe = scene == null ? "unknown" : scene.replaceAll("[^A-Za-z0-9_-]", "_");
        return safe.substring(0, Math.min(safe.length(), 40));
    }

    private String adError(int code, String message) {
        // Carriage returns and newlines become spaces, and the message is cut to 80 characters and
        // appended after the code. Example: code 20001 with the message "no ad\nfill" gives the
        // fixed prefix with 20001, followed by "no ad fill".
        String safeMessage = message == null ? "" : message.replaceAll("[\\r\\n]", " ");
        return "广告加载失败（" + code + "）" + safeMessage.substring(0, Math.min(safeMessage.length(), 80));
    }

    /**
     * Each of the seven overrides returns false, so the SDK is told not to use phone state, Wi-Fi
     * state, external storage writes, the Android ID, location, messages or audio recording.
     */
    private static final class MinimalPrivacyController extends TTCustomController {
        @Override
        public boolean isCanUsePhoneState() {
            return false;
        }

        @Override
        public boolean isCanUseWifiState() {
            return false;
        }

        @Override
        public boolean isCanUseWriteExternal() {
            return false;
        }

        @Override
        public boolean isCanUseAndroidId() {
            return false;
        }

        @Override
        public boolean isCanUseLocation() {
            return false;
        }

        @Override
        public boolean isCanUseMessage() {
            return false;
        }

        @Override
        public boolean isCanUsePermissionRecordAudio() {
            return false;
        }
    }
}
