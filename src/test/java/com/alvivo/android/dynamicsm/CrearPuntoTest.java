/*
 * Checks the create-a-point screen against the stub server. Each test starts signed in with a GPS
 * fix and the screen already open. The first test drags the marker, enters the form and a QR code,
 * then expects a new LUGARES row with the dragged position and a cleared form. The other two tests
 * expect a refusal dialog and an unchanged LUGARES count when there is no fix or no QR code.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Job 21: Crear punto places the marker at the location and saves the point with its QR code. */
public class CrearPuntoTest extends ScreensTestBase {

    /**
     * The controller is kept, not just the activity, so a test can pause and resume the screen.
     */
    private ActivityController<CrearPuntoActivity> controller;
    private CrearPuntoActivity punto;

    @Before
    public void open() throws Exception {
        signIn("vendedor1", "clave123");
        setLocation(9.9400, -84.0700);
        controller = start(CrearPuntoActivity.class, new Intent(context, CrearPuntoActivity.class));
        punto = controller.get();
    }

    private void fill(String nombre, String contacto, String telefono) {
        ((EditText) punto.findViewById(R.id.fieldNombre)).setText(nombre);
        ((EditText) punto.findViewById(R.id.fieldContacto)).setText(contacto);
        ((EditText) punto.findViewById(R.id.fieldTelefono)).setText(telefono);
    }

    @Test
    public void draggedMarkerAndScannedQrAreSaved() throws Exception {
        assertEquals(new LatLng(9.9400, -84.0700), punto.marker.getPosition());
        assertEquals(new LatLng(9.9400, -84.0700), punto.map.getCameraPosition().target);
        punto.marker.setPosition(new LatLng(9.9412, -84.0688));
        // Setting the position does not fire the drag callback, so the test calls it as the map
        // would; the saved LAT/LON should then be 9.9412/-84.0688, not the first fix.
        punto.onMarkerDragEnd(punto.marker);

        fill("Súper La Paz", "Rosa Brenes", "22556677");
        punto.findViewById(R.id.btnScanner).performClick();
        assertEquals(QrScannerActivity.class.getName(), shadowOf(punto).getNextStartedActivity().getComponent().getClassName());
        // Saving the code, then pausing and resuming the screen, reproduces a return from the
        // scanner.
        new UserPreferences(context).saveBarcodeResult("PDV-0100");
        controller.pause().resume();
        click(punto, "Registrar punto");

        assertEquals("Punto de Venta registrado!", dialogMessage());
        JsonArray lugares = db().getAsJsonArray("LUGARES");
        // The newly registered point is the last row in LUGARES.
        JsonObject nuevo = lugares.get(lugares.size() - 1).getAsJsonObject();
        assertEquals("Súper La Paz", nuevo.get("NOMBRE").getAsString());
        assertEquals("PDV-0100", nuevo.get("QR").getAsString());
        assertEquals(9.9412, nuevo.get("LAT").getAsDouble(), 1e-9);
        assertEquals(-84.0688, nuevo.get("LON").getAsDouble(), 1e-9);
        assertEquals("101", nuevo.get("USUARIO").getAsString());
        assertEquals("", ((EditText) punto.findViewById(R.id.fieldNombre)).getText().toString());
        assertEquals("", ((EditText) punto.findViewById(R.id.fieldTelefono)).getText().toString());
    }

    @Test
    public void savingWithNoFixIsRefused() throws Exception {
        // GPS and network are turned off before a second screen is started, because the one from
        // open already got a fix.
        locationOff();
        new UserPreferences(context).saveBarcodeResult("PDV-0100");
        punto = start(CrearPuntoActivity.class, new Intent(context, CrearPuntoActivity.class)).get();
        fill("Súper La Paz", "", "22556677");
        click(punto, "Registrar punto");
        assertEquals("No se pudo obtener tu ubicación. Asegurate que el GPS esta activado vuelve a ingresar.", dialogMessage());
        // Four rows, the count before any point is added, shows nothing was saved.
        assertEquals(4, db().getAsJsonArray("LUGARES").size());
    }

    @Test
    public void missingQrIsRefused() throws Exception {
        // No QR code was saved in this test, so only the missing QR can cause the refusal; the
        // contact field is not part of the rule.
        fill("Súper La Paz", "", "22556677");
        click(punto, "Registrar punto");
        assertEquals("Debés llenar el nombre, teléfono y scanear el código QR del punto para continuar.", dialogMessage());
        assertEquals(4, db().getAsJsonArray("LUGARES").size());
    }
}
