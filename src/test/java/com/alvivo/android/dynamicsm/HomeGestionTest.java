/*
 * Tests the management hub. For a manager it loads the employee list into a spinner, refuses to
 * continue without a chosen employee, and opens the results screen for the chosen one. For a
 * seller the list is hidden and never loaded. The results screen then shows that employee's roles
 * and tasks, while the manager's own saved role stays unchanged.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.junit.Test;

/** Job 18: the management hub's employee list and the chosen employee's results. */
public class HomeGestionTest extends ScreensTestBase {

    private HomeGestionActivity openHub(String user, String password) throws Exception {
        signIn(user, password);
        return start(HomeGestionActivity.class, new Intent(context, HomeGestionActivity.class)).get();
    }

    private static String item(Spinner spinner, int position) {
        // Reads the drop-down view, the row shown when the spinner is opened, through its standard
        // text1 label.
        View row = spinner.getAdapter().getDropDownView(position, null, spinner);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void managerChoosesAnEmployeeAndSeesHisResultsWithHisRoles() throws Exception {
        // A day is started and task 1001 is marked done for user 101, so that user's results show
        // a star for it.
        String dia = post("saveDia", "usuario", "101", "tipo", "S", "lista", "10", "lat", "9.93", "lon", "-84.08").getString("ID");
        post("saveDia", "usuario", "101", "tipo", "U", "diaId", dia, "tareaId", "1001", "tareaEstado", "1");
        HomeGestionActivity hub = openHub("gestor1", "gestor123");
        // Saved before viewing, so the test can later check that picking a role for the employee
        // does not overwrite it.
        new UserPreferences(context).saveSelectedRol("VIS01");

        Spinner empleados = hub.findViewById(R.id.empleadoSpinner);
        waitFor(() -> empleados.getAdapter() != null);
        // Three entries for two employees. Positions 1 and 2 hold them, and the default position 0
        // counts as no choice, as the refusal test shows.
        assertEquals(3, empleados.getCount());
        assertEquals("Laura Vargas Quesada", item(empleados, 1));
        assertEquals("Andrés Mora Castro", item(empleados, 2));
        empleados.setSelection(1);
        // The selection reaches the adapter through the spinner's listener, which runs later, so
        // the test waits for it to be recorded.
        waitFor(() -> hub.empleadosAdapter.selected != null);
        click(hub, "Ver");

        MiResultadoActivity resultado = follow(hub, MiResultadoActivity.class).get();
        Spinner roles = resultado.findViewById(R.id.rolSpinner);
        assertEquals(4, roles.getCount());
        assertEquals("Prepago Tiendas", item(roles, 1));
        assertEquals("Mercadeo", item(roles, 3));
        resultado.findViewById(R.id.rolButton).performClick();
        roles.setSelection(1);
        // The grid for this role holds nine rows, and row 1 is the first task, starred by the day
        // recorded above.
        waitFor(() -> resultado.listView.getCount() == 9);
        View tarea1 = resultado.listView.getAdapter().getView(1, null, resultado.listView);
        assertEquals("TAREA 1", ((TextView) tarea1.findViewById(R.id.label1)).getText().toString());
        assertEquals(View.VISIBLE, tarea1.findViewById(R.id.star1).getVisibility());
        // The manager's saved role is still VIS01 after a role was chosen for the employee.
        assertEquals("VIS01", new UserPreferences(context).getSelectedRol());
    }

    @Test
    public void choosingNobodyIsRefused() throws Exception {
        HomeGestionActivity hub = openHub("supervisor1", "super123");
        waitFor(() -> hub.empleadosAdapter != null);
        click(hub, "Ver");
        assertEquals("Debes seleccionar un usuario para continuar.", dialogMessage());
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void viewingWhenTheEmployeeListFailedIsRefused() throws Exception {
        signIn("gestor1", "gestor123");
        server.stop();
        HomeGestionActivity hub = start(HomeGestionActivity.class, new Intent(context, HomeGestionActivity.class)).get();
        // With the server stopped, the employee list request fails and a connection error is shown
        // instead of a list.
        waitFor(() -> message().startsWith("Error de conexión"));
        click(hub, "Ver");
        // Even with no list at all, Ver is refused with the same text and starts nothing.
        assertEquals("Debes seleccionar un usuario para continuar.", message());
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void sellerSeesNoEmployeeList() throws Exception {
        HomeGestionActivity hub = openHub("vendedor1", "clave123");
        assertEquals(View.GONE, hub.findViewById(R.id.managerLayout).getVisibility());
        // For a seller the adapter is never created, since no employee list is requested.
        assertNull(hub.empleadosAdapter);
    }
}
