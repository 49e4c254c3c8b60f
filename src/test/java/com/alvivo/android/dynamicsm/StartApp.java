/*
 * Runs the app end to end instead of asserting anything. It starts the stub server, passes its
 * base URL through the dynamicsm.baseUrl system property, starts the manifest's launcher activity
 * and lets five seconds of virtual time pass. It then starts whichever activity the launcher asked
 * for and prints that screen's class name along with every visible text or hint found by walking
 * its view tree in depth-first order. The server is stopped in the finally block, even when a step
 * throws.
 */
package com.alvivo.android.dynamicsm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start in its host: Robolectric starts the manifest's launcher intent against the stub server,
 * lets the splash delay pass and prints the screen reached. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        // Set before any activity is built, so code reading the property during startup sees the
        // stub's address.
        System.setProperty("dynamicsm.baseUrl", server.baseUrl());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
            // The launcher class comes from the manifest's launch intent, not from a name written
            // here, so the run follows whichever activity the manifest marks as launcher.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
            // Five seconds is longer than the 2.5 seconds the splash test waits, so the delayed
            // routing has run before the next intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Intent next = shadowOf(splash).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity reached = Robolectric.buildActivity(screen, next).setup().get();
            // Runs work the new screen posted during setup, so texts filled in afterwards are
            // included in the print.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder out = new StringBuilder("Screen reached: " + screen.getSimpleName() + "\n");
            texts(reached.getWindow().getDecorView(), out);
            System.out.println(out);
        } finally {
            server.stop();
        }
    }

    /**
     * A view that is not VISIBLE is skipped together with all its children. An empty TextView
     * prints its hint instead, and it prints nothing when both are empty. Buttons and EditTexts
     * are TextViews, so they are printed too.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append("  ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
