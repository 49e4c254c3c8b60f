/*
 * Checks the profile screen against the stub server's user records. For one user it reads the
 * name, type, company, phone and top-up labels and the rows of sales codes. For another it checks
 * that the top-up code is hidden. After saving, it compares the server's USUARIOS entry with the
 * values kept in UserPreferences. Sales codes are laid out two to a row, so three codes take two
 * rows and the last row's second slot is invisible.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 5: the profile shows the user and codes and saves phone, bank and account. */
public class PerfilActivityTest extends ScreenTestBase {

    /**
     * Looks the view up inside one row rather than the whole activity, since every row inflates
     * the same two ids.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsUserAndCodesTwoToARow() throws Exception {
        signIn("vendedor1", "clave123");
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        assertEquals("Laura Vargas Quesada", ((TextView) perfil.findViewById(R.id.lblNombre)).getText().toString());
        assertEquals("VENDEDOR", ((TextView) perfil.findViewById(R.id.lblTipo)).getText().toString());
        assertEquals("Distribuidora Central", ((TextView) perfil.findViewById(R.id.lblCompania)).getText().toString());
        // The phone is an editable field filled from the user's stored phone.
        assertEquals("88112233", ((TextView) perfil.findViewById(R.id.fieldTelefono)).getText().toString());
        assertEquals("Recargas Tienda Central - 4512", ((TextView) perfil.findViewById(R.id.lblCodRecarga)).getText().toString());
        LinearLayout rows = perfil.findViewById(R.id.layoutCodVenta);
        // Three codes at two per row give two rows; the odd code leaves the second cell of the
        // last row unused.
        assertEquals(2, rows.getChildCount());
        assertEquals("Prepago Tiendas", text(rows.getChildAt(0), R.id.lblCodVenta1));
        assertEquals("Postpago Empresas", text(rows.getChildAt(0), R.id.lblCodVenta2));
        assertEquals("Mercadeo", text(rows.getChildAt(1), R.id.lblCodVenta1));
        // The unused slot is INVISIBLE rather than GONE, so it still keeps its space in the row.
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.lblCodVenta2).getVisibility());
    }

    @Test
    public void userWithoutTopUpCodeHidesIt() throws Exception {
        signIn("gestor1", "gestor123");
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        assertEquals(View.INVISIBLE, perfil.findViewById(R.id.lblCodRecarga).getVisibility());
        // This user still gets one row; its contents are not checked here.
        assertEquals(1, ((LinearLayout) perfil.findViewById(R.id.layoutCodVenta)).getChildCount());
    }

    @Test
    public void savingRecordsPhoneBankAndAccount() throws Exception {
        signIn("vendedor1", "clave123");
        PerfilActivity perfil = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        ((EditText) perfil.findViewById(R.id.fieldTelefono)).setText("87654321");
        ((EditText) perfil.findViewById(R.id.fieldBanco)).setText("Banco Popular");
        ((EditText) perfil.findViewById(R.id.fieldCuenta)).setText("CR11000000000000000001");
        // The save goes to the server, so its results are checked only after the screen settles
        // below.
        click(perfil, "Guardar");
        RelativeLayout root = perfil.findViewById(R.id.contentLayout);
        // The test waits for contentLayout to return to a single child;
        // ResumenActividadesActivityTest uses the same sign that the pending-request overlay is
        // gone.
        waitFor(() -> root.getChildCount() == 1);

        // The first USUARIOS entry is the signed-in user; the new values must reach the server,
        // not only the screen.
        JsonObject user = db().getAsJsonArray("USUARIOS").get(0).getAsJsonObject();
        assertEquals("87654321", user.get("TELEFONO").getAsString());
        assertEquals("Banco Popular", user.get("BANCO").getAsString());
        assertEquals("CR11000000000000000001", user.get("CUENTA").getAsString());
        // A fresh UserPreferences over the same context reads what the activity saved locally, so
        // the local copy must match the server's.
        UserPreferences prefs = new UserPreferences(context);
        assertEquals("87654321", prefs.getTelefono());
        assertEquals("Banco Popular", prefs.getBanco());
        assertEquals("CR11000000000000000001", prefs.getCuenta());
    }
}
