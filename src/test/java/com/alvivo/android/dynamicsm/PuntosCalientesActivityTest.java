/*
 * Tests the hot-spot screen with a fixed GPS position. The activity lists nearby spots in a
 * spinner, nearest first, fills labels for the selected spot, draws its polygon and centres the
 * map camera. Pressing Iniciar checks that the position lies inside the chosen spot. After a
 * confirmation, the server stores an INICIOS record, the spot and record id go into shared
 * preferences, and home starts as a new cleared task. Further cases cover a spot that does not
 * contain the position, no spot nearby, and denied location permission.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 23: hot spots near the location, a spot's texts and polygon, starting work only inside it. */
public class PuntosCalientesActivityTest extends AppTestBase {

    /** Signs in vendedor1 at the GPS fix (inside "Avenida Central") and opens the screen. */
    private PuntosCalientesActivity open(boolean permitted) throws Exception {
        signIn("vendedor1", "clave123");
        setLocation(9.9325, -84.0790);
        // Denial is applied before the activity is built, so it holds from the first lifecycle
        // step; both fine and coarse location are denied.
        if (!permitted) shadowOf((Application) context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(PuntosCalientesActivity.class, new Intent(context, PuntosCalientesActivity.class)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nearbySpotsThenStartInsideOpensHome() throws Exception {
        PuntosCalientesActivity activity = open(true);
        Spinner spinner = activity.findViewById(R.id.puntosSpinner);
        // The labels fill only after the location and the spot list arrive, so a non-empty
        // province label signals that loading finished.
        waitFor(() -> !text(activity, R.id.provinciaLbl).isEmpty());
        // Liberia is over 100 km away; the two San José spots come nearest first.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Avenida Central", spinner.getAdapter().getItem(0));
        assertEquals("Mall San Pedro", spinner.getAdapter().getItem(1));
        assertEquals("San José / San José / Catedral", text(activity, R.id.provinciaLbl));
        assertEquals("Bulevar de la Avenida Central, entre calles 2 y 4", text(activity, R.id.direccionLbl));
        assertEquals("Carlos Rojas Méndez", text(activity, R.id.gestorLbl));
        assertEquals("Alto tránsito peatonal de 10:00 a 18:00", text(activity, R.id.condicionLbl));
        // The map's private polygons field holds what was drawn: exactly one polygon, the selected
        // spot's four-corner outline.
        GoogleMap map = ReflectionHelpers.getField(activity, "map");
        List<?> polygons = ReflectionHelpers.getField(map, "polygons");
        assertEquals(1, polygons.size());
        assertEquals(4, ((List<?>) ReflectionHelpers.getField(polygons.get(0), "points")).size());
        CameraPosition camera = map.getCameraPosition();
        // The camera sits at zoom 18 on latitude 9.9325, the fix set in open(); selecting the
        // other spot moves it, as the next test shows.
        assertEquals(9.9325, camera.target.latitude, 1e-9);
        assertEquals(18f, camera.zoom, 0);

        click(activity, "Iniciar");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Está seguro que desea inciar labores en este punto caliente?", shadowOf(confirm).getMessage().toString());
        // Clicking the dialog's own positive button runs the confirm handler, which sends the
        // start request.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Exact equality: NEW_TASK and CLEAR_TASK must both be set and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(activity.isFinishing());
        JsonObject inicio = db().getAsJsonArray("INICIOS").get(0).getAsJsonObject();
        // PUNTO 1 is the started spot's id, and USUARIO 101 is the signed-in vendor's id.
        assertEquals("1", inicio.get("PUNTO").getAsString());
        assertEquals("101", inicio.get("USUARIO").getAsString());
        // Opens the app's preference file by name, so the keys are checked as stored rather than
        // through UserPreferences getters.
        SharedPreferences prefs = context.getSharedPreferences("com.alvivo.android.dynamicsm.PREFERENCES_KEY", Context.MODE_PRIVATE);
        assertEquals(inicio.get("ID").getAsString(), prefs.getString(UserPreferences.KEY_PUNTO_CALIENTE_ID, null));
        // The whole spot is stored as JSON text; reading its ID shows the started spot was saved.
        // If the key is missing, the default "{}" has no ID and getString throws.
        assertEquals("1", new JSONObject(prefs.getString(UserPreferences.KEY_PUNTO_CALIENTE, "{}")).getString("ID"));
    }

    @Test
    public void startOutsideTheChosenSpotIsRefused() throws Exception {
        PuntosCalientesActivity activity = open(true);
        Spinner spinner = activity.findViewById(R.id.puntosSpinner);
        waitFor(() -> spinner.getAdapter() != null);
        // Index 1 is the second-nearest spot; the wait on its address label confirms the selection
        // handler ran.
        spinner.setSelection(1);
        waitFor(() -> text(activity, R.id.direccionLbl).equals("Entrada principal del centro comercial"));
        // The camera follows the selection to the new spot's latitude.
        assertEquals(9.9220, ((GoogleMap) ReflectionHelpers.getField(activity, "map")).getCameraPosition().target.latitude, 1e-9);

        click(activity, "Iniciar");
        assertEquals("Debes estar dentro del punto caliente para poder iniciar",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refusal comes from a local check, so no activity starts and no request is stored.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, db().getAsJsonArray("INICIOS").size());
    }

    @Test
    public void startWithNoSpotNearbyIsRefused() throws Exception {
        signIn("vendedor1", "clave123");
        // No spot lies close enough to this position, so the list arrives empty.
        setLocation(9.0, -83.5);
        PuntosCalientesActivity activity = Robolectric.buildActivity(PuntosCalientesActivity.class, new Intent(context, PuntosCalientesActivity.class)).setup().get();
        Spinner spinner = activity.findViewById(R.id.puntosSpinner);
        waitFor(() -> spinner.getAdapter() != null);
        assertEquals(0, spinner.getAdapter().getCount());
        click(activity, "Iniciar");
        // With no spot to choose, the same refusal is shown as for a position outside a spot.
        assertEquals("Debes estar dentro del punto caliente para poder iniciar", message());
        assertEquals(0, db().getAsJsonArray("INICIOS").size());
    }

    @Test
    public void withoutLocationPermissionNothingLoads() throws Exception {
        PuntosCalientesActivity activity = open(false);
        // The location was never asked for: the camera never moved and the spinner stays empty.
        assertEquals(0f, ((GoogleMap) ReflectionHelpers.getField(activity, "map")).getCameraPosition().zoom, 0);
        assertNull(((Spinner) activity.findViewById(R.id.puntosSpinner)).getAdapter());
    }
}
