/* Stand-in for the ad SDK (an ad service is not rebuilt here): only the members that PangleAdProvider calls. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static volatile boolean initSuccess;
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {}

    public static void init(Context context, TTAdConfig adConfig) {}

    public static void start(Callback callback) {
        initSuccess = true;
        callback.success();
    }

    public static boolean isInitSuccess() { return initSuccess; }

    public static TTAdManager getAdManager() { return MANAGER; }

    public interface Callback {
        void success();
        void fail(int code, String message);
    }
}
