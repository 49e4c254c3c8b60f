/*
 * Each case types an address into fieldCorreo on a fresh screen, clicks Validar, waits for a
 * dialog and returns its message. With a well-formed address, the server's database also ends up
 * with that address as the first user's EMAIL. An empty field gets the alert, and EMAIL stays
 * unset.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the address goes to the server and its RESULT is shown; an empty field is refused. */
public class ValidarCorreoActivityTest extends ScreenTestBase {

    private String resultFor(String address) throws Exception {
        ValidarCorreoActivity screen = Robolectric.buildActivity(ValidarCorreoActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.fieldCorreo)).setText(address);
        click(screen, "Validar");
        // The result arrives after the click rather than during it, so the helper polls until a
        // dialog is there.
        waitFor(() -> dialog() != null);
        return dialogMessage();
    }

    @Test
    public void showsServersResultForWellFormedAndMalformedAddress() throws Exception {
        signIn("vendedor1", "clave123");
        assertEquals("El correo laura.vargas@ventas.example es válido.", resultFor("laura.vargas@ventas.example"));
        assertEquals("laura.vargas@ventas.example", db().getAsJsonArray("USUARIOS").get(0).getAsJsonObject().get("EMAIL").getAsString());
        // The first dialog is dismissed so that the second call waits for a dialog of its own
        // instead of reading this one's message.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A malformed address still gets an answer from the server, which names the address it was
        // given.
        assertEquals("El correo laura.vargas@ no tiene un formato válido.", resultFor("laura.vargas@"));
    }

    @Test
    public void emptyFieldShowsAlert() throws Exception {
        signIn("vendedor1", "clave123");
        assertEquals("El campo de texto no puede estar vacío", resultFor(""));
        // The empty field is refused without the server storing anything for the user.
        assertFalse(db().getAsJsonArray("USUARIOS").get(0).getAsJsonObject().has("EMAIL"));
    }
}
