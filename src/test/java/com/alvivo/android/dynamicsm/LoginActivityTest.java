/*
 * Drives the sign-in screen by typing into both fields and pressing Ingresar. A good login
 * finishes the screen, starts Home as a new cleared task, and stores the user's code, type, name
 * and username. An empty field is caught on the device before any request is sent, and a wrong
 * password comes back as a server error. While a request is out the window ignores touches, and it
 * becomes touchable again when the answer arrives.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 2: sign-in with a seed user's user and password, an empty field, a wrong password. */
public class LoginActivityTest extends ScreenTestBase {

    private LoginActivity typeAndEnter(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.fieldUser)).setText(user);
        ((EditText) login.findViewById(R.id.fieldPasw)).setText(password);
        click(login, "Ingresar");
        return login;
    }

    private static boolean untouchable(LoginActivity login) {
        // Reads the window's touch-blocking flag, which is set while a sign-in request is running.
        return (login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    @Test
    public void seedUserOpensHomeWithSessionSaved() throws Exception {
        LoginActivity login = typeAndEnter("vendedor1", "clave123");
        waitFor(login::isFinishing);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Equality means the intent carries exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        UserPreferences prefs = new UserPreferences(context);
        assertEquals("101", prefs.getUserCode());
        assertEquals("VENDEDOR", prefs.getTipo());
        assertEquals("Laura", prefs.getNombre());
        assertEquals("vendedor1", prefs.getUsername());
        // A saved session means the next start does not ask for sign-in again.
        assertFalse(prefs.requiresLogin());
    }

    @Test
    public void emptyFieldShowsAlertAndSendsNothing() throws Exception {
        LoginActivity login = typeAndEnter("vendedor1", "");
        assertEquals(context.getString(R.string.debe_llenar_los_campos), dialogMessage());
        // The window was never locked and the progress bar never shown, because the check stops
        // before anything is sent.
        assertFalse(untouchable(login));
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsServerErrorAndFreesWindow() throws Exception {
        LoginActivity login = typeAndEnter("vendedor1", "equivocada");
        // Checked right after the click, while the request is still running and before the server
        // answers.
        assertTrue(untouchable(login));
        waitFor(() -> dialog() != null);
        assertEquals("Usuario o contraseña incorrectos.", dialogMessage());
        assertFalse(untouchable(login));
        assertEquals(View.GONE, login.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves the preferences empty.
        assertTrue(new UserPreferences(context).isEmpty());
    }
}
