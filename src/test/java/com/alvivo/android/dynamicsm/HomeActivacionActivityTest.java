/*
 * Checks the activation hub. Each labelled button starts its own screen. The resend button either
 * reports that nothing is pending or uploads a queued activation photo and drops it from the
 * queue.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the activation hub's four screens and its resend of pending images. */
public class HomeActivacionActivityTest extends ScreenTestBase {

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        signIn("vendedor1", "clave123");
        HomeActivacionActivity hub = Robolectric.buildActivity(HomeActivacionActivity.class).setup().get();
        String[][] routes = {{"Activación prepago", ActivacionesPrepagoHostActivity.class.getName()},
                {"Activación postpago", ActivacionesPostpagoActivity.class.getName()},
                {"Recargas", RecargasActivity.class.getName()}, {"Paquetes", PaquetesActivity.class.getName()}};
        for (String[] route : routes) {
            click(hub, route[0]);
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the screen started by its own click.
            assertEquals(route[1], shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void pendingWithNothingPendingShowsToast() throws Exception {
        signIn("vendedor1", "clave123");
        HomeActivacionActivity hub = Robolectric.buildActivity(HomeActivacionActivity.class).setup().get();
        click(hub, "Enviar pendientes");
        assertEquals("No tiene pendientes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingImageIsSentAndDropped() throws Exception {
        signIn("vendedor1", "clave123");
        String actId = pendingActivation();
        HomeActivacionActivity hub = Robolectric.buildActivity(HomeActivacionActivity.class).setup().get();
        click(hub, "Enviar pendientes");
        // The queue empties only once the upload has finished, so the test polls instead of
        // asserting right after the click.
        waitFor(() -> pendingCount() == 0);
        assertNotNull(server.image(activation(actId).get("FOTO").getAsString()));
    }
}
