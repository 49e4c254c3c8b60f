package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the screen tests of jobs 17 to 22 share: following the app from screen to screen, and Mi
 * día's role and start of day.
 */
public abstract class ScreensTestBase extends AppTestBase {

    /** Starts the screen with the intent, as the system does when the app starts it. */
    protected <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup() runs create, start, resume and visible, so the screen is fully shown when this
        // returns.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The screen that the activity started, checked to be the one expected, now started. */
    protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        // Taking the next started intent removes it from the shadow's queue, so a second call
        // looks at the one after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /** Opens Mi día as the management hub does. */
    protected MiDiaActivity openMiDia() {
        return start(MiDiaActivity.class, new Intent(context, MiDiaActivity.class)).get();
    }

    /** Chooses the first role (PRE01, list 10) and starts the day. */
    protected static MiDiaActivity startDay(MiDiaActivity miDia) throws Exception {
        pickRol(miDia, 1);
        // The day is started only once the chosen role's list shows its four entries.
        waitFor(() -> miDia.listView.getCount() == 4);
        miDia.findViewById(R.id.btnIniciarDia).performClick();
        // Starting the day finishes later, so wait for the screen's flag instead of reading it at
        // once.
        waitFor(() -> miDia.iniciado);
        return miDia;
    }
}
