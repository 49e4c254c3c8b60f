/*
 * Builds a seven-column grid in which each column is a calendar day, counted back from today, and
 * every row comes from one row_mi_resultado layout with five sections. getView hides all sections
 * through resetView and then shows one, chosen by comparing position with tareas: a header of day
 * numbers, task rows with stars, a footer of totals, or result rows. Each per-day helper formats
 * the shared Calendar as a "yyyy-MM-dd" key, reads that key from the record, steps back one day
 * and returns the Calendar. Seven chained calls therefore fill the columns from today back to six
 * days ago.
 */
package com.alvivo.android.dynamicsm.ui;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.AppFonts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MiResultadoAdapter extends ArrayAdapter<JSONObject> {
    private static class RowHolder {
        RelativeLayout emptyLayout;

        RelativeLayout topLayout;
        /**
         * Each array holds seven views, one per column, filled by getRowHolder from the ids ending
         * 1 to 7.
         */
        TextView[] dates = new TextView[7];

        RelativeLayout tareaLayout;
        TextView label1;
        ImageView[] stars = new ImageView[7];

        RelativeLayout footerLayout;
        TextView label2;
        TextView[] totals = new TextView[7];

        RelativeLayout resultsLayout;
        TextView label3;
        TextView[] results = new TextView[7];
    }

    Activity context;
    int layoutResourceId;
    JSONObject[] data;
    boolean isEmpty;
    /**
     * Position of the footer row; positions 1 to tareas - 1 are task rows, and zero switches the
     * adapter into empty mode.
     */
    int tareas;

    public MiResultadoAdapter(Activity context, JSONObject[] data, int tareas) {
        super(context, R.layout.row_mi_resultado, data);

        this.context = context;
        this.data = data;
        this.layoutResourceId = R.layout.row_mi_resultado;
        this.tareas = tareas;

        this.isEmpty = tareas == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = getRowHolder(row);
            row.setTag(holder);
        }
        else {
            holder = (RowHolder)row.getTag();
        }

        // A recycled row may still show any of the five sections from its last position, so all
        // are hidden before one is made visible.
        resetView(holder);

        // For example, tareas 3 with five records gives six rows: position 0 is the header, 1 and
        // 2 are task rows from data[0] and data[1], 3 is the footer from data[2], and 4 and 5 are
        // result rows from data[3] and data[4].
        if (position == 0) {
            if (isEmpty)
                holder.emptyLayout.setVisibility(View.VISIBLE);
            else
                loadTopLayout(holder);
        }
        else if (position < tareas) {
            // Every non-header position p reads data[p - 1], skipping the header slot.
            loadTareaLayout(holder, data[position - 1]);
        }
        else if (!isEmpty && position == tareas) {
            // The record at index tareas - 1 is read as per-day totals rather than as a task.
            loadFooterLayout(holder, data[position - 1]);
        }
        else {
            loadResultsLayout(holder, data[position - 1]);
        }

        return row;
    }

    @Override
    public int getCount() {
        // One extra row is added for the header. In empty mode later positions go to the results
        // branch.
        return data.length + 1;
    }

    /**
     * Labels the row with the record's "ID" rendered through Html.fromHtml, then writes one value
     * per column from today backward.
     */
    private void loadResultsLayout(RowHolder holder, JSONObject json) {
        holder.resultsLayout.setVisibility(View.VISIBLE);

        try {
            String aid = json.getString("ID");

            holder.label3.setText(Html.fromHtml(aid));

            // SimpleDateFormat and Calendar.getInstance use the device's default locale and time
            // zone, so which key counts as today depends on the device clock and zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = Calendar.getInstance();

            int pos = 0;
            c = manageResults(c, holder.results[pos++], sdf, json);
            c = manageResults(c, holder.results[pos++], sdf, json);
            c = manageResults(c, holder.results[pos++], sdf, json);
            c = manageResults(c, holder.results[pos++], sdf, json);
            c = manageResults(c, holder.results[pos++], sdf, json);
            c = manageResults(c, holder.results[pos++], sdf, json);
            // The seventh call discards the returned Calendar because no column follows; pos ends
            // at 6, the last index.
            manageResults(c, holder.results[pos], sdf, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the value stored under this day's key, or "-" when the key is missing or its value is
     * empty, then steps the Calendar back a day; the returned object is the same instance, already
     * moved.
     */
    private Calendar manageResults(Calendar c, TextView textView, DateFormat sdf, JSONObject json) throws JSONException {
        String day = sdf.format(c.getTime());

        String result = "";
        if (json.has(day))
            result = json.getString(day);
        if (!result.isEmpty())
            textView.setText(result);
        else
            textView.setText("-");

        c.add(Calendar.DATE, -1);

        return c;
    }

    private void loadFooterLayout(RowHolder holder, JSONObject json) {
        holder.footerLayout.setVisibility(View.VISIBLE);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = Calendar.getInstance();

            int pos = 0;
            c = manageTotals(c, holder.totals[pos++], sdf, json);
            c = manageTotals(c, holder.totals[pos++], sdf, json);
            c = manageTotals(c, holder.totals[pos++], sdf, json);
            c = manageTotals(c, holder.totals[pos++], sdf, json);
            c = manageTotals(c, holder.totals[pos++], sdf, json);
            c = manageTotals(c, holder.totals[pos++], sdf, json);
            manageTotals(c, holder.totals[pos], sdf, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same day-key lookup as manageResults, except that a missing or empty total clears the column
     * to an empty string rather than showing "-".
     */
    private Calendar manageTotals(Calendar c, TextView textView, DateFormat sdf, JSONObject json) throws JSONException {
        String day = sdf.format(c.getTime());

        String total = "";
        if (json.has(day))
            total = json.getString(day);
        if (!total.isEmpty())
            textView.setText(total);
        else
            textView.setText("");

        c.add(Calendar.DATE, -1);

        return c;
    }

    private void loadTareaLayout(RowHolder holder, JSONObject json) {
        holder.tareaLayout.setVisibility(View.VISIBLE);

        try {
            // Labels the row as "TAREA " followed by TAREA_ID, for example "TAREA 5".
            String task = "TAREA " + json.getString("TAREA_ID");

            holder.label1.setText(task);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = Calendar.getInstance();

            int pos = 0;
            c = manageStars(c, holder.stars[pos++], sdf, json);
            c = manageStars(c, holder.stars[pos++], sdf, json);
            c = manageStars(c, holder.stars[pos++], sdf, json);
            c = manageStars(c, holder.stars[pos++], sdf, json);
            c = manageStars(c, holder.stars[pos++], sdf, json);
            c = manageStars(c, holder.stars[pos++], sdf, json);
            manageStars(c, holder.stars[pos], sdf, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a star only when this day's value is exactly "1"; any other value or a missing key
     * hides it with INVISIBLE, so the column keeps its width. The star color comes from "TIPO":
     * INI and FIN each have their own drawable, and any other value gets the blue one. TIPO is
     * read only when a star is shown, so a missing TIPO throws out of the chain and the row's
     * remaining columns are not updated.
     */
    private Calendar manageStars(Calendar c, ImageView imageView, DateFormat sdf, JSONObject json) throws JSONException {
        String day = sdf.format(c.getTime());

        String result = "";
        if (json.has(day))
            result = json.getString(day);
        if (!result.isEmpty() && result.equals("1")) {
            imageView.setVisibility(View.VISIBLE);

            String tipo = json.getString("TIPO");

            if (tipo.equals("INI")) //Verde
                imageView.setImageResource(R.drawable.icono_estrella_verde);
            else if (tipo.equals("FIN")) //Rojo
                imageView.setImageResource(R.drawable.icono_estrella_roja);
            else //Azul
                imageView.setImageResource(R.drawable.icono_estrella_azul);
        }
        else
            imageView.setVisibility(View.INVISIBLE);

        // Runs on both branches, so the next call always looks at the previous day.
        c.add(Calendar.DATE, -1);

        return c;
    }

    /**
     * Fills the header with two-digit day-of-month numbers, for example "07" in the first column
     * when today is the seventh, followed by the six days before it. Stepping back past a month
     * start wraps, so "01" is followed by the last day of the previous month.
     */
    private void loadTopLayout(RowHolder holder) {
        holder.topLayout.setVisibility(View.VISIBLE);

        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        Calendar c = Calendar.getInstance();

        int pos = 0;
        c = manageDateLabel(c, holder.dates[pos++], sdf);
        c = manageDateLabel(c, holder.dates[pos++], sdf);
        c = manageDateLabel(c, holder.dates[pos++], sdf);
        c = manageDateLabel(c, holder.dates[pos++], sdf);
        c = manageDateLabel(c, holder.dates[pos++], sdf);
        c = manageDateLabel(c, holder.dates[pos++], sdf);
        manageDateLabel(c, holder.dates[pos], sdf);
    }

    /**
     * Reads no JSON, so the header never depends on a record.
     */
    private Calendar manageDateLabel(Calendar c, TextView textView, DateFormat sdf) {
        textView.setText(sdf.format(c.getTime()));
        c.add(Calendar.DATE, -1);

        return c;
    }

    /**
     * GONE removes all five sections from the layout, so only the section shown afterward takes
     * space.
     */
    private void resetView(RowHolder holder) {
        holder.emptyLayout.setVisibility(View.GONE);
        holder.topLayout.setVisibility(View.GONE);
        holder.tareaLayout.setVisibility(View.GONE);
        holder.footerLayout.setVisibility(View.GONE);
        holder.resultsLayout.setVisibility(View.GONE);
    }

    /**
     * Looks up every view of all five sections once per inflated row, because a recycled row may
     * later be asked to show any section; fonts are set here and not again on reuse.
     */
    private RowHolder getRowHolder(View row) {
        RowHolder holder = new RowHolder();
        holder.emptyLayout = row.findViewById(R.id.emptyLayout);
        holder.topLayout = row.findViewById(R.id.topLayout);
        holder.dates[0] = row.findViewById(R.id.date1);
        holder.dates[1] = row.findViewById(R.id.date2);
        holder.dates[2] = row.findViewById(R.id.date3);
        holder.dates[3] = row.findViewById(R.id.date4);
        holder.dates[4] = row.findViewById(R.id.date5);
        holder.dates[5] = row.findViewById(R.id.date6);
        holder.dates[6] = row.findViewById(R.id.date7);
        holder.tareaLayout = row.findViewById(R.id.tareaLayout);
        holder.stars[0] = row.findViewById(R.id.star1);
        holder.stars[1] = row.findViewById(R.id.star2);
        holder.stars[2] = row.findViewById(R.id.star3);
        holder.stars[3] = row.findViewById(R.id.star4);
        holder.stars[4] = row.findViewById(R.id.star5);
        holder.stars[5] = row.findViewById(R.id.star6);
        holder.stars[6] = row.findViewById(R.id.star7);
        holder.label1 = row.findViewById(R.id.label1);
        holder.label1.setTypeface(AppFonts.getLight(context));
        holder.footerLayout = row.findViewById(R.id.footerLayout);
        holder.totals[0] = row.findViewById(R.id.total1);
        holder.totals[1] = row.findViewById(R.id.total2);
        holder.totals[2] = row.findViewById(R.id.total3);
        holder.totals[3] = row.findViewById(R.id.total4);
        holder.totals[4] = row.findViewById(R.id.total5);
        holder.totals[5] = row.findViewById(R.id.total6);
        holder.totals[6] = row.findViewById(R.id.total7);
        holder.label2 = row.findViewById(R.id.label2);
        holder.label2.setTypeface(AppFonts.getLight(context));
        holder.resultsLayout = row.findViewById(R.id.resultsLayout);
        holder.results[0] = row.findViewById(R.id.res1);
        holder.results[1] = row.findViewById(R.id.res2);
        holder.results[2] = row.findViewById(R.id.res3);
        holder.results[3] = row.findViewById(R.id.res4);
        holder.results[4] = row.findViewById(R.id.res5);
        holder.results[5] = row.findViewById(R.id.res6);
        holder.results[6] = row.findViewById(R.id.res7);
        holder.label3 = row.findViewById(R.id.label3);
        holder.label3.setTypeface(AppFonts.getLight(context));

        // One loop covers the three seven-entry text arrays; the stars are images and need no
        // font.
        for (int i = 0; i < 7; i++) {
            holder.dates[i].setTypeface(AppFonts.getRegular(context));
            holder.totals[i].setTypeface(AppFonts.getLight(context));
            holder.results[i].setTypeface(AppFonts.getLight(context));
        }
        return holder;
    }
}
