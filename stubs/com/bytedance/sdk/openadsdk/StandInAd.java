/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

/** What every stand-in ad shares: its slot and the mediation manager that reports the slot. */
abstract class StandInAd {
    final AdSlot slot;
    private final MediationBaseManager manager;

    StandInAd(AdSlot slot) {
        this.slot = slot;
        this.manager = new MediationBaseManager(new MediationAdEcpmInfo(slot.getCodeId()));
    }

    public MediationBaseManager getMediationManager() { return manager; }
}
