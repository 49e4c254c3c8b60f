/*
 * Tests the top-up screen after setup signs in, picks role 1 and types a phone. A valid amount
 * shows a confirmation. Its positive button starts a tel: call intent and registers a record of
 * type R, whose number appears in a dialog titled REGISTRO. The second case walks through the
 * amount checks. It then shows that without the call permission, confirming asks for it instead of
 * dialling and registers nothing.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 13: a top-up dialled as the USSD code from RECARGA_FORMATO, then registered with the server. */
public class RecargasActivityTest extends ActivacionTestBase {

    private RecargasActivity screen;

    @Before
    public void open() throws Exception {
        signIn("vendedor1", "clave123");
        screen = Robolectric.buildActivity(RecargasActivity.class).setup().get();
        pickRol(screen, 1);
        type(screen, R.id.fieldTelefono, "88776655");
    }

    @Test
    public void dialsTheTopUpAndShowsTheRegistration() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        type(screen, R.id.fieldMonto, "1000");
        click(screen, "Enviar");
        assertTrue(message(), message().contains("Teléfono: 88776655") && message().contains("Monto: 1000"));
        press(AlertDialog.BUTTON_POSITIVE);

        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // getDataString keeps the encoded form, so the code's final # appears as %23.
        assertEquals("tel:*888*4512*88776655*1000%23", call.getDataString());
        waitFor(() -> message().startsWith("NO. de Registro"));
        assertEquals("REGISTRO", String.valueOf(shadowOf(dialog()).getTitle()));
        // The stub server's record id, padded to eight digits, so 7 shows as 00000007.
        assertEquals(String.format("NO. de Registro: %08d", ultimoRegistro().get("REG_ID").getAsInt()), message());
        assertEquals("R", ultimoRegistro().get("TIPO").getAsString());
        assertEquals("1000", ultimoRegistro().get("MONTO").getAsString());
        assertEquals("4512", ultimoRegistro().get("COD_RECARGA").getAsString());
    }

    @Test
    public void refusesASmallAmountAndAsksForThePhonePermission() throws Exception {
        type(screen, R.id.fieldMonto, "499");
        click(screen, "Enviar");
        // 499 is refused; the later run with 500 reaches the confirmation, so 500 is the least
        // amount accepted.
        assertEquals("El monto de recarga debe ser superior a 500 colones.", message());
        // An eleven-digit amount gets a different error from the too-small one.
        type(screen, R.id.fieldMonto, "99999999999");
        click(screen, "Enviar");
        assertEquals("El monto de recarga no es válido.", message());

        type(screen, R.id.fieldMonto, "500");
        click(screen, "Enviar");
        press(AlertDialog.BUTTON_POSITIVE);
        // CALL_PHONE was never granted in this case, so confirming requests the permission instead
        // of calling.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CALL_PHONE, asked[0]);
        // Robolectric records the permission request as a started activity with this action; no
        // call intent follows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // No call was made, so nothing was registered.
        assertEquals(0, registros().size());
    }
}
