/*
 * Drives the history screen against the stub server. Records are created through the sign-in,
 * activation and save-registro calls, then the screen is built and its rows are read straight from
 * the list adapter. The first tab lists activations, and the top-ups button swaps the same list to
 * top-ups and packages. Assertions after the click therefore read the new adapter.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 7: the activations and top-ups the server recorded, in two tabs. */
public class HistorialActivityTest extends ScreenTestBase {

    /**
     * Waits until the progress bar is hidden, which means the server's history answer has been
     * applied to the list.
     */
    private HistorialActivity shown() throws Exception {
        HistorialActivity screen = Robolectric.buildActivity(HistorialActivity.class).setup().get();
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return screen;
    }

    private static View row(HistorialActivity screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        // Asks the adapter for a fresh row view instead of a laid-out child, so rows can be read
        // without measuring the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static String line(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRecordedActivationsAndTopUps() throws Exception {
        signIn("vendedor1", "clave123");
        activate("88776655", "8950601234567890123");
        // Tipo "R" is a recharge with an amount, while tipo "P" on the next line is a package with
        // a package code and type, so the second tab gets one of each.
        post("saveRegistro", "usuario", "101", "device", "test", "tipo", "R", "codeRec", "4512", "telefono", "88001122", "monto", "15000");
        post("saveRegistro", "usuario", "101", "device", "test", "tipo", "P", "codeRec", "4512", "telefono", "88001133", "codePaq", "107", "tipoPaq", "1");

        HistorialActivity screen = shown();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        View act = row(screen, 0);
        assertEquals("NO. de Registro   00000001", line(act, R.id.lblNoRegistro));
        assertEquals("8950601234567890123  |  8877-6655", line(act, R.id.lblLinea1));

        screen.findViewById(R.id.btnShowRecargas).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Registration numbers count every saved record: the activation is 1, so the later package
        // is 3, and it is listed ahead of the earlier recharge.
        assertEquals("NO. de Registro   00000003", line(row(screen, 0), R.id.lblNoRegistro));
        assertEquals("Paquete Internet 7 días  |  8800-1133", line(row(screen, 0), R.id.lblLinea1));
        assertEquals("Recarga ₡15,000  |  8800-1122", line(row(screen, 1), R.id.lblLinea1));
    }

    @Test
    public void userWithNoneSeesTheEmptyRow() throws Exception {
        signIn("vendedor2", "clave456");
        HistorialActivity screen = shown();
        assertEquals(1, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        // With nothing recorded the adapter still holds one row, but it is a placeholder layout
        // with no registration label.
        assertNull(row(screen, 0).findViewById(R.id.lblNoRegistro));
        screen.findViewById(R.id.btnShowRecargas).performClick();
        assertEquals("No hay registros.", ((TextView) row(screen, 0)).getText().toString());
    }
}
