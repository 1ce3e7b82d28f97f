/*
 * Runs a web calendar app inside a WebView and lets the loaded page call into Android through two
 * JavaScript bridges for ads, sharing, saving images to the gallery, install attribution and
 * reminder scheduling. onCreate shows a consent dialog until consent is stored; startApp then
 * reschedules the stored reminders and action plans, builds the layout, sets up the WebView and
 * loads the home URL. Every bridge method first checks trustedPage, which loadHome clears before
 * each load and onPageFinished sets from the finished URL's prefix. Requests that may need the
 * notification or storage permission are parked in the pending* fields and finished in
 * onRequestPermissionsResult. Results go back to the page as script run on the UI thread.
 */
package com.galsavel.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Consent lives in its own preferences file. Because a missing key reads as false, a new key
     * name would make every existing install see the dialog again.
     */
    private static final String PRIVACY_PREFERENCES = "xihe_privacy_preferences";
    private static final String PRIVACY_CONSENT_KEY = "privacy_consent_v1";
    /**
     * Base page URL. loadHome appends the query string, so this constant must not already contain
     * a '?'.
     */
    private static final String APP_URL = "https://calendar-app.example/app/index.html";
    private static final String PRIVACY_URL = "https://calendar-app.example/legal/privacy.html";
    private static final String TERMS_URL = "https://calendar-app.example/legal/terms.html";

    private WebView webView;

    /**
     * The two request codes only need to differ: onRequestPermissionsResult tells the storage flow
     * from the notification flow by this value alone.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2408;
    private static final int STORAGE_PERMISSION_REQUEST = 2410;
    private LinearLayout errorView;
    /**
     * Set once by startApp so that the consent button and onCreate can never build the layout and
     * WebView twice; onNewIntent also reads it so it does not reload before consent.
     */
    private boolean appStarted = false;
    private FrameLayout rootView;
    /**
     * Host view for native feed ads. It starts as an invisible 1x1 box on top of the WebView and
     * is only sized and shown by updateFeedRect.
     */
    private FrameLayout feedAdContainer;
    private AdProvider adProvider;
    /**
     * Written on the UI thread by loadHome and onPageFinished but read by bridge methods, which
     * WebView calls on its own JavaScript thread, so volatile makes the latest value visible
     * there.
     */
    private volatile boolean trustedPage = false;
    /**
     * Pending reminder values carry a request across the notification permission prompt. Their
     * defaults (8:00 daily, 20:30 evening) match the defaults that getPersonalReminderSettings
     * reports for preferences that were never saved.
     */
    private int pendingReminderHour = 8;
    private int pendingReminderMinute = 0;
    private String pendingReminderProfile = "{}";
    private String pendingReminderClientId = "";
    /**
     * pendingReminderV2 routes a permission result to applyPendingPersonalReminders instead of
     * enablePendingReminder. pendingReminderV3 then picks the onResultV3 callback shape over
     * onResultV2.
     */
    private boolean pendingReminderV2 = false;
    private boolean pendingReminderV3 = false;
    private boolean pendingDailyReminderEnabled = false;
    private boolean pendingEveningReminderEnabled = false;
    private int pendingEveningReminderHour = 20;
    private int pendingEveningReminderMinute = 30;
    private boolean pendingWeeklyReminderEnabled = false;
    /**
     * A non-empty id means an action plan is waiting for the permission result. It takes
     * precedence over any pending reminder in onRequestPermissionsResult.
     */
    private String pendingActionPlanId = "";
    private long pendingActionPlanTriggerAt = 0;
    private String pendingActionPlanDate = "";
    private String pendingActionPlanTitle = "";
    private String pendingActionPlanBody = "";
    /**
     * PNG bytes held while the storage permission dialog is up. They are always cleared on save,
     * cancel or denial, so they never outlive one request.
     */
    private byte[] pendingGalleryImage;
    private String pendingGalleryImageName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same beige as the root and error views so the window does not flash a different
        // color before any content is attached.
        getWindow().getDecorView().setBackgroundColor(Color.rgb(246, 242, 234));

        // Returns without building any UI or touching the network. The dialog's accept button
        // calls startApp later, so nothing below runs before consent.
        if (!hasPrivacyConsent()) {
            showPrivacyConsentDialog();
            return;
        }
        startApp();
    }

    private boolean hasPrivacyConsent() {
        // Defaults to false, so a fresh install or cleared app data always sees the consent
        // dialog.
        return getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE)
                .getBoolean(PRIVACY_CONSENT_KEY, false);
    }

    private void startApp() {
        // Makes startApp idempotent; a second call after the layout exists would otherwise create
        // a second WebView and reschedule everything again.
        if (appStarted) { return; }
        appStarted = true;
        // Each launch re-registers the daily, evening and weekly reminders and all action plans
        // from their stored state, before the page loads, so alarms lost by the system are
        // restored even if the page never calls the bridge.
        ReminderScheduler.scheduleNext(this);
        EveningReminderScheduler.scheduleNext(this);
        WeeklyReminderScheduler.scheduleNext(this);
        ActionPlanScheduler.rescheduleAll(this);

        // 广告策略：只在同意隐私协议后才初始化。
        adProvider = createAdProvider();
        setupLayout();
        setupWebView();
        // A launch from a reminder notification carries an open_view extra. Passing true makes
        // loadHome add the open=today query for that first load.
        loadHome(isReminderIntent(getIntent()));
    }

    private void showPrivacyConsentDialog() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(4), dp(22), 0);

        TextView text = new TextView(this);
        // The text promises that nothing is loaded, initialized or requested before the user
        // agrees, which the early return in onCreate enforces.
        text.setText("欢迎使用羲和日历。请在使用前阅读并理解隐私政策与用户协议。\n\n同意后，我们会在你主动使用相应功能时处理出生日期、出生时辰、出生城市和手机号，用于生成个人日历、提供登录及AI文字解读。穿山甲广告SDK及其集成的抖音SDK（安卓版）仅在你同意后初始化。\n\n在你点击“同意并继续”前，应用不会加载网络页面、不会初始化广告SDK，也不会申请系统权限。");
        text.setTextColor(Color.rgb(75, 55, 38));
        text.setTextSize(14);
        text.setLineSpacing(0, 1.2f);
        content.addView(text);
        content.addView(buildPolicyLink("查看《隐私政策》", PRIVACY_URL));
        content.addView(buildPolicyLink("查看《用户协议》", TERMS_URL));

        // setCancelable(false) stops the back key and outside taps from dismissing the dialog, so
        // the only exits are the two buttons. The negative button ends the whole task.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("隐私保护提示")
                .setView(content)
                .setNegativeButton("拒绝并退出", (dialogInterface, which) -> finishAndRemoveTask())
                .setPositiveButton("同意并继续", null)
                .setCancelable(false)
                .create();
        // The positive button's listener is attached in OnShowListener because getButton only
        // returns the button once the dialog is shown. The flag is written with apply, which is
        // asynchronous, but startApp does not read it back, so the order is fine.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            getSharedPreferences(PRIVACY_PREFERENCES, MODE_PRIVATE)
                    .edit()
                    .putBoolean(PRIVACY_CONSENT_KEY, true)
                    .apply();
            dialog.dismiss();
            startApp();
        }));
        dialog.show();
    }

    private TextView buildPolicyLink(String titleText, String url) {
        TextView link = new TextView(this);
        link.setText(titleText);
        link.setTextColor(Color.rgb(139, 92, 34));
        link.setTextSize(14);
        link.setPadding(0, dp(13), 0, 0);
        // Policy links open outside the app through ACTION_VIEW rather than in a WebView.
        link.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        return link;
    }

    /**
     * Converts a dp value to pixels with Math.round. For example, at density 2.75, dp(22) =
     * round(60.5) = 61 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Children are stacked in add order: the WebView at the bottom, the error view over it, and
     * the feed ad container on top so an ad can overlay page content.
     */
    private void setupLayout() {
        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.rgb(246, 242, 234));
        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        errorView = buildErrorView();
        errorView.setVisibility(View.GONE);
        errorView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        feedAdContainer = new FrameLayout(this);
        feedAdContainer.setClipChildren(true);
        feedAdContainer.setVisibility(View.INVISIBLE);
        // A 1x1 size keeps the container measurable but out of the way until the page gives a real
        // rectangle.
        feedAdContainer.setLayoutParams(new FrameLayout.LayoutParams(1, 1));

        rootView.addView(webView);
        rootView.addView(errorView);
        rootView.addView(feedAdContainer);
        setContentView(rootView);
    }

    private LinearLayout buildErrorView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // This padding is in raw pixels, unlike the dialog, which goes through dp.
        layout.setPadding(32, 32, 32, 32);
        layout.setBackgroundColor(Color.rgb(246, 242, 234));
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        TextView title = new TextView(this);
        title.setText("页面暂时打不开");
        title.setTextColor(Color.rgb(35, 26, 19));
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);

        TextView message = new TextView(this);
        message.setText("请检查网络后重试。你的个人档案会保存在本机，不会因为刷新丢失。");
        message.setTextColor(Color.rgb(124, 107, 85));
        message.setTextSize(14);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, 16, 0, 24);

        Button retry = new Button(this);
        retry.setText("重新加载");
        // Retry calls loadHome with reminderIntent false, so a reload after an error never reopens
        // the reminder view.
        retry.setOnClickListener(view -> loadHome());

        layout.addView(title);
        layout.addView(message);
        layout.addView(retry);
        return layout;
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // The page needs JavaScript for the bridges and DOM storage for data it keeps on the
        // device. LOAD_NO_CACHE, together with the timestamp parameter in loadHome, makes every
        // load fetch the page fresh.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Both interfaces are exposed to whatever page the WebView shows, which is why each bridge
        // method checks isTrustedPage before acting.
        webView.addJavascriptInterface(new AdBridge(), "XiheAdBridge");
        webView.addJavascriptInterface(new AppBridge(), "XiheAppBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Only URLs under the app's own host prefix stay in the WebView. Everything else
                // is handed to another app through ACTION_VIEW and the WebView navigation is
                // cancelled by returning true.
                if (url.startsWith("https://calendar-app.example/")) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Recomputed after every finished load, so navigating away from the app host turns
                // the bridges off. A null URL counts as not matching.
                trustedPage = url != null && url.startsWith("https://calendar-app.example/");
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                if (trustedPage) {
                    // The typeof guards let these hooks run against page versions that do not
                    // define AdManager or refreshReminderSetting without throwing.
                    webView.evaluateJavascript("if(typeof AdManager!=='undefined'){AdManager.refreshConsent()}", null);
                    webView.evaluateJavascript("if(typeof refreshReminderSetting==='function'){refreshReminderSetting()}", null);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any reported load error swaps the WebView for the error view. A later
                // onPageFinished swaps them back.
                showError();
            }
        });
    }

    private boolean isTrustedPage() {
        return trustedPage;
    }

    /**
     * JSONObject.quote produces a quoted, escaped JavaScript string literal, so an id such as a"b
     * arrives as "a\"b" and cannot end the call early. The script is posted to the UI thread
     * because callers include bridge methods on the JavaScript thread and ad provider callbacks.
     */
    private void dispatchAdResult(String requestId, String status, String detail) {
        if (webView == null) { return; }
        String script = "window.XiheNativeAds&&window.XiheNativeAds.onResult("
                + JSONObject.quote(requestId) + ","
                + JSONObject.quote(status) + ","
                + JSONObject.quote(detail == null ? "" : detail) + ")";
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    private void dispatchReminderResult(String status, int hour, int minute) {
        if (webView == null) { return; }
        // Hour and minute are ints and are concatenated unquoted. For example, ("enabled", 8, 5)
        // yields onResult("enabled",8,5).
        String script = "window.XiheNativeReminder&&window.XiheNativeReminder.onResult("
                + JSONObject.quote(status) + "," + hour + "," + minute + ")";
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    private void dispatchReminderV2Result(
            String status,
            boolean dailyEnabled,
            int hour,
            int minute,
            boolean weeklyEnabled
    ) {
        if (webView == null) { return; }
        // Booleans are concatenated as the literals true or false, in the order status, daily,
        // hour, minute, weekly, which the page's onResultV2 must match.
        String script = "window.XiheNativeReminder&&window.XiheNativeReminder.onResultV2("
                + JSONObject.quote(status) + ","
                + dailyEnabled + "," + hour + "," + minute + ","
                + weeklyEnabled + ")";
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    private void dispatchReminderV3Result(
            String status,
            boolean dailyEnabled,
            int hour,
            int minute,
            boolean eveningEnabled,
            int eveningHour,
            int eveningMinute,
            boolean weeklyEnabled
    ) {
        if (webView == null) { return; }
        // Argument order is status, daily flag, daily hour and minute, evening flag, evening hour
        // and minute, weekly flag; the page's onResultV3 must read them in this order.
        String script = "window.XiheNativeReminder&&window.XiheNativeReminder.onResultV3("
                + JSONObject.quote(status) + ","
                + dailyEnabled + "," + hour + "," + minute + ","
                + eveningEnabled + "," + eveningHour + "," + eveningMinute + ","
                + weeklyEnabled + ")";
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    private void dispatchActionPlanResult(String status, String planId) {
        if (webView == null) { return; }
        // A null planId is sent as an empty string, because scheduleActionPlan may report a
        // failure before it has checked the id.
        String script = "window.XiheNativeActionPlan&&window.XiheNativeActionPlan.onResult("
                + JSONObject.quote(status) + ","
                + JSONObject.quote(planId == null ? "" : planId) + ")";
        runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    private AdProvider createAdProvider() {
        // Passes dispatchAdResult as the provider's result callback, so every ad outcome reaches
        // the page through XiheNativeAds.onResult.
        return AdProviderFactory.create(this, this::dispatchAdResult);
    }

    /**
     * Truncates to at most maxLength UTF-16 chars. Null uses the fallback, which is truncated too.
     * For example, limited("abcdef", 3, "") returns "abc" and limited(null, 3, "xy") returns "xy".
     */
    private static String limited(String value, int maxLength, String fallback) {
        String result = value == null ? fallback : value;
        return result.substring(0, Math.min(result.length(), maxLength));
    }

    private static String safePngFileName(String value) {
        // After truncation to 80 chars, each of the characters \ / : * ? " < > | becomes '-'. The
        // .png check ignores case, so "A/B" becomes "A-B.png" while "Card.PNG" is kept, and
        // results can reach 84 chars.
        String result = limited(value, 80, "羲和日历-关系报告.png").replaceAll("[\\\\/:*?\"<>|]", "-");
        return result.toLowerCase().endsWith(".png") ? result : result + ".png";
    }

    /**
     * Returns PNG bytes only for a data URL with the exact PNG base64 prefix and at most 8,000,000
     * chars. The length check runs before decoding, so oversized input costs no decode time.
     */
    private static byte[] decodePngDataUrl(String dataUrl) {
        if (dataUrl == null
                || !dataUrl.startsWith("data:image/png;base64,")
                || dataUrl.length() > 8_000_000) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(
                    dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            // An empty payload or bytes BitmapFactory cannot decode give null. Callers treat null
            // as a silent no-op.
            if (bytes.length <= 0
                    || BitmapFactory.decodeByteArray(bytes, 0, bytes.length) == null) {
                return null;
            }
            return bytes;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Shown only below Android Q when the write permission is missing. Cancel drops the pending
     * image; Continue requests the permission, and onRequestPermissionsResult saves or discards
     * the image.
     */
    private void showLegacyStoragePermissionExplanation() {
        new AlertDialog.Builder(this)
                .setTitle("保存到相册")
                .setMessage("仅用于把你主动保存的关系卡片写入系统相册，不会读取已有照片或其他文件。")
                .setNegativeButton("取消", (dialog, which) -> {
                    pendingGalleryImage = null;
                    pendingGalleryImageName = "";
                })
                .setPositiveButton("继续", (dialog, which) -> requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST))
                .show();
    }

    /**
     * Takes the pending image and clears the fields first, so each request saves at most once and
     * a failure does not leave bytes behind. Both fields come from saveImage, so the name always
     * ends in .png.
     */
    private void savePendingImageToGallery() {
        byte[] bytes = pendingGalleryImage;
        String fileName = pendingGalleryImageName;
        pendingGalleryImage = null;
        pendingGalleryImageName = "";
        if (bytes == null || fileName.isEmpty()) { return; }
        Uri mediaUri = null;
        try {
            // From Android Q the image goes through MediaStore into Pictures/羲和日历 with no storage
            // permission. IS_PENDING = 1 keeps the entry hidden from other apps until the bytes
            // are written and it is reset to 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/羲和日历");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                mediaUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (mediaUri == null) { throw new IllegalStateException("无法创建相册图片"); }
                try (OutputStream output = getContentResolver().openOutputStream(mediaUri)) {
                    if (output == null) { throw new IllegalStateException("无法写入相册图片"); }
                    output.write(bytes);
                }
                ContentValues complete = new ContentValues();
                complete.put(MediaStore.Images.Media.IS_PENDING, 0);
                getContentResolver().update(mediaUri, complete, null, null);
            } else {
                // Below Q the file is written straight into the public Pictures folder, which
                // needs the permission checked in saveImage, and is then scanned so the gallery
                // lists it.
                File directory = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "羲和日历");
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IllegalStateException("无法创建相册目录");
                }
                File file = uniqueImageFile(directory, fileName);
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(bytes);
                }
                MediaScannerConnection.scanFile(
                        this, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
                // The legacy branch has no MediaStore row, so clearing mediaUri keeps the catch
                // block from deleting anything.
                mediaUri = null;
            }
            Toast.makeText(this, "图片已保存到相册", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            // On any failure after the MediaStore insert, the half-written row is deleted so no
            // empty pending image stays in the gallery.
            if (mediaUri != null) { getContentResolver().delete(mediaUri, null, null); }
            Toast.makeText(this, "图片保存失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the plain name if it is free. Otherwise the last four chars (".png") are swapped for
     * a millisecond timestamp, so "card.png" becomes "card-<millis>.png". The timestamped name is
     * not checked again.
     */
    private static File uniqueImageFile(File directory, String fileName) {
        File file = new File(directory, fileName);
        if (!file.exists()) { return file; }
        String base = fileName.substring(0, fileName.length() - 4);
        return new File(directory, base + "-" + System.currentTimeMillis() + ".png");
    }

    /**
     * Ratios are fractions of the root view's size, clamped to 0..1. For example, with a 1080x2000
     * root and ratios 0.1, 0.5, 0.8, 0.2, the box is placed at left 108, top 1000, sized 864x400.
     */
    private void updateFeedRect(
            double leftRatio,
            double topRatio,
            double widthRatio,
            double heightRatio
    ) {
        if (rootView == null || feedAdContainer == null) { return; }
        int rootWidth = rootView.getWidth();
        int rootHeight = rootView.getHeight();
        // Before layout the root reports 0x0, and a zero or negative width or height ratio means
        // no box; both hide the container.
        if (rootWidth <= 0 || rootHeight <= 0
                || widthRatio <= 0 || heightRatio <= 0) {
            feedAdContainer.setVisibility(View.INVISIBLE);
            return;
        }
        int left = (int) Math.round(Math.max(0, Math.min(1, leftRatio)) * rootWidth);
        int top = (int) Math.round(Math.max(0, Math.min(1, topRatio)) * rootHeight);
        // Width and height never drop below 1 px, so a tiny ratio still leaves a box that can be
        // measured.
        int width = Math.max(1, (int) Math.round(
                Math.max(0, Math.min(1, widthRatio)) * rootWidth));
        int height = Math.max(1, (int) Math.round(
                Math.max(0, Math.min(1, heightRatio)) * rootHeight));
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        feedAdContainer.setLayoutParams(params);
        // Only a container that already holds an ad view becomes visible; positioning an empty
        // container leaves it invisible.
        if (feedAdContainer.getChildCount() > 0) {
            feedAdContainer.setVisibility(View.VISIBLE);
        }
    }

    private void loadHome() {
        loadHome(false);
    }

    /**
     * With no network the error view is shown and nothing loads. Otherwise trustedPage is cleared
     * first, so bridge calls made while the new page loads are refused until onPageFinished checks
     * its URL.
     */
    private void loadHome(boolean reminderIntent) {
        if (!isNetworkAvailable()) {
            showError();
            return;
        }
        trustedPage = false;
        webView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        // Extras come from the current intent, which onNewIntent replaces, so a reload after a
        // notification tap sees that notification's source and date.
        String source = getIntent() == null ? "" : getIntent().getStringExtra("notification_source");
        String notificationDate = getIntent() == null
                ? ""
                : getIntent().getStringExtra("notification_target_date");
        // A missing or empty source falls back to daily_reminder. For example, a reminder intent
        // with no source and no date adds "&open=today&notification=daily_reminder".
        String reminderQuery = reminderIntent
                ? "&open=today&notification=" +
                Uri.encode(source == null || source.isEmpty() ? "daily_reminder" : source)
                : "";
        if (reminderIntent && notificationDate != null && !notificationDate.isEmpty()) {
            reminderQuery += "&notificationDate=" + Uri.encode(notificationDate);
        }
        // The v parameter is the current time in milliseconds, so every load has a distinct URL
        // and skips any cached copy.
        webView.loadUrl(APP_URL + "?channel=" + Uri.encode(BuildConfig.DISTRIBUTION_CHANNEL) +
                "&ai=1&adtest=0" +
                reminderQuery +
                "&v=" + System.currentTimeMillis());
    }

    /**
     * Only whether open_view is present matters; its value is not read.
     */
    private boolean isReminderIntent(Intent intent) {
        return intent != null && intent.getStringExtra("open_view") != null;
    }

    /**
     * Completes the single-reminder request from setDailyReminder once permission is settled, then
     * reports enabled with the stored hour and minute.
     */
    private void enablePendingReminder() {
        ReminderScheduler.saveAndSchedule(
                this,
                pendingReminderHour,
                pendingReminderMinute,
                pendingReminderProfile,
                pendingReminderClientId
        );
        dispatchReminderResult("enabled", pendingReminderHour, pendingReminderMinute);
    }

    /**
     * Applies all three schedules in one pass, enabling or disabling each, so a V2 or V3 request
     * always leaves stored state matching its flags. The weekly schedule uses the fixed arguments
     * 1, 20 and 0, the same defaults getPersonalReminderSettings reports for weeklyDayOfWeek,
     * weeklyHour and weeklyMinute.
     */
    private void applyPendingPersonalReminders() {
        if (pendingDailyReminderEnabled) {
            ReminderScheduler.saveAndSchedule(
                    this,
                    pendingReminderHour,
                    pendingReminderMinute,
                    pendingReminderProfile,
                    pendingReminderClientId
            );
        } else {
            ReminderScheduler.disable(this);
        }
        if (pendingEveningReminderEnabled) {
            EveningReminderScheduler.saveAndSchedule(
                    this,
                    pendingEveningReminderHour,
                    pendingEveningReminderMinute,
                    pendingReminderProfile,
                    pendingReminderClientId
            );
        } else {
            EveningReminderScheduler.disable(this);
        }
        if (pendingWeeklyReminderEnabled) {
            WeeklyReminderScheduler.saveAndSchedule(
                    this,
                    1,
                    20,
                    0,
                    pendingReminderProfile,
                    pendingReminderClientId
            );
        } else {
            WeeklyReminderScheduler.disable(this);
        }
        // V3 callers get the evening values back. V2 callers get the shorter callback even though
        // the evening schedule was re-saved from stored values.
        if (pendingReminderV3) {
            dispatchReminderV3Result(
                    "saved",
                    pendingDailyReminderEnabled,
                    pendingReminderHour,
                    pendingReminderMinute,
                    pendingEveningReminderEnabled,
                    pendingEveningReminderHour,
                    pendingEveningReminderMinute,
                    pendingWeeklyReminderEnabled
            );
        } else {
            dispatchReminderV2Result(
                    "saved",
                    pendingDailyReminderEnabled,
                    pendingReminderHour,
                    pendingReminderMinute,
                    pendingWeeklyReminderEnabled
            );
        }
        // Clearing both flags makes a later permission result without a new request fall through
        // to the single daily-reminder path.
        pendingReminderV2 = false;
        pendingReminderV3 = false;
    }

    private void schedulePendingActionPlan() {
        ActionPlanScheduler.saveAndSchedule(
                this,
                pendingActionPlanId,
                pendingActionPlanTriggerAt,
                pendingActionPlanDate,
                pendingActionPlanTitle,
                pendingActionPlanBody
        );
        dispatchActionPlanResult("scheduled", pendingActionPlanId);
        // Clearing the id releases the action plan's precedence in onRequestPermissionsResult for
        // the next request.
        pendingActionPlanId = "";
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The storage request is handled first and returns, so it never reaches the notification
        // branches. An empty grantResults, which a cancelled request produces, counts as denied.
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePendingImageToGallery();
            } else {
                pendingGalleryImage = null;
                pendingGalleryImageName = "";
                Toast.makeText(this, "需要存储权限才能保存到相册", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Only the first grant result is read, since each request asks for a single permission. On
        // grant the order is action plan, then V2/V3 reminders, then the single daily reminder,
        // matching which pending state was set last.
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST) { return; }
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!pendingActionPlanId.isEmpty()) {
                schedulePendingActionPlan();
            } else if (pendingReminderV2) {
                applyPendingPersonalReminders();
            } else {
                enablePendingReminder();
            }
        } else {
            // On denial each path reports denied with the values it would have saved and clears
            // its pending marker. The single daily path has no marker, so nothing is cleared
            // there.
            if (!pendingActionPlanId.isEmpty()) {
                dispatchActionPlanResult("denied", pendingActionPlanId);
                pendingActionPlanId = "";
            } else if (pendingReminderV2) {
                if (pendingReminderV3) {
                    dispatchReminderV3Result(
                            "denied",
                            pendingDailyReminderEnabled,
                            pendingReminderHour,
                            pendingReminderMinute,
                            pendingEveningReminderEnabled,
                            pendingEveningReminderHour,
                            pendingEveningReminderMinute,
                            pendingWeeklyReminderEnabled
                    );
                } else {
                    dispatchReminderV2Result(
                            "denied",
                            pendingDailyReminderEnabled,
                            pendingReminderHour,
                            pendingReminderMinute,
                            pendingWeeklyReminderEnabled
                    );
                }
                pendingReminderV2 = false;
                pendingReminderV3 = false;
            } else {
                dispatchReminderResult("denied", pendingReminderHour, pendingReminderMinute);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before loadHome because loadHome reads the notification extras from
        // getIntent. Before consent, the app has not started and this intent is only picked up
        // when startApp runs.
        setIntent(intent);
        if (appStarted && isReminderIntent(intent)) {
            loadHome(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resume hook only runs when the page is from the app host; the typeof guard lets page
        // versions without the function skip it.
        if (webView != null && trustedPage) {
            webView.evaluateJavascript("if(typeof recordNativeAppResume==='function'){recordNativeAppResume()}", null);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as online, so the load is attempted and any failure
        // shows up through onReceivedError.
        if (manager == null) { return true; }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Needs the views from setupLayout, which only exist once startApp has run.
     */
    private void showError() {
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Ad requests from the page. Methods run on the WebView's JavaScript thread, and each refuses
     * to act when isTrustedPage() is false.
     */
    private final class AdBridge {
        @JavascriptInterface
        public String getEnvironment() {
            // Returns the provider's environment string only when the page check passes; otherwise
            // it returns the fixed value "untrusted".
            return isTrustedPage() ? adProvider.environment() : "untrusted";
        }

        @JavascriptInterface
        public boolean initializeAds(boolean hasConsent) {
            // A failed page check or withdrawn consent resets the provider and returns false, so
            // consent withdrawn in the page also tears down any earlier initialization.
            if (!isTrustedPage() || !hasConsent) {
                adProvider.reset();
                return false;
            }
            return adProvider.initialize(hasConsent);
        }

        @JavascriptInterface
        public void showRewarded(String requestId, String placementId, String scene) {
            if (!isTrustedPage()) {
                // A refusal is reported through the same callback as a real ad result, so the
                // page's pending request for this id always completes.
                dispatchAdResult(requestId, "failed", "页面来源不受信任");
                return;
            }
            adProvider.showRewarded(requestId, placementId, scene);
        }

        @JavascriptInterface
        public void showInterstitial(String requestId, String placementId, String scene) {
            if (!isTrustedPage()) {
                dispatchAdResult(requestId, "failed", "页面来源不受信任");
                return;
            }
            adProvider.showInterstitial(requestId, placementId, scene);
        }

        @JavascriptInterface
        public void showSplash(String requestId, String placementId, String scene) {
            if (!isTrustedPage()) {
                dispatchAdResult(requestId, "failed", "页面来源不受信任");
                return;
            }
            adProvider.showSplash(requestId, placementId, scene);
        }

        @JavascriptInterface
        public void showFeed(
                String requestId,
                String placementId,
                String scene,
                double leftRatio,
                double topRatio,
                double widthRatio,
                double heightRatio
        ) {
            if (!isTrustedPage()) {
                dispatchAdResult(requestId, "failed", "页面来源不受信任");
                return;
            }
            runOnUiThread(() -> showFeedInRect(leftRatio, topRatio, widthRatio, heightRatio,
                    requestId, placementId, scene));
        }

        private void showFeedInRect(
                double leftRatio,
                double topRatio,
                double widthRatio,
                double heightRatio,
                String requestId,
                String placementId,
                String scene
        ) {
            updateFeedRect(leftRatio, topRatio, widthRatio, heightRatio);
            float widthDp = Math.max(1,
                    feedAdContainer.getLayoutParams().width /
                    getResources().getDisplayMetrics().density);
            adProvider.showFeed(
                    requestId,
                    placementId,
                    scene,
                    feedAdContainer,
                    widthDp
            );
        }

        /**
         * The check runs on the bridge thread, but the layout change is posted to the UI thread
         * because views may only be changed there.
         */
        @JavascriptInterface
        public void updateFeedPosition(
                final double leftRatio,
                final double topRatio,
                final double widthRatio,
                final double heightRatio
        ) {
            if (!isTrustedPage() || feedAdContainer == null) { return; }
            runOnUiThread(() -> updateFeedRect(
                    leftRatio, topRatio, widthRatio, heightRatio));
        }

        @JavascriptInterface
        public void hideFeed() {
            if (!isTrustedPage() || feedAdContainer == null) { return; }
            // Hides the container first, then asks the provider to drop its feed ad, both on the
            // UI thread.
            runOnUiThread(() -> {
                feedAdContainer.setVisibility(View.INVISIBLE);
                adProvider.hideFeed();
            });
        }
    }

    /**
     * General app services for the page. Capability queries return false or empty values whenever
     * isTrustedPage() is false, so feature detection in the page turns them off.
     */
    private final class AppBridge {
        @JavascriptInterface
        public String getDistributionChannel() {
            return isTrustedPage() ? BuildConfig.DISTRIBUTION_CHANNEL : "untrusted";
        }

        @JavascriptInterface
        public boolean isAiEnabled() {
            return isTrustedPage();
        }

        @JavascriptInterface
        public boolean isAnalyticsTest() {
            // Always false, whatever page is loaded.
            return false;
        }

        @JavascriptInterface
        public String getAppVersion() {
            return isTrustedPage() ? BuildConfig.VERSION_NAME : "";
        }

        @JavascriptInterface
        public void shareText(String title, String text, String url) {
            if (!isTrustedPage()) { return; }
            // Truncation limits are 80 chars for the title and 500 each for text and URL. Text and
            // URL are joined with a newline and trimmed, so text "hi" with an empty URL shares
            // just "hi".
            String safeTitle = title == null ? "羲和日历" : title.substring(0, Math.min(title.length(), 80));
            String safeText = text == null ? "" : text.substring(0, Math.min(text.length(), 500));
            String safeUrl = url == null ? "" : url.substring(0, Math.min(url.length(), 500));
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, safeTitle);
                intent.putExtra(Intent.EXTRA_TEXT, (safeText + "\n" + safeUrl).trim());
                startActivity(Intent.createChooser(intent, "分享给朋友"));
            });
        }

        @JavascriptInterface
        public void shareImage(String dataUrl, String title, String text, String url) {
            if (!isTrustedPage()) { return; }
            // Decoding runs on the bridge thread before anything is posted; an invalid image is
            // dropped silently with no callback.
            byte[] bytes = decodePngDataUrl(dataUrl);
            if (bytes == null) { return; }
            String safeTitle = limited(title, 80, "羲和日历");
            String safeText = limited(text, 500, "");
            String safeUrl = limited(url, 500, "");
            runOnUiThread(() -> {
                try {
                    // The image is written under the app cache's shared folder with a timestamped
                    // name. ShareImageProvider.uriForFile turns that file into a content URI, and
                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app open it.
                    File directory = ShareImageProvider.sharedDirectory(MainActivity.this);
                    if (!directory.exists() && !directory.mkdirs()) { throw new IllegalStateException("无法创建分享目录"); }
                    File file = new File(directory, "xihe-relation-" + System.currentTimeMillis() + ".png");
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        output.write(bytes);
                    }
                    Uri uri = ShareImageProvider.uriForFile(MainActivity.this, file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_SUBJECT, safeTitle);
                    intent.putExtra(Intent.EXTRA_TEXT, (safeText + "\n" + safeUrl).trim());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "分享给朋友"));
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "图片分享失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void saveImage(String dataUrl, String fileName) {
            if (!isTrustedPage()) { return; }
            byte[] bytes = decodePngDataUrl(dataUrl);
            if (bytes == null) { return; }
            // The pending fields are set on the UI thread, the same thread where the permission
            // dialog and onRequestPermissionsResult read them. Below Q without the write
            // permission, saving waits for the explanation dialog; otherwise it happens right
            // away.
            runOnUiThread(() -> {
                pendingGalleryImage = bytes;
                pendingGalleryImageName = safePngFileName(fileName);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    showLegacyStoragePermissionExplanation();
                    return;
                }
                savePendingImageToGallery();
            });
        }

        @JavascriptInterface
        public boolean claimFirstActivation() {
            SharedPreferences preferences = getSharedPreferences(
                    "xihe_install_tracking", MODE_PRIVATE);
            if (preferences.getBoolean("first_activation_claimed", false)) { return false; }
            preferences.edit().putBoolean("first_activation_claimed", true).apply();
            return true;
        }

        @JavascriptInterface
        public String getInstallAttribution() {
            String installer = "";
            String initiating = "";
            String originating = "";
            try {
                PackageManager packageManager = getPackageManager();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    InstallSourceInfo sourceInfo =
                            packageManager.getInstallSourceInfo(getPackageName());
                    installer = safePackageName(sourceInfo.getInstallingPackageName());
                    try {
                        initiating = safePackageName(sourceInfo.getInitiatingPackageName());
                        originating = safePackageName(sourceInfo.getOriginatingPackageName());
                    } catch (Exception ignored) {
                    }
                } else {
                    @SuppressWarnings("deprecation")
                    String legacyInstaller = packageManager.getInstallerPackageName(getPackageName());
                    installer = safePackageName(legacyInstaller);
                }
            } catch (Exception ignored) {
            }
            try {
                return new JSONObject()
                        .put("source", classifyInstallSource(installer, initiating, originating))
                        .put("installerPackage", installer)
                        .put("initiatingPackage", initiating)
                        .put("originatingPackage", originating)
                        .toString();
            } catch (Exception ignored) {
                // If building the JSON fails, the page still gets a parseable object with source
                // unknown.
                return "{\"source\":\"unknown\"}";
            }
        }

        private String safePackageName(String value) {
            return value == null ? "" : value;
        }

        /**
         * Lowercases and joins the three names, then returns the first match from a fixed list of
         * store package names, checked in order. Platform installer or permission controller names
         * count as sideload. For example, ("", "com.android.packageinstaller", "") gives sideload,
         * and three empty names join to two spaces, which trims to empty and gives unknown.
         */
        private String classifyInstallSource(String installer, String initiating, String originating) {
            String joined = (installer + " " + initiating + " " + originating).toLowerCase();
            if (joined.contains("com.lenovo.leos.appstore")) { return "lenovo_store"; }
            if (joined.contains("com.huawei.appmarket")) { return "huawei_store"; }
            if (joined.contains("com.xiaomi.market")) { return "xiaomi_store"; }
            if (joined.contains("com.tencent.android.qqdownloader")) {
                return "yingyongbao_store";
            }
            if (joined.contains("com.oppo.market") || joined.contains("com.heytap.market")) {
                return "oppo_store";
            }
            if (joined.contains("com.bbk.appstore") || joined.contains("com.vivo.appstore")) {
                return "vivo_store";
            }
            if (joined.contains("packageinstaller") || joined.contains("permissioncontroller")) {
                return "sideload";
            }
            return joined.trim().isEmpty() ? "unknown" : "other";
        }

        /**
         * Support flags simply mirror the page check, so the page sees reminders as available only
         * when it is loaded from the app host.
         */
        @JavascriptInterface
        public boolean isDailyReminderSupported() {
            return isTrustedPage();
        }

        @JavascriptInterface
        public boolean isPersonalReminderV2Supported() {
            return isTrustedPage();
        }

        @JavascriptInterface
        public boolean isPersonalReminderV3Supported() {
            return isTrustedPage();
        }

        @JavascriptInterface
        public String getDailyReminderSettings() {
            if (!isTrustedPage()) { return "{}"; }
            SharedPreferences preferences = ReminderScheduler.preferences(MainActivity.this);
            boolean permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED;
            try {
                return new JSONObject()
                        .put("enabled", preferences.getBoolean("enabled", false))
                        .put("hour", preferences.getInt("hour", 8))
                        .put("minute", preferences.getInt("minute", 0))
                        .put("permission", permissionGranted)
                        .toString();
            } catch (Exception ignored) {
                return "{}";
            }
        }

        @JavascriptInterface
        public String getPersonalReminderSettings() {
            if (!isTrustedPage()) { return "{}"; }
            SharedPreferences daily = ReminderScheduler.preferences(MainActivity.this);
            SharedPreferences evening =
                    EveningReminderScheduler.preferences(MainActivity.this);
            SharedPreferences weekly =
                    WeeklyReminderScheduler.preferences(MainActivity.this);
            boolean permissionGranted =
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED;
            try {
                return new JSONObject()
                        .put("dailyEnabled", daily.getBoolean("enabled", false))
                        .put("dailyHour", daily.getInt("hour", 8))
                        .put("dailyMinute", daily.getInt("minute", 0))
                        .put("eveningEnabled", evening.getBoolean("enabled", false))
                        .put("eveningHour", evening.getInt("hour", 20))
                        .put("eveningMinute", evening.getInt("minute", 30))
                        .put("weeklyEnabled", weekly.getBoolean("enabled", false))
                        .put("weeklyDayOfWeek", weekly.getInt("day_of_week", 1))
                        .put("weeklyHour", weekly.getInt("hour", 20))
                        .put("weeklyMinute", weekly.getInt("minute", 0))
                        .put("permission", permissionGranted)
                        .toString();
            } catch (Exception ignored) {
                return "{}";
            }
        }

        @JavascriptInterface
        public void setDailyReminder(
                boolean enabled,
                int hour,
                int minute,
                String profileJson,
                String clientId
        ) {
            if (!isTrustedPage()) { return; }
            // Out-of-range values are clamped, not rejected; for example, hour 25 and minute -5
            // become 23:00.
            int safeHour = Math.max(0, Math.min(23, hour));
            int safeMinute = Math.max(0, Math.min(59, minute));
            // Disabling needs no permission, so it is applied and reported at once without any
            // pending state.
            if (!enabled) {
                ReminderScheduler.disable(MainActivity.this);
                dispatchReminderResult("disabled", safeHour, safeMinute);
                return;
            }
            pendingReminderHour = safeHour;
            pendingReminderMinute = safeMinute;
            pendingReminderProfile = profileJson == null ? "{}" : profileJson;
            pendingReminderClientId = clientId == null ? "" : clientId;
            // Clearing the V2 flag sends a later permission result down the single daily-reminder
            // path.
            pendingReminderV2 = false;
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_REQUEST);
                } else {
                    enablePendingReminder();
                }
            });
        }

        @JavascriptInterface
        public void setPersonalReminders(
                boolean dailyEnabled,
                int dailyHour,
                int dailyMinute,
                boolean weeklyEnabled,
                String profileJson,
                String clientId
        ) {
            if (!isTrustedPage()) { return; }
            pendingDailyReminderEnabled = dailyEnabled;
            // This V2 call has no evening parameters, so the evening fields are loaded from the
            // stored evening schedule; applyPendingPersonalReminders then re-saves it unchanged
            // instead of turning it off.
            SharedPreferences evening =
                    EveningReminderScheduler.preferences(MainActivity.this);
            pendingEveningReminderEnabled = evening.getBoolean("enabled", false);
            pendingEveningReminderHour = evening.getInt("hour", 20);
            pendingEveningReminderMinute = evening.getInt("minute", 30);
            pendingWeeklyReminderEnabled = weeklyEnabled;
            pendingReminderHour = Math.max(0, Math.min(23, dailyHour));
            pendingReminderMinute = Math.max(0, Math.min(59, dailyMinute));
            pendingReminderProfile = profileJson == null ? "{}" : profileJson;
            pendingReminderClientId = clientId == null ? "" : clientId;
            pendingReminderV2 = true;
            pendingReminderV3 = false;
            runOnUiThread(() -> {
                // Permission is requested only if at least one schedule would be on. A request
                // that turns everything off applies immediately.
                if ((dailyEnabled || pendingEveningReminderEnabled || weeklyEnabled) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_REQUEST);
                } else {
                    applyPendingPersonalReminders();
                }
            });
        }

        @JavascriptInterface
        public void setPersonalRemindersV3(
                boolean dailyEnabled,
                int dailyHour,
                int dailyMinute,
                boolean eveningEnabled,
                int eveningHour,
                int eveningMinute,
                boolean weeklyEnabled,
                String profileJson,
                String clientId
        ) {
            // The V3 call supplies evening values directly, clamped the same way as the daily
            // time, and sets both flags so the result comes back through onResultV3.
            if (!isTrustedPage()) { return; }
            pendingDailyReminderEnabled = dailyEnabled;
            pendingEveningReminderEnabled = eveningEnabled;
            pendingWeeklyReminderEnabled = weeklyEnabled;
            pendingReminderHour = Math.max(0, Math.min(23, dailyHour));
            pendingReminderMinute = Math.max(0, Math.min(59, dailyMinute));
            pendingEveningReminderHour = Math.max(0, Math.min(23, eveningHour));
            pendingEveningReminderMinute =
                    Math.max(0, Math.min(59, eveningMinute));
            pendingReminderProfile = profileJson == null ? "{}" : profileJson;
            pendingReminderClientId = clientId == null ? "" : clientId;
            pendingReminderV2 = true;
            pendingReminderV3 = true;
            runOnUiThread(() -> {
                if ((dailyEnabled || eveningEnabled || weeklyEnabled) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_REQUEST);
                } else {
                    applyPendingPersonalReminders();
                }
            });
        }

        @JavascriptInterface
        public void scheduleActionPlan(
                String planId,
                long triggerAtMillis,
                String targetDate,
                String title,
                String body
        ) {
            // Rejects a missing id or a trigger time that is not in the future, reporting failed.
            // A null id is sent back as an empty string by dispatchActionPlanResult.
            if (!isTrustedPage() || planId == null || planId.isEmpty() ||
                    triggerAtMillis <= System.currentTimeMillis()) {
                dispatchActionPlanResult("failed", planId);
                return;
            }
            // Only one plan can wait for permission at a time; a second call before the result
            // arrives overwrites these fields.
            pendingActionPlanId = planId;
            pendingActionPlanTriggerAt = triggerAtMillis;
            pendingActionPlanDate = targetDate == null ? "" : targetDate;
            pendingActionPlanTitle = title == null ? "" : title;
            pendingActionPlanBody = body == null ? "" : body;
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_REQUEST);
                } else {
                    schedulePendingActionPlan();
                }
            });
        }

        @JavascriptInterface
        public void cancelActionPlan(String planId) {
            if (isTrustedPage()) {
                ActionPlanScheduler.cancel(MainActivity.this, planId);
            }
        }

        @JavascriptInterface
        public void cancelAllActionPlans() {
            if (isTrustedPage()) {
                ActionPlanScheduler.cancelAll(MainActivity.this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and only leaves the activity when there is no
        // earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
