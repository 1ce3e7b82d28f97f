/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk.mediation.manager;

/** Reports the shown ad's slot, "pangle" as the network and one fixed stand-in eCPM of 1500 fen. */
public class MediationAdEcpmInfo {
    private final String slotId;

    public MediationAdEcpmInfo(String slotId) { this.slotId = slotId; }

    public String getEcpm() { return "1500"; }
    public String getSdkName() { return "pangle"; }
    public String getSlotId() { return slotId; }
}
