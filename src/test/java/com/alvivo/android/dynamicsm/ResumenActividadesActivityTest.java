/*
 * Seeds the stub server through direct posts to its endpoints, then opens the summary screen. Each
 * total label is checked against the counts the server derives from those records, including a
 * refresh on resume after another top-up. A second case pauses and resumes while the first request
 * is still pending and expects the layout to end with one child. A third, without a session,
 * expects the server's error in a dialog and empty totals.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 24: the day's totals that the server counts from the user's records. */
public class ResumenActividadesActivityTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Posts one activation for user 101 to the given endpoint; the phone, ICC and photo vary per
     * call so each lands in a different total.
     */
    private void activacion(String endpoint, String telefono, String icc, String foto) throws Exception {
        post(endpoint, "usuario", "101", "device", "test", "codeVent", "PRE01", "tipoCedula", "1", "cedula", "109870654",
                "fotoCedula", foto, "telefono", telefono, "icc", icc, "nombre", "MARIA", "apellido1", "SOLIS", "apellido2", "MORA");
    }

    /**
     * Records a top-up for the given user and code; only user 101's top-ups count toward the
     * signed-in vendor's totals.
     */
    private void recarga(String usuario, String codeRec, String monto) throws Exception {
        post("saveRegistro", "usuario", usuario, "device", "test", "tipo", "R", "codeRec", codeRec, "telefono", "60004444", "monto", monto);
    }

    @Test
    public void showsTheDaysTotalsAndRefreshesOnResume() throws Exception {
        signIn("vendedor1", "clave123");
        // Uploads an image first so one activation can carry a photo name the server actually
        // returned.
        String foto = post("uploadImg", "usuario", "101", "attachment", "aGVsbG8=").getString("NAME");
        activacion("sendActivacion", "60001111", "8950601000000000011", foto);
        activacion("sendActivacion", "60002222", "123", "");
        activacion("sendActivacionPost", "60003333", "8950601000000000033", "");
        activacion("sendActivacionPost", "88880000", "8950601000000000044", "");
        recarga("101", "4512", "1000");
        recarga("101", "4512", "2500");
        recarga("102", "4513", "5000");
        post("saveRegistro", "usuario", "101", "device", "test", "tipo", "P", "codeRec", "4512", "telefono", "60005555", "codePaq", "107", "tipoPaq", "1");
        post("guardaEncuesta", "usuario", "101", "encuesta", "{\"RASCAS\":\"3\"}");

        ActivityController<ResumenActividadesActivity> controller =
                Robolectric.buildActivity(ResumenActividadesActivity.class, new Intent(context, ResumenActividadesActivity.class)).setup();
        ResumenActividadesActivity activity = controller.get();
        waitFor(() -> !text(activity, R.id.totalRascasCant).isEmpty());
        int[] ids = {R.id.totalPrepago, R.id.totalActivaciones, R.id.totalErrores, R.id.totalSutel,
                R.id.totalPostpago, R.id.totalAceptadas, R.id.totalrechazadas, R.id.totalpendientes, R.id.totalListaNegra,
                R.id.totalRecargasCant, R.id.totalRecargasMonto, R.id.totalPaquetesCant, R.id.totalPaquetesMonto, R.id.totalRascasCant};
        // Values follow the id order above. For example, user 101's top-ups of 1000 and 2500 give
        // count 2 and amount 3500, user 102's 5000 is left out, and the survey's RASCAS of 3 gives
        // the last value.
        String[] expected = {"2", "1", "1", "1", "2", "0", "0", "1", "1", "2", "3500", "1", "2000", "3"};
        for (int i = 0; i < ids.length; i++) assertEquals(expected[i], text(activity, ids[i]));

        // A third top-up of 700 brings the count to 3 and the amount to 3500 + 700 = 4200 once the
        // screen reloads.
        recarga("101", "4512", "700");
        // Pausing and resuming is what makes the screen request the totals again.
        controller.pause().resume();
        waitFor(() -> text(activity, R.id.totalRecargasCant).equals("3"));
        assertEquals("4200", text(activity, R.id.totalRecargasMonto));
    }

    @Test
    public void returningWhileTheRequestIsPendingLeavesNoOverlay() throws Exception {
        signIn("vendedor1", "clave123");
        ActivityController<ResumenActividadesActivity> controller;
        // The stub server answers under its lock: the first request waits until it is let go.
        synchronized (server) {
            controller = Robolectric.buildActivity(ResumenActividadesActivity.class, new Intent(context, ResumenActividadesActivity.class)).setup();
            controller.pause().resume();
        }
        ViewGroup layout = controller.get().findViewById(R.id.contentLayout);
        // One child left in contentLayout means the overlay for the pending request was removed,
        // even though the screen resumed in between.
        waitFor(() -> layout.getChildCount() == 1);
    }

    @Test
    public void withoutSessionShowsTheServersError() throws Exception {
        // There is no signIn here, so the request carries no valid session.
        ResumenActividadesActivity activity =
                Robolectric.buildActivity(ResumenActividadesActivity.class, new Intent(context, ResumenActividadesActivity.class)).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("El usuario no existe o su sesión ya no es válida. Ingresa de nuevo.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The totals stay empty when the request fails.
        assertEquals("", text(activity, R.id.totalPrepago));
    }
}
