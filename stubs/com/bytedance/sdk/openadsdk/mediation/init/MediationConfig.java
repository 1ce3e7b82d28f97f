/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationConfig {
    public static class Builder {
        public Builder setHttps(boolean https) { return this; }
        public MediationConfig build() { return new MediationConfig(); }
    }
}
