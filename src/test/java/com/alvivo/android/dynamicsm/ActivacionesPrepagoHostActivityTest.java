/*
 * Walks the stepped prepaid activation host. Step 1 picks the document type, and step 2 takes the
 * photo through the camera app and the crop screen. Step 3 shows the read or typed holder data and
 * checks it against the blacklist, step 4 takes role, phone and ICC, and step 5 shows the server's
 * message. The current step is the fragment in contenedor_fragment, and the host's static loading
 * view and datosPrepago are read directly. Cases also cover double taps, recreation and failed
 * uploads.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvivo.android.dynamicsm.Fragments.PrePago.PrePagoPaso2TomaFotoFragment;
import com.alvivo.android.dynamicsm.Fragments.PrePago.PrePagoPaso3VerificaDatosDocumento;
import com.alvivo.android.dynamicsm.Fragments.PrePago.PrePagoPaso4ErrorSutel;
import com.alvivo.android.dynamicsm.Fragments.PrePago.PrePagoPaso5ResultadoExitoso;
import com.alvivo.android.dynamicsm.utils.ImageCache;
import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 10: the prepaid activation in steps: document, photo read into the data, blacklist check, line, result. */
public class ActivacionesPrepagoHostActivityTest extends ActivacionTestBase {

    private static final String ICC = "8950601234567890123";
    /**
     * Kept so a case can recreate the host; host must then be fetched again from it.
     */
    private ActivityController<ActivacionesPrepagoHostActivity> controller;
    private ActivacionesPrepagoHostActivity host;

    /** Camera permission only: from Android 13 on, storage permission is never granted. */
    @Before
    public void open() throws Exception {
        signIn("vendedor1", "clave123");
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(ActivacionesPrepagoHostActivity.class, new Intent(context, ActivacionesPrepagoHostActivity.class)).setup();
        host = controller.get();
    }

    private Fragment paso() {
        return host.getSupportFragmentManager().findFragmentById(R.id.contenedor_fragment);
    }

