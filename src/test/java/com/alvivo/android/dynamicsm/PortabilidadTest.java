/*
 * Exercises the portability hub and its three forms. Each form is opened from the hub by button
 * text, filled, sent and confirmed on the dialog's positive button, then followed to the shared
 * result screen. There the title and text are checked against what the stub server stored in NIPS
 * and PORTABILIDADES. requestNip must run before the portability case, since that request has to
 * quote the NIP the server generated. Validation failures show an alert titled Alerta before any
 * confirmation and leave NIPS empty.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

/** Job 17: the portability hub's NIP request, prepaid portability and query, and their result screen. */
public class PortabilidadTest extends ScreensTestBase {

    private PortabilidadHomeActivity hub;

    @Before
    public void openHub() throws Exception {
        signIn("vendedor1", "clave123");
        hub = start(PortabilidadHomeActivity.class, new Intent(context, PortabilidadHomeActivity.class)).get();
    }

    /**
     * Clicks a hub button and returns the activity the hub started for it, typed as the expected
     * screen class.
     */
    private <T extends Activity> T open(String button, Class<T> screen) {
        click(hub, button);
        return follow(hub, screen).get();
    }

    /** Sends the form, confirms and waits for the result screen, returning its title and text. */
    private PortabilidadResultadoActivity send(Activity screen, String button) throws Exception {
        click(screen, button);
        press(AlertDialog.BUTTON_POSITIVE);
        // The server answer comes later, so the test polls until the form has started another
        // activity and only then follows it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return follow(screen, PortabilidadResultadoActivity.class).get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private PortabilidadResultadoActivity requestNip(String telefono) throws Exception {
        SolicitudNipActivity nip = open("Solicitud de NIP", SolicitudNipActivity.class);
        type(nip, R.id.fieldTelefono, telefono);
        click(nip, "Kolbi");
        PortabilidadResultadoActivity result = send(nip, "Solicitar NIP");
        // The NIP comes from the server's store, so the expected text is built from the stored
        // value rather than a fixed one.
        JsonObject stored = db().getAsJsonArray("NIPS").get(0).getAsJsonObject();
        assertEquals("Solicitud NIP", text(result, R.id.titulo));
        assertEquals("Se solicitó a Kölbi el NIP de portabilidad del número " + telefono + ". El cliente lo recibe por SMS: "
                + stored.get("NIP").getAsString() + ".", text(result, R.id.resultado));
        // The stored operator is the form's constant behind the operator button clicked above, not
        // the button's label.
        assertEquals(SolicitudNipActivity.OP_KOLBI, stored.get("OPERADOR").getAsString());
        return result;
    }

    @Test
    public void nipRequestShowsServerTextAndHomeButtonReturnsHome() throws Exception {
        PortabilidadResultadoActivity result = requestNip("88001122");
        click(result, "Inicio");
        Intent home = shadowOf(result).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Besides starting home with CLEAR_TASK set, the result screen finishes itself.
        assertTrue(result.isFinishing());
    }

    @Test
    public void prepaidPortabilityWithTheNipAndWithAWrongOne() throws Exception {
        requestNip("88001122");
        // Reads the NIP the server generated in requestNip so the valid attempt can use it.
        String nip = db().getAsJsonArray("NIPS").get(0).getAsJsonObject().get("NIP").getAsString();
        // Picks a NIP that is sure to be wrong: 0000, or 1111 when the real one is 0000.
        String wrong = nip.equals("0000") ? "1111" : "0000";

        PortabilidadPrepagoActivity porta = open("Portabilidad prepago", PortabilidadPrepagoActivity.class);
        type(porta, R.id.fieldTelefonoP, "88001122");
        type(porta, R.id.fieldTelefonoM, "60001122");
        type(porta, R.id.fieldNip, wrong);
        click(porta, "Kolbi");
        click(porta, "Enviar");
        // This error comes from the server after confirming, unlike the local refusals, so the
        // confirmation is pressed first and nothing gets stored.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("El NIP u operador no corresponde al número 88001122.", dialogMessage());
        assertEquals(0, db().getAsJsonArray("PORTABILIDADES").size());

        dialog().dismiss();
        // The form keeps its other fields and chosen operator, so only the NIP is retyped for the
        // second attempt.
        type(porta, R.id.fieldNip, nip);
        PortabilidadResultadoActivity result = send(porta, "Enviar");
        assertEquals("Portabilidad Prepago", text(result, R.id.titulo));
        // This is the first entry in PORTABILIDADES, and the text quotes request number 1.
        assertEquals("Solicitud de portabilidad NO. 1 registrada: el número 88001122 de Kölbi pasará a la línea prepago 60001122.",
                text(result, R.id.resultado));
        JsonObject stored = db().getAsJsonArray("PORTABILIDADES").get(0).getAsJsonObject();
        assertEquals("60001122", stored.get("TELEFONO_M").getAsString());

        PortabilidadConsultaActivity consulta = open("Consulta de portabilidad", PortabilidadConsultaActivity.class);
        type(consulta, R.id.fieldTelefono, "60001122");
        result = send(consulta, "Consultar");
        assertEquals("Consulta Portabilidad", text(result, R.id.titulo));
        // Only the end of the query text is fixed; the full text is passed as the failure message
        // so a mismatch shows all of it.
        assertTrue(text(result, R.id.resultado), text(result, R.id.resultado).endsWith("Estado: En trámite."));
    }

    /** Shows the alert the form's check gives, which must come before any confirmation. */
    private static String refusal(Activity screen, String button) throws Exception {
        // No positive button is pressed here: the check must refuse before any confirmation would
        // appear, so the latest dialog is already the alert.
        click(screen, button);
        String message = dialogMessage();
        assertEquals("Alerta", shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        return message;
    }

    @Test
    public void formsRefuseMissingOperatorEmptyFieldAndWrongLength() throws Exception {
        SolicitudNipActivity nip = open("Solicitud de NIP", SolicitudNipActivity.class);
        type(nip, R.id.fieldTelefono, "88001122");
        assertEquals("Debes seleccionar un operador", refusal(nip, "Solicitar NIP"));
        // Picking an operator and clearing the number reaches the next check, showing the operator
        // is checked before empty fields.
        click(nip, "Claro");
        type(nip, R.id.fieldTelefono, "");
        assertEquals("Debes llenar todos los campos.", refusal(nip, "Solicitar NIP"));
        // Seven digits pass the empty check but fail the eight-digit length rule.
        type(nip, R.id.fieldTelefono, "8800112");
        assertEquals("El número de teléfono debe ser de 8 dígitos.", refusal(nip, "Solicitar NIP"));

        PortabilidadPrepagoActivity porta = open("Portabilidad prepago", PortabilidadPrepagoActivity.class);
        type(porta, R.id.fieldTelefonoP, "88001122");
        type(porta, R.id.fieldTelefonoM, "60001122");
        click(porta, "Claro");
        // The NIP field is left empty, which is why the prepaid form reports missing fields.
        assertEquals("Debes llenar todos los campos.", refusal(porta, "Enviar"));

        PortabilidadConsultaActivity consulta = open("Consulta de portabilidad", PortabilidadConsultaActivity.class);
        // Nine digits fail the same length rule as seven.
        type(consulta, R.id.fieldTelefono, "600011223");
        assertEquals("El número de teléfono debe ser de 8 dígitos.", refusal(consulta, "Consultar"));
        // None of the refused requests reached the server's store.
        assertEquals(0, db().getAsJsonArray("NIPS").size());
    }
}
