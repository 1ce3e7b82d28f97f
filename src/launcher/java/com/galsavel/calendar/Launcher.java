/*
 * Runs one JUnit method that builds MainActivity from the package's launch intent and reads the
 * dialog it shows during startup. print walks a view tree and writes out visible text, and save
 * renders a view into a PNG file. The accept branch needs a fixed order: click the positive
 * button, run the main looper's queued work, and only then read the content view. Before the click
 * the app's root view is not yet under android.R.id.content.
 */
package com.galsavel.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: Robolectric is the app's host here, so this does the phone launcher's
 * part. It starts MainActivity from the launcher intent, prints what the screen shows and saves
 * target/consent.png; with -Daccept=true it presses 同意并继续, prints the URL that the WebView
 * loads and saves target/app.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class Launcher {
    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.galsavel.calendar");
        // setup() runs the activity through create, start, resume and becoming visible, so a
        // dialog shown during startup already exists on the next line.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Returns the most recently shown dialog, or null when startup showed none, for example
        // when consent was already stored. The next line turns that null into a failure.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) { throw new IllegalStateException("no consent dialog"); }
        print(dialog.getWindow().getDecorView());
        save(dialog.getWindow().getDecorView(), "target/consent.png");
        // Boolean.getBoolean reads the system property "accept". If it is absent or not "true"
        // (case ignored), the run stops after the consent screenshot.
        if (!Boolean.getBoolean("accept")) { return; }

        System.out.println("> 同意并继续");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click queued on the main thread, so the app's root view exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The app's root layout is the first child of the content frame, and its first child is
        // the WebView. A layout with another view first makes the cast below fail.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebView loads: " + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
        save(activity.getWindow().getDecorView(), "target/app.png");
    }

    /**
     * Goes depth first. A view that is not VISIBLE is skipped with its whole subtree. Buttons
     * print too, because they are TextViews.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) { return; }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, String path) throws Exception {
        // The size comes from the last layout. A view with zero width or height makes createBitmap
        // throw. Under this class's qualifiers the screen is 720 by 1560 pixels (360dp and 780dp
        // at density 2).
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("saved " + path);
    }
}
