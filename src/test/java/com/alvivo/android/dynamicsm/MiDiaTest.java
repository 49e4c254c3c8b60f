/*
 * Covers the Mi día screen. Picking a role loads its task list, and starting the day records it on
 * the server with the role's list and location. Each task toggle is saved at once on the server
 * and locally. Ending the day closes it and clears the local state, and a reopened screen restores
 * a started day from preferences. A role without tasks cannot start a day, and a camera photo
 * taken while the day is open is uploaded to it.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.ui.EstadoButton;
import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

import java.io.FileOutputStream;
import java.io.OutputStream;

/** Job 19: Mi día's role, tasks, start, task toggles, end, and the day's photo. */
public class MiDiaTest extends ScreensTestBase {

    @Before
    public void signInWithLocation() throws Exception {
        signIn("vendedor1", "clave123");
        // Starting a day needs a location, whose latitude is later stored with six decimals.
        setLocation(9.9325, -84.0795);
    }

    private static View row(MiDiaActivity miDia, int position) {
        return miDia.listView.getAdapter().getView(position, null, miDia.listView);
    }

    private JsonObject day() {
        return db().getAsJsonArray("DIAS").get(0).getAsJsonObject();
    }

    @Test
    public void startToggleAndEndTheDay() throws Exception {
        MiDiaActivity miDia = openMiDia();
        pickRol(miDia, 1);
        // Role position 1 has four tasks, and their toggles stay disabled until the day is
        // started.
        waitFor(() -> miDia.listView.getCount() == 4);
        assertEquals("1. Abrir el punto de venta", ((TextView) row(miDia, 0).findViewById(R.id.label1)).getText().toString());
        assertFalse(row(miDia, 0).findViewById(R.id.selector).isEnabled());

        startDay(miDia);
        // The server saved the role's list id 10 and the latitude formatted as 9.932500.
        assertEquals("10", day().get("LISTA").getAsString());
        assertEquals("9.932500", day().get("LAT").getAsString());
        // The new day's server id is kept locally, so later toggles and the end of the day refer
        // to it.
        assertEquals(day().get("ID").getAsString(), new UserPreferences(context).getDiaId());
        assertFalse(miDia.findViewById(R.id.rolSpinner).isEnabled());

        row(miDia, 1).findViewById(R.id.selector).performClick();
        // Toggling the second task sends task 1002 as done, and the test waits until the server
        // has recorded it.
        waitFor(() -> day().getAsJsonObject("TAREAS").has("1002"));
        assertEquals("1", day().getAsJsonObject("TAREAS").get("1002").getAsString());
        assertEquals("1", new UserPreferences(context).getMiDia().getJSONArray("TAREAS").getJSONObject(1).getString("ESTADO"));

        MiDiaActivity again = openMiDia();
        // A new instance reads the started day from preferences. It is marked started, the role is
        // selected again, and the toggled task is still on.
        assertTrue(again.iniciado);
        assertEquals(1, ((Spinner) again.findViewById(R.id.rolSpinner)).getSelectedItemPosition());
        assertTrue(((EstadoButton) row(again, 1).findViewById(R.id.selector)).estado);

        again.findViewById(R.id.btnIniciarDia).performClick();
        assertEquals("Estas seguro que quieres terminar y enviar tus tareas del día?", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !again.iniciado);
        assertEquals("CERRADO", day().get("ESTADO").getAsString());
        // Ending the day sends every task of the list: 0 for the three untouched ones and 1 for
        // task 1002.
        assertEquals(JsonParser.parseString("{'1001':'0','1002':'1','1003':'0','1004':'0'}"), day().get("TAREAS"));
        // The local day state is cleared, and the role can be chosen again.
        assertNull(new UserPreferences(context).getMiDia());
        assertTrue(again.findViewById(R.id.rolSpinner).isEnabled());
    }

    @Test
    public void roleWithoutTaskListIsRefused() throws Exception {
        MiDiaActivity miDia = openMiDia();
        pickRol(miDia, 3);
        // Role position 3 has no task list, so the list is empty and starting is refused with no
        // day saved.
        waitFor(() -> miDia.listView.getCount() == 0);
        miDia.findViewById(R.id.btnIniciarDia).performClick();
        assertEquals("Debes seleccionar un rol que tenga una lista de tareas.", dialogMessage());
        assertEquals(0, db().getAsJsonArray("DIAS").size());
    }

    @Test
    public void photoFromTheCameraIsUploadedWithTheDay() throws Exception {
        MiDiaActivity miDia = startDay(openMiDia());
        // Grants the camera permission and registers a fake camera activity for the capture
        // intent, so the photo button has something to start.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(camera, filter);

        miDia.findViewById(R.id.btnFotos).performClick();
        Intent capture = shadowOf(miDia).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Writes a JPEG into the file the screen asked the camera to fill, as a real camera would,
        // before the result is delivered.
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(miDia).receiveResult(capture, MiDiaActivity.RESULT_OK, null);

        // The upload runs after the result arrives, and the day's photo list gets one entry whose
        // stored image is not empty.
        waitFor(() -> day().getAsJsonArray("FOTOS").size() == 1);
        assertTrue(server.image(day().getAsJsonArray("FOTOS").get(0).getAsString()).length > 0);
    }
}
