/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public class TTRewardVideoAd extends StandInAd {
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot slot) { super(slot); }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) { this.listener = listener; }

    /** Plays straight through: shown, video complete, the slot's reward verified, closed. */
    public void showRewardVideoAd(Activity activity) {
        if (listener == null) return;
        listener.onAdShow();
        listener.onVideoComplete();
        listener.onRewardVerify(true, slot.getRewardAmount(), slot.getRewardName(), 0, "");
        Bundle reward = new Bundle();
        reward.putString("reward_name", slot.getRewardName());
        reward.putInt("reward_amount", slot.getRewardAmount());
        listener.onRewardArrived(true, 0, reward);
        listener.onAdClose();
    }

    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onVideoError();
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMessage);
        void onSkippedVideo();
        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
    }
}
