/*
 * Exercises the home screen's resume-time load. It fetches the user record when the local data
 * file is missing or older than two hours, writes it to that file and the preferences, then
 * enables buttons by user type and flag. One controller is kept across calls, so a pause and
 * resume re-runs the load on the same activity. The data file's timestamp is backdated to force a
 * refresh. Pending image resend and a load still running when the screen returns are covered too.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import com.alvivo.android.dynamicsm.utils.DataUtils;
import com.alvivo.android.dynamicsm.utils.ImageCache;
import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Job 3: Home refreshes the data every two hours, enables its buttons and resends pending images. */
public class HomeActivityTest extends ScreenTestBase {

    /**
     * Built once per test and reused, so later calls to resumed pause and resume the same activity
     * instead of creating another.
     */
    private ActivityController<HomeActivity> home;

    /** Resumes Home and waits until its data task has finished (its loading overlay is gone). */
    private HomeActivity resumed() throws Exception {
        if (home == null) home = Robolectric.buildActivity(HomeActivity.class).setup();
        else home.pause().resume();
        RelativeLayout layout = home.get().findViewById(R.id.contentLayout);
        // A single child left in the content layout means the loading overlay has been removed.
        waitFor(() -> layout.getChildCount() == 1);
        return home.get();
    }

    private JsonObject serverUser(int index) {
        return db().getAsJsonArray("USUARIOS").get(index).getAsJsonObject();
    }

    @Test
    public void refreshesDataWhenOlderThanTwoHours() throws Exception {
        signIn("vendedor1", "clave123");
        serverUser(0).addProperty("TELEFONO", "88990011");
        HomeActivity activity = resumed();
        UserPreferences prefs = new UserPreferences(context);
        assertEquals("88990011", DataUtils.getLocalData(context, "data").getString("TELEFONO"));
        assertEquals("88990011", prefs.getTelefono());
        assertTrue(activity.findViewById(R.id.btnActivacion).isEnabled());
        assertTrue(activity.findViewById(R.id.btnIncentivos).isEnabled());

        serverUser(0).addProperty("TELEFONO", "87776655");
        // Resumed within two hours, the cached data is kept, so the phone changed on the server is
        // not picked up.
        resumed();
        assertEquals("88990011", prefs.getTelefono());

        File data = new File(context.getFilesDir(), "data");
        // Backdating the file by three hours puts it past the two-hour limit, so the next resume
        // reloads from the server.
        assertTrue(data.setLastModified(System.currentTimeMillis() - 3 * 3600 * 1000L));
        resumed();
        assertEquals("87776655", prefs.getTelefono());
        assertEquals("87776655", DataUtils.getLocalData(context, "data").getString("TELEFONO"));
    }

    @Test
    public void activacionesOnlyForVendedorIncentivosByFlag() throws Exception {
        signIn("gestor1", "gestor123");
        serverUser(2).addProperty("INCENTIVOS", "1");
        HomeActivity gestor = resumed();
        assertFalse(gestor.findViewById(R.id.btnActivacion).isEnabled());
        // A disabled button is also dimmed to an alpha of 0.3.
        assertEquals(0.3f, gestor.findViewById(R.id.btnActivacion).getAlpha(), 0);
        assertTrue(gestor.findViewById(R.id.btnIncentivos).isEnabled());

        // Deleting the data file makes the next resume load the new user's record instead of
        // keeping the manager's.
        new File(context.getFilesDir(), "data").delete();
        signIn("vendedor2", "clave456");
        HomeActivity vendedor = resumed();
        assertTrue(vendedor.findViewById(R.id.btnActivacion).isEnabled());
        assertFalse(vendedor.findViewById(R.id.btnIncentivos).isEnabled());
    }

    @Test
    public void pendingImageIsSentAndDroppedWhenServerAnswersItsActId() throws Exception {
        signIn("vendedor1", "clave123");
        String actId = pendingActivation();
        Bitmap other = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        new UserPreferences(context).addOfflineActivation(new JSONObject()
                .put("IMG", new ImageCache(context).saveImage(other)).put("REG_ID", "77").put("ACT_ID", "77"));

        resumed();
        // Two entries are queued. The real one is uploaded and dropped, but the server rejects
        // activation 77, so that entry stays and an error dialog is shown.
        waitFor(() -> pendingCount() == 1 && dialog() != null);
        assertEquals("La activación 77 no existe.", dialogMessage());
        assertEquals("77", new UserPreferences(context).getOfflineActivations().getJSONObject(0).getString("ACT_ID"));
        String foto = activation(actId).get("FOTO").getAsString();
        assertNotNull(server.image(foto));
    }

    @Test
    public void returningBeforeTheFirstLoadEndsLeavesNoOverlay() throws Exception {
        signIn("vendedor1", "clave123");
        // The stub server answers under its lock: the first load waits until it is let go.
        synchronized (server) {
            // Both the first load and the load started by the resume block on the server lock
            // until this block ends, so the screen returns while its first load is still pending.
            home = Robolectric.buildActivity(HomeActivity.class).setup();
            home.pause().resume();
        }
        RelativeLayout layout = home.get().findViewById(R.id.contentLayout);
        // Whatever order the two loads finish in, exactly one child must remain, with no overlay
        // left behind.
        waitFor(() -> layout.getChildCount() == 1);
    }
}