    /**
     * Idling the main looper after the tap lets posted work, such as a step change, run before the
     * case looks at the screen.
     */
    private void click(int id) {
        host.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two taps before the first one's step change runs. */
    private void dobleClick(int id) {
        // The step must change only once, even though the second tap still finds the same button.
        host.findViewById(id).performClick();
        host.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String texto(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    /** Steps 1 and 2: the document type, then the photo through the camera app and the crop screen. */
    private void documentoYFoto(int tipo, Bitmap photo) throws Exception {
        click(tipo);
        click(R.id.btnSiguente);
        foto(photo);
    }

    /**
     * The crop activity is built from the host's intent and its result handed back by hand, since
     * Robolectric does not run activities that are started for a result.
     */
    private void foto(Bitmap photo) throws Exception {
        click(R.id.btnTomarFoto);
        fotografiar(host, photo);
        Intent crop = shadowOf(host).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        click(cropper, "Recortar");
        shadowOf(host).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** Waits for step 3, and for the blacklist check it starts when it opens with the read data. */
    private void esperarPaso3() throws InterruptedException {
        // Step 3 appears before the blacklist check it starts has answered, so both conditions are
        // needed.
        waitFor(() -> paso() instanceof PrePagoPaso3VerificaDatosDocumento && ActivacionesPrepagoHostActivity.loading.getParent() == null);
    }

    /** Steps 1 and 2 for "Otros": the photo is only uploaded; Siguiente then opens step 3 empty. */
    private void otrosHastaPaso3() throws Exception {
        documentoYFoto(R.id.bntOtrosDocumentos, documento(false, "PERMISO DE TRABAJO"));
        // For Otros, the upload's success message is the only sign that step 2 is done.
        waitFor(() -> message().startsWith("Se ha cargado la foto correctamente"));
        click(R.id.btnSiguente);
    }

    /** Step 3 typed by hand, checked against the blacklist, then Siguiente. */
    private void datosAMano(String id) throws InterruptedException {
        validadosAMano(id);
        click(R.id.btnSiguente);
    }

    /** Step 3 typed by hand and checked against the blacklist. */
    private void validadosAMano(String id) throws InterruptedException {
        type(host, R.id.fieldNumeroDocumento, id);
        type(host, R.id.fieldNombre, "ANA");
        type(host, R.id.fieldApellido1, "ROJAS");
        type(host, R.id.fieldApellido2, "VEGA");
        click(R.id.btnValidar);
        waitFor(() -> ActivacionesPrepagoHostActivity.loading.getParent() == null);
    }

    /** Step 4: role, phone and ICC, Siguiente, and the confirmation accepted. */
    private void lineaConfirmada() throws InterruptedException {
        pickRol(host, 1);
        type(host, R.id.fieldTelefono, "87654321");
        type(host, R.id.fieldIcc, ICC);
        click(R.id.btnSiguiente);
        // Step 4's Siguiente first asks for confirmation with confirm_activ; nothing is sent
        // before the positive button.
        assertEquals(context.getString(R.string.confirm_activ), message());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> paso() instanceof PrePagoPaso5ResultadoExitoso);
    }

    @Test
    public void activatesTheLineOfTheReadIdCard() throws Exception {
        // documento(true, ...) rotates the card a quarter turn, so the reading must cope with a
        // portrait photo. The ID 1 0234 0567 comes out as 102340567.
        documentoYFoto(R.id.btnCedulaNacional, documento(true, "REPUBLICA DE COSTA RICA", "1 0234 0567",
                "NOMBRE: JUAN CARLOS", "1er APELLIDO: PEREZ", "2do APELLIDO: MORA"));
        esperarPaso3();
        assertEquals("102340567", texto(R.id.fieldNumeroDocumento));
        assertEquals("JUAN CARLOS", texto(R.id.fieldNombre));
        assertEquals("PEREZ", texto(R.id.fieldApellido1));
        assertEquals("MORA", texto(R.id.fieldApellido2));
        // Validar again on the validated ID sends nothing and leaves no loading indicator.
        click(R.id.btnValidar);
        // The loading view is checked right after the idle, with no wait, because no request
        // should have been started.
        assertNull(ActivacionesPrepagoHostActivity.loading.getParent());
        click(R.id.btnSiguente);
        lineaConfirmada();

        JsonObject r = ultimoRegistro();
        assertEquals("ACT PRE01 102340567 87654321 JUAN CARLOS PEREZ MORA", r.get("TEXTO").getAsString());
        // TIPO_CEDULA records the label of the chosen document type.
        assertEquals("Cédula Nacional", r.get("TIPO_CEDULA").getAsString());
        assertNotNull(server.image(r.get("FOTO").getAsString()));
        assertTrue(texto(R.id.lblMensaje), texto(R.id.lblMensaje).startsWith("Activación registrada: línea 8765-4321, SIM " + ICC));
        // Back on the result step is ignored: the step stays and the host does not finish.
        click(host, "Atrás");
        assertTrue(paso() instanceof PrePagoPaso5ResultadoExitoso);
        assertFalse(host.isFinishing());
    }

    @Test
    public void idReadWithoutNameIsCompletedFromTheRegistry() throws Exception {
        // The card shows only the NOMBRE label with nothing after it, so the name and both
        // surnames come from the server's registry for 109870654.
        documentoYFoto(R.id.btnCedulaNacional, documento(true, "REPUBLICA DE COSTA RICA", "1 0987 0654", "NOMBRE"));
        esperarPaso3();
        assertEquals("109870654", texto(R.id.fieldNumeroDocumento));
        assertEquals("MARIA FERNANDA", texto(R.id.fieldNombre));
        assertEquals("SOLIS", texto(R.id.fieldApellido1));
        assertEquals("MORA", texto(R.id.fieldApellido2));
    }

    @Test
    public void otrosSkipsTheReading() throws Exception {
        otrosHastaPaso3();
        assertTrue(paso() instanceof PrePagoPaso3VerificaDatosDocumento);
        // Otros leaves the ID field empty, and Validar with no ID refuses without starting a
        // request.
        assertEquals("", texto(R.id.fieldNumeroDocumento));
        click(R.id.btnValidar);
        assertEquals(context.getString(R.string.error_falta_identificacion), message());
        assertNull(ActivacionesPrepagoHostActivity.loading.getParent());
        datosAMano("304560123");
        lineaConfirmada();
        JsonObject r = ultimoRegistro();
        assertEquals("Otros", r.get("TIPO_CEDULA").getAsString());
        assertEquals("ACT PRE01 304560123 87654321 ANA ROJAS VEGA", r.get("TEXTO").getAsString());
        assertNotNull(server.image(r.get("FOTO").getAsString()));
    }

    @Test
    public void blacklistedIdGoesToTheSutelError() throws Exception {
        otrosHastaPaso3();
        // This ID is on the server's blacklist, so Siguiente after validation opens the error step
        // instead of step 4.
        datosAMano("111111111");
        assertTrue(paso() instanceof PrePagoPaso4ErrorSutel);
        // Regresar on the error step returns to step 3, where the data can be corrected.
        click(host, "Regresar");
        assertTrue(paso() instanceof PrePagoPaso3VerificaDatosDocumento);
    }

    @Test
    public void failedUploadKeepsTheActivationAndItsImageForLater() throws Exception {
        // Every request fails while this base URL is set. It is restored once the keep-image
        // question shows, so only the photo upload fails.
        System.setProperty("dynamicsm.baseUrl", server.baseUrl() + "fuera-de-servicio?");
        Bitmap photo = documento(false, "1 0234 0567");
        documentoYFoto(R.id.btnCedulaNacional, photo);
        waitFor(() -> message().equals(context.getString(R.string.confirm_guardar_imagen)));
        System.setProperty("dynamicsm.baseUrl", server.baseUrl());
        // Accepting keeps the image in ImageCache and the activation among the offline ones.
        press(AlertDialog.BUTTON_POSITIVE);
        click(R.id.btnSiguente);
        datosAMano("304560123");
        lineaConfirmada();

        JsonObject r = ultimoRegistro();
        assertEquals("PENDIENTE", r.get("FOTO").getAsString());
        JSONObject pendiente = new UserPreferences(context).getOfflineActivations().getJSONObject(0);
        // The queued entry carries the registration's ACT_ID and the ImageCache name of the photo,
        // whose width matches the original.
        assertEquals(r.get("ACT_ID").getAsString(), pendiente.getString("ACT_ID"));
        assertEquals(photo.getWidth(), new ImageCache(context).getSavedBitmap(pendiente.getString("IMG")).getWidth());
    }

    @Test
    public void nextTappedTwiceOpensEachStepOnce() throws Exception {
        click(R.id.bntOtrosDocumentos);
        // Two fast taps on Siguiente must still land on step 2, not skip past it.
        dobleClick(R.id.btnSiguente);
        assertTrue(paso() instanceof PrePagoPaso2TomaFotoFragment);
        foto(documento(false, "PERMISO DE TRABAJO"));
        waitFor(() -> message().startsWith("Se ha cargado la foto correctamente"));
        dobleClick(R.id.btnSiguente);
        validadosAMano("304560123");
        dobleClick(R.id.btnSiguente);
        // Two confirmations accepted: two answers, one result step and no loading indicator left.
        pickRol(host, 1);
        type(host, R.id.fieldTelefono, "87654321");
        type(host, R.id.fieldIcc, ICC);
        // The root's child count before the sends; a loading view left attached would raise it.
        int vistas = ActivacionesPrepagoHostActivity.root.getChildCount();
        click(R.id.btnSiguiente);
        AlertDialog primera = dialog();
        // A second tap opens a second confirmation while the first is still open, so accepting
        // both sends twice.
        click(R.id.btnSiguiente);
        primera.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> registros().size() == 2 && ActivacionesPrepagoHostActivity.loading.getParent() == null);
        assertTrue(paso() instanceof PrePagoPaso5ResultadoExitoso);
        // Both answers arrived and both loading views were removed, leaving the same number of
        // children as before.
        assertEquals(vistas, ActivacionesPrepagoHostActivity.root.getChildCount());
    }

    @Test
    public void recreatedHostKeepsTheStepAndItsData() throws Exception {
        click(R.id.btnPasaporte);
        click(R.id.btnSiguente);
        // Recreation must restore the step-2 fragment once rather than add a second copy, and must
        // keep the document type in datosPrepago.
        controller.recreate();
        host = controller.get();
        assertEquals(1, host.getSupportFragmentManager().getFragments().size());
        assertTrue(paso() instanceof PrePagoPaso2TomaFotoFragment);
        assertEquals("Pasaporte", ActivacionesPrepagoHostActivity.datosPrepago.getString("tipoCedula"));
    }

    @Test
    public void lineStepRefusesMissingOrWrongData() throws Exception {
        otrosHastaPaso3();
        datosAMano("304560123");
        click(R.id.btnSiguiente);
        // Step 4 checks the phone and ICC for emptiness first, each with its own message. Phone
        // length, ICC length and role come after.
        assertEquals("El número telefonico no puede estar vacío.", message());
        // A seven-digit phone passes the empty check; its length is refused only once the ICC is
        // filled.
        type(host, R.id.fieldTelefono, "8765432");
        click(R.id.btnSiguiente);
        assertEquals("El ICC no puede estar vacío.", message());
        type(host, R.id.fieldIcc, ICC);
        click(R.id.btnSiguiente);
        assertEquals(context.getString(R.string.error_telefono), message());
        type(host, R.id.fieldTelefono, "87654321");
        type(host, R.id.fieldIcc, ICC.substring(1));
        click(R.id.btnSiguiente);
        assertEquals(context.getString(R.string.error_icc), message());
        type(host, R.id.fieldIcc, ICC);
        click(R.id.btnSiguiente);
        assertEquals(context.getString(R.string.error_rol), message());
        // None of these refusals reaches the server.
        assertEquals(0, registros().size());
    }
}
