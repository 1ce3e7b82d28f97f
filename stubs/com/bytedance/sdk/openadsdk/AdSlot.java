/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private String codeId = "";
    private String rewardName = "";
    private int rewardAmount;
    private float expressWidth;
    private float expressHeight;

    public String getCodeId() { return codeId; }
    public String getRewardName() { return rewardName; }
    public int getRewardAmount() { return rewardAmount; }
    public float getExpressViewAcceptedWidth() { return expressWidth; }
    public float getExpressViewAcceptedHeight() { return expressHeight; }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) { slot.codeId = codeId; return this; }
        /**
         * In this stub setOrientation, setMediaExtra, setAdCount, setImageAcceptedSize and
         * setSupportDeepLink drop their values, unlike the SDK, whose slot keeps them.
         */
        public Builder setOrientation(int orientation) { return this; }
        public Builder setRewardName(String name) { slot.rewardName = name; return this; }
        public Builder setRewardAmount(int amount) { slot.rewardAmount = amount; return this; }
        public Builder setMediaExtra(String extra) { return this; }
        public Builder setAdCount(int count) { return this; }
        public Builder setImageAcceptedSize(int width, int height) { return this; }
        public Builder setSupportDeepLink(boolean support) { return this; }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            slot.expressWidth = widthDp;
            slot.expressHeight = heightDp;
            return this;
        }

        public AdSlot build() { return slot; }
    }
}
