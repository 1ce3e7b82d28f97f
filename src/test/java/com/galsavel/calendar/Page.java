package com.galsavel.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;


import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
