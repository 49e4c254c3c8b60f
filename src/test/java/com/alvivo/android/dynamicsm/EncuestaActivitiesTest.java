/*
 * Walks the survey screens by tapping answers and following each intent the app starts. Each
 * answered screen is first checked to refuse an empty "Siguiente". The survey is then saved on P8,
 * and the test checks that Mi día opens as a fresh task and compares what the server recorded, as
 * a JsonObject (key order ignored), against the expected answers. The hot-spot run passes through
 * every screen. The sweep run answers no twice and lands directly on P8.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 25: the survey carries its answers through both branches of P2, saves them and opens Mi día. */
public class EncuestaActivitiesTest extends AppTestBase {

    /**
     * Builds whichever activity the intent names, so the test follows the app's own navigation; if
     * nothing was started, the intent is null and the test fails here.
     */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** "Next" unanswered is refused; then the views are tapped and the next screen is opened. */
    private static Activity answer(Activity screen, int... ids) throws Exception {
        click(screen, "Siguiente");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Debes llenar todos los campos.", shadowOf(alert).getMessage().toString());
        alert.dismiss();
        // getNextStartedActivity consumes the intent, so a null here proves the refused press
        // started nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        for (int id : ids) screen.findViewById(id).performClick();
        click(screen, "Siguiente");
        return open(shadowOf(screen).getNextStartedActivity());
    }

    private static void choose(Activity screen, int position) {
        ((Spinner) screen.findViewById(R.id.personasSpinner)).setSelection(position);
        // Idling lets the spinner's selection listener run before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves on P8 and returns the survey the server recorded, after checking Mi día opened. */
    private JsonObject save(Activity p8) throws Exception {
        click(p8, "Guardar");
        // Saving goes through the stub server, and Mi día opens only after the answer is handled;
        // peek leaves the intent in place for the next line to take.
        waitFor(() -> shadowOf(p8).peekNextStartedActivity() != null);
        Intent miDia = shadowOf(p8).getNextStartedActivity();
        assertEquals(MiDiaActivity.class.getName(), miDia.getComponent().getClassName());
        // The flags must be exactly NEW_TASK | CLEAR_TASK, so the survey screens are cleared from
        // the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, miDia.getFlags());
        // Index 0 assumes this test's survey is the first one the server recorded.
        JsonObject saved = db().getAsJsonArray("ENCUESTAS").get(0).getAsJsonObject();
        assertEquals("101", saved.get("USUARIO").getAsString());
        return saved.getAsJsonObject("ENCUESTA");
    }

    @Test
    public void hotSpotSurveyThroughEveryScreen() throws Exception {
        signIn("vendedor1", "clave123");
        // The PUNTOCALIENTE extra comes back as PUNTO:'1' in the saved survey.
        Activity screen = open(new Intent(context, EncuestaP1Activity.class).putExtra("PUNTOCALIENTE", "1"));
        screen = answer(screen, R.id.btn_si);
        screen = answer(screen, R.id.btn_si);
        assertEquals(EncuestaP3Activity.class, screen.getClass());
        screen = answer(screen, R.id.btn_claro);
        choose(screen, 7);
        // The spinner screen is advanced directly, so its empty-answer refusal is not checked.
        click(screen, "Siguiente");
        screen = open(shadowOf(screen).getNextStartedActivity());
        screen = answer(screen, R.id.btn_postpago);
        // Both taps are on one screen; together they give DIFERENCIADA '1' and TIPO_DIF.
        screen = answer(screen, R.id.btn_oferta2, R.id.btn_si);
        screen = answer(screen, R.id.btn_no);
        assertEquals(EncuestaP8Activity.class, screen.getClass());
        choose(screen, 4);
        assertEquals(JsonParser.parseString("{LLOVIO:'1',PUNTO:'1',COMPETENCIA:'1',QUIEN:'Claro',CUANTAS:'7',OFERTA:'Postpago',"
                + "DIFERENCIADA:'1',TIPO_DIF:'Producto/Precio',MATERIAL:'0',RASCAS:'4'}"), save(screen));
    }

    @Test
    public void sweepSurveyWithoutCompetitionSkipsToTheLastScreen() throws Exception {
        signIn("vendedor1", "clave123");
        Activity screen = open(new Intent(context, EncuestaP1Activity.class).putExtra("BARRIDO", "B7"));
        screen = answer(screen, R.id.btn_no);
        // A second no skips P3 to P7, so the saved survey has no QUIEN, CUANTAS or OFERTA, and
        // RASCAS keeps the spinner's untouched value '0'.
        screen = answer(screen, R.id.btn_no);
        assertEquals(EncuestaP8Activity.class, screen.getClass());
        assertEquals(JsonParser.parseString("{LLOVIO:'0',BARRIDO:'B7',COMPETENCIA:'0',RASCAS:'0'}"), save(screen));
    }
}
