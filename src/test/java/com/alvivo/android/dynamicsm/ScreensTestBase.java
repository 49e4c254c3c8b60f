package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * What the screen tests of jobs 17 to 22 share: following the app from screen to screen, clicking
 * views found by their text, reading the dialog shown, and a GPS fix for the location screens.
 */
public abstract class ScreensTestBase extends AppTestBase {

    /** Starts the screen with the intent, as the system does when the app starts it. */
    protected <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The screen that the activity started, checked to be the one expected, now started. */
    protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /** Clicks the visible view showing the text, through its onClick. */
    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view " + text, view);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog shown now, or null. */
    protected static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits for a dialog and returns its message. */
    protected static String dialogMessage() throws InterruptedException {
        waitFor(() -> dialog() != null);
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Accepts the confirmation dialog shown. */
    protected static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Grants location and gives the GPS a last known fix. */
    protected void setLocation(double lat, double lon) {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Opens Mi día as the management hub does. */
    protected MiDiaActivity openMiDia() {
        return start(MiDiaActivity.class, new Intent(context, MiDiaActivity.class)).get();
    }

    /** Picks the role as the user does: the role button, then the spinner's entry. */
    protected static void chooseRole(MiDiaActivity miDia, int position) {
        miDia.findViewById(R.id.rolButton).performClick();
        ((Spinner) miDia.findViewById(R.id.rolSpinner)).setSelection(position);
    }

    /** Chooses the first role (PRE01, list 10) and starts the day. */
    protected static MiDiaActivity startDay(MiDiaActivity miDia) throws Exception {
        chooseRole(miDia, 1);
        waitFor(() -> miDia.listView.getCount() == 4);
        miDia.findViewById(R.id.btnIniciarDia).performClick();
        waitFor(() -> miDia.iniciado);
        return miDia;
    }
}
