/*
 * Tests the visits screen opened from a started Mi día. It lists the points of sale near the
 * current location and registers a visit for the selected point with the day id and location.
 * Registering is refused when no point is selected or no location fix is available. A scanned QR
 * code, read from preferences when the screen resumes, narrows the list to its point.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Job 20: Mis visitas lists the points of sale near the location or by QR, and registers a visit. */
public class MisVisitasTest extends ScreensTestBase {

    /**
     * The day's screen is kept so the visit's day id can be compared with it.
     */
    private MiDiaActivity miDia;
    private ActivityController<MisVisitasActivity> controller;
    private MisVisitasActivity visitas;

    @Before
    public void openFromMiDia() throws Exception {
        signIn("vendedor1", "clave123");
        setLocation(9.9325, -84.0795);
        miDia = startDay(openMiDia());
        click(miDia, "Mis visitas");
        controller = follow(miDia, MisVisitasActivity.class);
        visitas = controller.get();
    }

    private String name(int position) {
        View row = visitas.listView.getAdapter().getView(position, null, visitas.listView);
        return ((TextView) row.findViewById(R.id.label1)).getText().toString();
    }

    @Test
    public void selectedNearbyPointGetsTheVisit() throws Exception {
        waitFor(() -> visitas.adapter != null);
        assertEquals(3, visitas.listView.getCount());
        assertEquals("Pulpería La Esquina", name(0));
        assertEquals("Celulares San Pedro", name(2));

        // Selects position 1, the second listed point, through the list's item-click path.
        visitas.listView.performItemClick(null, 1, 1);
        click(visitas, "Registrar visita");
        assertEquals("Visita registrada!", dialogMessage());
        JsonObject visita = db().getAsJsonArray("VISITAS").get(0).getAsJsonObject();
        // Position 1 maps to place id 2, and the visit carries the started day's id and the
        // latitude with six decimals.
        assertEquals("2", visita.get("LUGAR").getAsString());
        assertEquals(miDia.diaId, visita.get("DIA").getAsString());
        assertEquals("9.932500", visita.get("LAT").getAsString());
        // After a successful registration the selection is cleared to -1.
        assertEquals(-1, visitas.adapter.selectedPosition);
    }

    @Test
    public void registeringWithNoPointSelectedIsRefused() throws Exception {
        waitFor(() -> visitas.adapter != null);
        click(visitas, "Registrar visita");
        assertEquals("Debes seleccionar un Punto de Venta para poder hacer el registro de visita.", dialogMessage());
        assertEquals(0, db().getAsJsonArray("VISITAS").size());
    }

    @Test
    public void registeringWithNoFixIsRefused() throws Exception {
        waitFor(() -> visitas.adapter != null);
        visitas.listView.performItemClick(null, 1, 1);
        // The fix is dropped and the screen resumed, so the selection remains but the location
        // does not.
        locationOff();
        controller.pause().resume();
        click(visitas, "Registrar visita");
        assertEquals("No se pudo obtener tu ubicación. Asegurate que el GPS esta activado vuelve a ingresar.", dialogMessage());

        // Opened with no fix: no places were asked for.
        MisVisitasActivity sinLugares = start(MisVisitasActivity.class, new Intent(context, MisVisitasActivity.class)).get();
        click(sinLugares, "Registrar visita");
        // With no list, the missing-point check is the one that refuses.
        assertEquals("Debes seleccionar un Punto de Venta para poder hacer el registro de visita.", dialogMessage());
        assertEquals(0, db().getAsJsonArray("VISITAS").size());
    }

    @Test
    public void scannedQrNarrowsTheListToItsPoint() throws Exception {
        waitFor(() -> visitas.adapter != null);
        click(visitas, "Escanear QR");
        // The scanner is a separate screen, so the test skips it and stores its result directly.
        assertEquals(QrScannerActivity.class.getName(), shadowOf(visitas).getNextStartedActivity().getComponent().getClassName());
        // The stored code is what the screen reads on resume to filter the list.
        new UserPreferences(context).saveBarcodeResult("PDV-0003");
        controller.pause().resume();
        // Only the scanned code's point is left.
        waitFor(() -> visitas.listView.getCount() == 1);
        assertEquals("Celulares San Pedro", name(0));
    }
}
