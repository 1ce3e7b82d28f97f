/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

public class TTAdConfig {
    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) { return this; }
        public Builder appName(String appName) { return this; }
        public Builder debug(boolean debug) { return this; }
        public Builder useMediation(boolean useMediation) { return this; }
        public Builder setMediationConfig(MediationConfig mediationConfig) { return this; }
        public Builder supportMultiProcess(boolean support) { return this; }
        public Builder allowShowNotify(boolean allow) { return this; }
        public Builder customController(TTCustomController controller) { return this; }
        public TTAdConfig build() { return config; }
    }
}
