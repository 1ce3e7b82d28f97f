/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int position, String value, boolean enforce);
        void onCancel();
        void onShow();
    }
}
