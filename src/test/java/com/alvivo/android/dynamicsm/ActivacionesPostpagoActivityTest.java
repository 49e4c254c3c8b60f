/*
 * Drives the postpaid activation screen as a signed-in seller. One case fills a valid phone and
 * ICC, accepts the confirmation, checks what the server recorded, and checks that the result
 * dialog's neutral button finishes the screen. The other case walks the field checks in their
 * order: empty phone, then a seven-digit phone, then an ICC one digit short. It confirms that
 * nothing reached the server.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 12: a postpaid activation sent after confirmation; the server's message closes the screen. */
public class ActivacionesPostpagoActivityTest extends ActivacionTestBase {

    /**
     * Nineteen digits; dropping the first one gives the too-short ICC that the refusal case uses.
     */
    private static final String ICC = "8950601234567890123";

    @Test
    public void sendsTheActivationAndClosesOnTheMessage() throws Exception {
        signIn("vendedor1", "clave123");
        ActivacionesPostpagoActivity screen = Robolectric.buildActivity(ActivacionesPostpagoActivity.class).setup().get();
        type(screen, R.id.fieldTelefono, "87654321");
        type(screen, R.id.fieldIcc, ICC);
        click(screen, "Enviar");
        assertEquals(context.getString(R.string.confirm_activ), message());
        press(AlertDialog.BUTTON_POSITIVE);

        // The answer arrives asynchronously, so the wait is for a dialog titled REGISTRO rather
        // than for any dialog at all.
        waitFor(() -> dialog() != null && "REGISTRO".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        // The typed 87654321 comes back in the message grouped in fours, as 8765-4321.
        assertTrue(message(), message().startsWith("Solicitud de activación postpago registrada para la línea 8765-4321"));
        assertEquals("POSTPAGO", ultimoRegistro().get("CLASE").getAsString());
        assertEquals(ICC, ultimoRegistro().get("ICC").getAsString());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusesEmptyShortPhoneAndShortIcc() throws Exception {
        signIn("vendedor1", "clave123");
        ActivacionesPostpagoActivity screen = Robolectric.buildActivity(ActivacionesPostpagoActivity.class).setup().get();
        type(screen, R.id.fieldIcc, ICC);
        click(screen, "Enviar");
        assertEquals(context.getString(R.string.error_activ_campos), message());
        type(screen, R.id.fieldTelefono, "8765432");
        click(screen, "Enviar");
        assertEquals(context.getString(R.string.error_telefono), message());
        type(screen, R.id.fieldTelefono, "87654321");
        type(screen, R.id.fieldIcc, ICC.substring(1));
        click(screen, "Enviar");
        assertEquals(context.getString(R.string.error_icc), message());
        assertEquals(0, registros().size());
    }
}
