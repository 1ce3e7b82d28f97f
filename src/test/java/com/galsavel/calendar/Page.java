package com.galsavel.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays the page's part for the tests: starts MainActivity with consent stored, finishes loads
 * through the WebView's client and calls the objects registered as the JavaScript bridges.
 */
final class Page {
    static final String APP_URL = "https://calendar-app.example/app/index.html";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;

    Page() {
        this(new Intent(context(), MainActivity.class));
    }

    Page(Intent intent) {
        context().getSharedPreferences("xihe_privacy_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_consent_v1", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) root().getChildAt(0);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the main thread has due within the given time, such as an ad's load. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A real PNG for the image bridges: the app's launcher icon. */
    static byte[] png() throws IOException {
        return Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(context().getSystemService(AlarmManager.class));
    }

    private static boolean goesTo(ShadowAlarmManager.ScheduledAlarm alarm, Class<?> receiver) {
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName());
    }

    /** The intents of the scheduled alarms that go to the given receiver. */
    static List<Intent> alarmsFor(Class<?> receiver) {
        List<Intent> intents = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (goesTo(alarm, receiver)) { intents.add(shadowOf(alarm.operation).getSavedIntent()); }
        }
        return intents;
    }

    /** Fires the first alarm for the receiver as the system does. */
    static void fire(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (goesTo(alarm, receiver)) {
                alarms().fireAlarm(alarm);
                idle();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    static Notification posted(int id) {
        return shadowOf(context().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Checks the title and text of the notification posted under the id, and returns it. */
    static Notification assertPosted(int id, String title, String text) {
        Notification notification = posted(id);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        return notification;
    }

    FrameLayout root() {
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    View errorView() {
        return root().getChildAt(1);
    }

    FrameLayout feedBox() {
        return (FrameLayout) root().getChildAt(2);
    }

    /** Finishes a load of the given URL, as the WebView reports it to its client. */
    Page finish(String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
        return this;
    }

    Page trusted() {
        return finish(shadowOf(webView).getLastLoadedUrl());
    }

    String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    String script() {
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The arguments of the last script's call to the given page function. */
    JSONArray callback(String function) {
        String script = script();
        int start = script.indexOf(function + "(");
        if (start < 0) { throw new AssertionError(function + " not called: " + script); }
        try {
            return new JSONArray("[" + script.substring(start + function.length() + 1, script.length() - 1) + "]");
        } catch (JSONException exception) {
            throw new AssertionError(exception);
        }
    }

    Object app(String method, Object... args) {
        return call("XiheAppBridge", method, args);
    }

    Object ads(String method, Object... args) {
        return call("XiheAdBridge", method, args);
    }

    private Object call(String bridgeName, String method, Object... args) {
        Object bridge = shadowOf(webView).getJavascriptInterface(bridgeName);
        try {
            for (Method candidate : bridge.getClass().getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    candidate.setAccessible(true);
                    Object result = candidate.invoke(bridge, args);
                    idle();
                    return result;
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new AssertionError(exception);
        }
        throw new AssertionError("no bridge method " + method);
    }

    /**
     * Answers the notification permission request that the last bridge call made, through the
     * same path as the system's permission screen.
     */
    void answerPermission(boolean grant) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (!Arrays.equals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, names)) {
            throw new AssertionError("asked for " + Arrays.toString(names));
        }
        if (grant) { shadowOf((Application) context()).grantPermissions(names); }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        idle();
    }

    /** The ACTION_SEND inside the chooser that the page's last share started. */
    Intent shared() {
        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        if (!Intent.ACTION_CHOOSER.equals(chooser.getAction()) || !Intent.ACTION_SEND.equals(send.getAction())) {
            throw new AssertionError("no share chooser: " + chooser);
        }
        return send;
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
