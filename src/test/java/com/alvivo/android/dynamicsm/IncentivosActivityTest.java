/*
 * Checks the incentives screen and its history button. The screen shows the server-computed total
 * and one row per activation. The history button opens a web chart for the signed-in user. The
 * screen is built, then read once its loading overlay has been replaced by a single child of the
 * content layout.
 */
package com.alvivo.android.dynamicsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 8: the incentives the server computes, and the monthly chart page. */
public class IncentivosActivityTest extends ScreenTestBase {

    private IncentivosActivity shown() throws Exception {
        IncentivosActivity screen = Robolectric.buildActivity(IncentivosActivity.class).setup().get();
        RelativeLayout root = screen.findViewById(R.id.contentLayout);
        // One child left in the content layout means loading has finished.
        waitFor(() -> root.getChildCount() == 1);
        return screen;
    }

    private static View row(IncentivosActivity screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTotalAndRowsTheServerComputes() throws Exception {
        signIn("vendedor1", "clave123");
        activate("88776655", "8950601234567890123");
        // The server pays nothing for this second ICC, 12345, so the ₡1500 total comes from the
        // first activation alone.
        activate("88776644", "12345");

        IncentivosActivity screen = shown();
        assertEquals("₡1500", ((TextView) screen.findViewById(R.id.label2)).getText().toString());
        // Three rows: a header at position 0, then one per activation, with the later, unpaid one
        // first.
        assertEquals(3, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.topLayout).getVisibility());
        View failed = row(screen, 1), paid = row(screen, 2);
        assertEquals("₡0", text(failed, R.id.label1));
        assertEquals("12345", text(failed, R.id.label3));
        // The activation mark is hidden on the unpaid row and shown on the paid one, while the
        // paid row's portability mark stays hidden.
        assertEquals(View.INVISIBLE, failed.findViewById(R.id.activacion).getVisibility());
        assertEquals("₡1500", text(paid, R.id.label1));
        assertEquals("Prepago", text(paid, R.id.label2));
        assertEquals("8950601234567890123", text(paid, R.id.label3));
        assertEquals(View.VISIBLE, paid.findViewById(R.id.activacion).getVisibility());
        assertEquals(View.INVISIBLE, paid.findViewById(R.id.portabilidad).getVisibility());
    }

    @Test
    public void noActivationsShowsEmptyRow() throws Exception {
        signIn("vendedor1", "clave123");
        IncentivosActivity screen = shown();
        assertEquals("₡0", ((TextView) screen.findViewById(R.id.label2)).getText().toString());
        // With no activations there is still a single row, and it shows the empty layout.
        assertEquals(1, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void historyButtonLoadsMonthlyChartOfTheUser() throws Exception {
        signIn("vendedor1", "clave123");
        IncentivosActivity screen = shown();
        click(screen, "Historial");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(HistorialIncentivosActivity.class.getName(), next.getComponent().getClassName());
        HistorialIncentivosActivity chart = Robolectric.buildActivity(HistorialIncentivosActivity.class, next).setup().get();
        WebView web = chart.findViewById(R.id.webView);
        // The chart page is loaded from the server's pages path, with the signed-in user's code
        // 101 as a query parameter.
        assertEquals(server.baseUrl() + "pages/grafico?usuario=101", shadowOf(web).getLastLoadedUrl());
    }
}
