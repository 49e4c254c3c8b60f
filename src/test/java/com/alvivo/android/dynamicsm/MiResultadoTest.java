/*
 * Checks the Mi resultado grid for the saved role over the last seven days. It has a header row of
 * day numbers, one row per task with a star on the days it was done, a totals row, and result rows
 * such as visits. The days come from what Mi día recorded on the server: one created directly and
 * backdated, one made through the real screen. The empty-role case is covered too. The grid must
 * also follow a role picked during loading and a role changed on another screen.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.utils.UserPreferences;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Job 22: Mi resultado's seven-day grid for the saved role, from the days Mi día recorded. */
public class MiResultadoTest extends ScreensTestBase {

    /**
     * Kept so a test can pause and resume the same screen.
     */
    private ActivityController<MiResultadoActivity> controller;
    private MiResultadoActivity resultado;

    @Before
    public void signInWithLocation() throws Exception {
        signIn("vendedor1", "clave123");
        setLocation(9.9325, -84.0795);
    }

    private void open() throws Exception {
        controller = start(MiResultadoActivity.class, new Intent(context, MiResultadoActivity.class));
        resultado = controller.get();
    }

    private View row(int position) {
        return resultado.listView.getAdapter().getView(position, null, resultado.listView);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** The star's drawable, or 0 when no star is shown. */
    private int star(int position, int id) {
        ImageView star = row(position).findViewById(id);
        // Robolectric records which resource a drawable was created from, so star colours are told
        // apart by resource id.
        return star.getVisibility() == View.VISIBLE ? shadowOf(star.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void gridShowsTheDaysMiDiaRecorded() throws Exception {
        // Yesterday's day, recorded on the server and dated back a day.
        String ayer = post("saveDia", "usuario", "101", "tipo", "S", "lista", "10", "lat", "0", "lon", "0").getString("ID");
        // Task 1002 is marked done on yesterday's day, which puts a star in the second column of
        // the second task row.
        post("saveDia", "usuario", "101", "tipo", "U", "diaId", ayer, "tareaId", "1002", "tareaEstado", "1");
        JsonObject dia = db().getAsJsonArray("DIAS").get(0).getAsJsonObject();
        // Moving the date back one day places this record in the grid's second column instead of
        // today's.
        dia.addProperty("FECHA", LocalDate.now().minusDays(1) + " 09:00:00");
        // Today's, through Mi día: the first and last tasks done.
        MiDiaActivity miDia = startDay(openMiDia());
        miDia.listView.getAdapter().getView(0, null, miDia.listView).findViewById(R.id.selector).performClick();
        miDia.listView.getAdapter().getView(3, null, miDia.listView).findViewById(R.id.selector).performClick();
        miDia.findViewById(R.id.btnIniciarDia).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !miDia.iniciado);
        // One visit is recorded for today, and the visits row shows it in today's column.
        post("saveCheckIn", "usuario", "101", "lugar", "1", "dia", "2", "lat", "0", "lon", "0");

        open();
        // The role Mi día used, at position 1, is the one selected.
        assertEquals(1, ((Spinner) resultado.findViewById(R.id.rolSpinner)).getSelectedItemPosition());
        waitFor(() -> resultado.listView.getCount() == 9);
        DateTimeFormatter dd = DateTimeFormatter.ofPattern("dd");
        // Column 1 is today and column 7 is six days earlier, each shown as a two-digit day of the
        // month.
        assertEquals(LocalDate.now().format(dd), text(0, R.id.date1));
        assertEquals(LocalDate.now().minusDays(6).format(dd), text(0, R.id.date7));
        assertEquals("TAREA 1", text(1, R.id.label1));
        assertEquals(R.drawable.icono_estrella_verde, star(1, R.id.star1));
        assertEquals(0, star(1, R.id.star2));
        assertEquals(0, star(2, R.id.star1));
        assertEquals(R.drawable.icono_estrella_azul, star(2, R.id.star2));
        assertEquals(R.drawable.icono_estrella_roja, star(4, R.id.star1));
        // The totals row counts done tasks per day: two today, one yesterday, and a blank for days
        // with no record.
        assertEquals("2", text(5, R.id.total1));
        assertEquals("1", text(5, R.id.total2));
        assertEquals("", text(5, R.id.total3));
        assertEquals("Visitas", text(6, R.id.label3));
        assertEquals("1", text(6, R.id.res1));
        // A dash marks a day with no result, here yesterday, which had no visit.
        assertEquals("-", text(6, R.id.res2));
        assertEquals("Recargas y paquetes", text(8, R.id.label3));
    }

    @Test
    public void roleWithNoRecordedDayShowsTheEmptyRow() throws Exception {
        new UserPreferences(context).saveSelectedRol("POS01");
        open();
        // POS01 has no recorded day, so its grid has four rows and the first one shows the empty
        // layout.
        waitFor(() -> resultado.listView.getCount() == 4);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.emptyLayout).getVisibility());
        assertEquals("Activaciones", text(2, R.id.label3));
        assertEquals("-", text(2, R.id.res1));
    }

    @Test
    public void rolePickedWhileLoadingAndRoleChangedElsewhereAreShown() throws Exception {
        post("saveDia", "usuario", "101", "tipo", "S", "lista", "10", "lat", "0", "lon", "0");
        new UserPreferences(context).saveSelectedRol("POS01");
        // The stub server answers under its lock: both requests wait until it is let go.
        synchronized (server) {
            // The screen's own load and the role picked at once both wait on the server lock. The
            // grid must end on the picked role's nine rows with the overlay gone, not on the saved
            // POS01.
            open();
            pickRol(resultado, 1);
        }
        waitFor(() -> resultado.listView.getCount() == 9 && resultado.rootLayout.getChildCount() == 1);

        // Back from another screen where the role was changed.
        new UserPreferences(context).saveSelectedRol("POS01");
        // Resuming re-reads the saved role, so the grid switches back to POS01's four rows.
        controller.pause().resume();
        waitFor(() -> resultado.listView.getCount() == 4);
    }
}
