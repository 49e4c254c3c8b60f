/*
 * Exercises the one-screen prepaid activation: document type, photo from the camera app, the ID
 * read from its text and validated against the server, then role, phone, ICC and the confirmed
 * send. Read text arrives either through a real photo or straight into validateDetection as a
 * recognizer-shaped Text. Cases cover a read card and a blacklisted second card, an image kept
 * when its upload fails, a failed name lookup, several card layouts, and the order of the send
 * refusals.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.time.Duration;

/** Job 11: the single-screen prepaid activation (another version's screen, started by its own intent). */
public class ActivacionesPrepagoActivityTest extends ActivacionTestBase {

    private static final String ICC = "8950601234567890123";
    private ActivacionesPrepagoActivity screen;

    /** Camera permission only: from Android 13 on, storage permission is never granted. */
    @Before
    public void open() throws Exception {
        signIn("vendedor1", "clave123");
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        screen = Robolectric.buildActivity(ActivacionesPrepagoActivity.class, new Intent(context, ActivacionesPrepagoActivity.class)).setup().get();
    }

    /**
     * Idles the main looper for 100 ms after the selection so the spinner's listener has run
     * before the case goes on. Position 1 is used by the card-reading cases and 4 by Otro.
     */
    private void tipo(int position) {
        ((Spinner) screen.findViewById(R.id.fieldTipoId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Type "Otro" with the holder's ID and name typed by hand. */
    private void otroAMano() {
        tipo(4);
        type(screen, R.id.fieldIdentificacion, "304560123");
        type(screen, R.id.fieldNombre, "ANA");
        type(screen, R.id.fieldApellido1, "ROJAS");
        type(screen, R.id.fieldApellido2, "VEGA");
    }

    private String campo(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Validation ends with the identif_validada message, so the cases wait on that text rather
     * than on the loading view.
     */
    private void waitForValidation() throws InterruptedException {
        waitFor(() -> message().equals(context.getString(R.string.identif_validada)));
    }

    @Test
    public void activatesTheLineOfTheReadIdCard() throws Exception {
        // The card is read from the photo itself. The spaced ID 3 0111 0444 fills the field as the
        // nine digits 301110444, and each name field takes the text after its label.
        tipo(1);
        click(screen, "Tomar foto");
        fotografiar(screen, documento(false, "REPUBLICA DE COSTA RICA", "3 0111 0444", "NOMBRE: LUIS DIEGO",
                "1er APELLIDO: CAMPOS", "2do APELLIDO: ARAYA"));
        waitForValidation();
        assertEquals("301110444|LUIS DIEGO|CAMPOS|ARAYA", campo(R.id.fieldIdentificacion) + "|" + campo(R.id.fieldNombre)
                + "|" + campo(R.id.fieldApellido1) + "|" + campo(R.id.fieldApellido2));

        pickRol(screen, 1);
        type(screen, R.id.fieldTelefono, "87654321");
        type(screen, R.id.fieldIcc, ICC);
        click(screen, "Enviar");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialog() != null && "REGISTRO".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        // The answer echoes the phone grouped as 8765-4321, the ICC, and the given name plus first
        // surname.
        assertTrue(message(), message().startsWith("Activación registrada: línea 8765-4321, SIM " + ICC + ", a nombre de LUIS DIEGO CAMPOS."));
        // The recorded text joins ACT, PRE01, the ID, the phone and the full name with single
        // spaces.
        assertEquals("ACT PRE01 301110444 87654321 LUIS DIEGO CAMPOS ARAYA", ultimoRegistro().get("TEXTO").getAsString());

        // A new photo of another card, on the blacklist: its ID is validated again, and refused.
        press(AlertDialog.BUTTON_NEUTRAL);
        click(screen, "Tomar foto");
        fotografiar(screen, documento(false, "REPUBLICA DE COSTA RICA", "2 0345 0678", "NOMBRE: PEDRO",
                "1er APELLIDO: PEREZ", "2do APELLIDO: PEREZ"));
        waitFor(() -> campo(R.id.fieldIdentificacion).equals("203450678"));
        click(screen, "Enviar");
        // Enviar refuses with error_validar instead of opening the confirmation.
        assertEquals(context.getString(R.string.error_validar), message());
    }

    @Test
    public void eachActivationNeedsItsOwnImage() throws Exception {
        otroAMano();
        type(screen, R.id.fieldTelefono, "87654321");
        type(screen, R.id.fieldIcc, ICC);
        pickRol(screen, 1);
        // The upload fails: the activation is sent with the image kept for later.
        System.setProperty("dynamicsm.baseUrl", server.baseUrl() + "fuera-de-servicio?");
        click(screen, "Tomar foto");
        fotografiar(screen, documento(false, "PERMISO DE TRABAJO"));
        // The screen asks whether to keep the image. The property is restored before the answer so
        // that only the upload has failed.
        waitFor(() -> message().equals(context.getString(R.string.confirm_guardar_imagen)));
        System.setProperty("dynamicsm.baseUrl", server.baseUrl());
        press(AlertDialog.BUTTON_POSITIVE);
        screen.findViewById(R.id.validarBtn).performClick();
        waitForValidation();
        click(screen, "Enviar");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialog() != null && "REGISTRO".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals("PENDIENTE", ultimoRegistro().get("FOTO").getAsString());

        // The next activation asks for its own photo, which is uploaded and not kept for later.
        type(screen, R.id.fieldTelefono, "87654322");
        click(screen, "Enviar");
        // A new phone alone is not enough: the earlier image is used up, so Enviar refuses with
        // error_falta_imagen.
        assertEquals(context.getString(R.string.error_falta_imagen), message());
        click(screen, "Tomar foto");
        fotografiar(screen, documento(false, "PERMISO DE TRABAJO"));
        // The upload runs with the loading view attached; the view's removal marks its end.
        waitFor(() -> screen.loading.getParent() == null);
        screen.findViewById(R.id.validarBtn).performClick();
        waitForValidation();
        click(screen, "Enviar");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> registros().size() == 2 && screen.loading.getParent() == null);
        assertNotNull(server.image(ultimoRegistro().get("FOTO").getAsString()));
        // Only the first, failed upload stays queued among the offline activations.
        assertEquals(1, new UserPreferences(context).getOfflineActivations().length());
    }

    @Test
    public void failedNameLookupShowsTheErrorAndClearsTheLoading() throws Exception {
        tipo(1);
        int cerrado;
        // Binding port 0 and closing the socket at once gives a local port with nothing listening,
        // so the name lookup fails with a connection error.
        try (ServerSocket socket = new ServerSocket(0)) {
            cerrado = socket.getLocalPort();
        }
        System.setProperty("dynamicsm.baseUrl", "http://localhost:" + cerrado + "/");
        // The ID line carries no name after its label, so the screen must ask the server for the
        // name.
        screen.validateDetection(texto("REPUBLICA DE COSTA RICA", "1 0987 0654", "NOMBRE"), 1);
        waitFor(() -> message().startsWith("Error de conexión con el servidor"));
        assertNull(screen.loading.getParent());
    }

    @Test
    public void readsMinorsCardAndTwoSurnamePassport() throws Exception {
        tipo(1);
        // Labels standing on their own line with the value on the next line are read as well as
        // "label: value" on one line.
        screen.validateDetection(texto("TARJETA DE IDENTIDAD DE MENORES DE EDAD", "1 1234 0567", "NOMBRE", "ANA SOFIA",
                "1er APELLIDO", "ROJAS", "2do APELLIDO", "VEGA"), 1);
        waitForValidation();
        assertEquals("ANA SOFIA|ROJAS|VEGA", campo(R.id.fieldNombre) + "|" + campo(R.id.fieldApellido1) + "|" + campo(R.id.fieldApellido2));
        // With 3 the MRZ lines are parsed. After P< and the country code, PEREZ<MORA splits into
        // the two surnames, and JUAN<CARLOS after << becomes the given names with < turned into a
        // space.
        screen.validateDetection(texto("C01234567", "P<CRIPEREZ<MORA<<JUAN<CARLOS<<<<<<<<<<<<<<<<",
                "C01234567<CRI8001014M3001015<<<<<<<<<<<<<<02"), 3);
        // No wait is needed here: the fields are already filled when validateDetection returns.
        assertEquals("JUAN CARLOS|PEREZ|MORA", campo(R.id.fieldNombre) + "|" + campo(R.id.fieldApellido1) + "|" + campo(R.id.fieldApellido2));
        // Accented letters and Ñ stay in the name.
        screen.validateDetection(texto("3 0111 0444", "NOMBRE: JOSÉ MARÍA", "1er APELLIDO: MUÑOZ"), 1);
        assertEquals("JOSÉ MARÍA|MUÑOZ", campo(R.id.fieldNombre) + "|" + campo(R.id.fieldApellido1));
    }

    @Test
    public void validateRefusals() throws Exception {
        // The send checks refuse one at a time in a fixed order: empty fields, missing image,
        // phone length, ICC length, role, then validation. Only when all pass does the
        // confirmation appear.
        click(screen, "Enviar");
        assertEquals(context.getString(R.string.error_activ_campos), message());
        otroAMano();
        type(screen, R.id.fieldTelefono, "8765432");
        type(screen, R.id.fieldIcc, ICC.substring(1));
        click(screen, "Enviar");
        // Phone and ICC are both wrong here, yet the missing image is reported first.
        assertEquals(context.getString(R.string.error_falta_imagen), message());

        click(screen, "Tomar foto");
        fotografiar(screen, documento(false, "PERMISO DE TRABAJO"));
        waitFor(() -> screen.loading.getParent() == null);
        click(screen, "Enviar");
        assertEquals(context.getString(R.string.error_telefono), message());
        type(screen, R.id.fieldTelefono, "87654321");
        click(screen, "Enviar");
        assertEquals(context.getString(R.string.error_icc), message());
        type(screen, R.id.fieldIcc, ICC);
        click(screen, "Enviar");
        assertEquals(context.getString(R.string.error_rol), message());
        pickRol(screen, 1);
        click(screen, "Enviar");
        // Data typed by hand still needs Validar before it can be sent.
        assertEquals(context.getString(R.string.error_validar), message());
        screen.findViewById(R.id.validarBtn).performClick();
        waitForValidation();
        click(screen, "Enviar");
        assertEquals(context.getString(R.string.confirm_activ), message());
        assertEquals(0, registros().size());
    }
}
