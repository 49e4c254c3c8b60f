/*
 * Checks the package screen after setup signs in, picks role 1 and types a phone. Picking the
 * second list item and sending shows a confirmation; its positive button starts an ACTION_CALL
 * intent and then registers a record of type P, read back from the stub server's store. Sending
 * with nothing picked gives the package error and starts no activity.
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
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 14: a package picked from the list, dialled from PAQUETE_FORMATO, then registered with the server. */
public class PaquetesActivityTest extends ActivacionTestBase {

    private PaquetesActivity screen;

    @Before
    public void open() throws Exception {
        signIn("vendedor1", "clave123");
        screen = Robolectric.buildActivity(PaquetesActivity.class).setup().get();
        pickRol(screen, 1);
        type(screen, R.id.fieldTelefono, "88776655");
    }

    @Test
    public void dialsThePickedPackageAndShowsTheRegistration() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        ListView list = screen.findViewById(R.id.listView);
        // Position 1 is the second entry; the confirmation text and the stored PAQUETE value 107
        // both follow from this choice.
        shadowOf(list).performItemClick(1);
        click(screen, "Enviar");
        assertTrue(message(), message().contains("Teléfono: 88776655") && message().contains("Paquete: Internet 7 días"));
        press(AlertDialog.BUTTON_POSITIVE);

        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // getSchemeSpecificPart returns the decoded number without the tel: scheme, so the
        // trailing # is compared as is; RecargasActivityTest compares the encoded data string
        // instead.
        assertEquals("*888*4512*1*107*88776655#", call.getData().getSchemeSpecificPart());
        waitFor(() -> message().startsWith("NO. de Registro"));
        // The message pads the registration number to eight digits with leading zeros, so 42 shows
        // as 00000042.
        assertEquals(String.format("NO. de Registro: %08d", ultimoRegistro().get("REG_ID").getAsInt()), message());
        assertEquals("P", ultimoRegistro().get("TIPO").getAsString());
        assertEquals("107", ultimoRegistro().get("PAQUETE").getAsString());
    }

    @Test
    public void refusesWithoutAPackage() {
        click(screen, "Enviar");
        assertEquals(context.getString(R.string.error_paquete), message());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
