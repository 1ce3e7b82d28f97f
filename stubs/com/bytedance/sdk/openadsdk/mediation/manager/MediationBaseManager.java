/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationBaseManager {
    private final MediationAdEcpmInfo showEcpm;

    public MediationBaseManager(MediationAdEcpmInfo showEcpm) { this.showEcpm = showEcpm; }

    public MediationAdEcpmInfo getShowEcpm() { return showEcpm; }

    /** Nothing to release in the stand-in. */
    public void destroy() {}
}
