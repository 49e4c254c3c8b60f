/*
 * Checks Settings for a signed-in vendedor1 in two parts. Each of the four buttons opens a dialog
 * whose web view loads a page under the stub server's base URL. The logout button asks for
 * confirmation first: declining leaves everything as it was, while confirming empties
 * UserPreferences, deletes the "data" file in the files directory, starts Login in a fresh task
 * and finishes Settings. The helper pageShownBy clicks one button, reads the URL its dialog loaded
 * and closes that dialog before the next click.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Job 4: Settings' four pages from the configuration, and logout. */
public class SettingsActivityTest extends ScreenTestBase {

    /**
     * Takes the URL from the termsWebView inside the dialog the click opened, then presses its
     * positive button so the next call works on a new dialog.
     */
    private String pageShownBy(SettingsActivity settings, String button) {
        click(settings, button);
        String url = shadowOf((WebView) dialog().findViewById(R.id.termsWebView)).getLastLoadedUrl();
        press(AlertDialog.BUTTON_POSITIVE);
        return url;
    }

    @Test
    public void eachButtonShowsItsConfiguredPage() throws Exception {
        // Signing in comes before the activity is built, since the page URLs are checked against
        // the signed-in session's server.
        signIn("vendedor1", "clave123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // For example, the first button must load the base URL followed by "pages/terminos".
        assertEquals(server.baseUrl() + "pages/terminos", pageShownBy(settings, "Términos y condiciones"));
        assertEquals(server.baseUrl() + "pages/privacidad", pageShownBy(settings, "Política de privacidad"));
        assertEquals(server.baseUrl() + "pages/informacion", pageShownBy(settings, "Información"));
        assertEquals(server.baseUrl() + "pages/contacto", pageShownBy(settings, "Contacto"));
    }

    @Test
    public void confirmedLogoutClearsSessionAndDataAndStartsLogin() throws Exception {
        signIn("vendedor1", "clave123");
        // The file is written before Settings starts, so its later absence can only come from the
        // confirmed logout.
        File data = new File(context.getFilesDir(), "data");
        try (FileOutputStream out = new FileOutputStream(data)) {
            out.write("{}".getBytes());
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(settings, context.getString(R.string.log_out_title));
        // The negative button is the cancel path: the dialog closes, the preferences are kept and
        // no screen is started.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(new UserPreferences(context).isEmpty());
        assertNull(shadowOf(settings).getNextStartedActivity());

        click(settings, context.getString(R.string.log_out_title));
        assertEquals(context.getString(R.string.log_out_message), dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new UserPreferences(context).isEmpty());
        assertFalse(data.exists());
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Both flags together make Login the only screen of a new task, so going back cannot
        // return to Settings.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(settings.isFinishing());
    }
}
