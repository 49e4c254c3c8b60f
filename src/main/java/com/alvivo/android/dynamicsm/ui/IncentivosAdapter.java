/*
 * Lists incentive records beneath a header row, all drawn from one row_incentivo layout that holds
 * three sections: a top header, an incentive entry and an empty-state notice. getView hides all
 * three sections, then shows exactly one, chosen by position and by which constructor built the
 * adapter. Position 0 is the header, or the empty notice, and each later position p shows data[p -
 * 1]. Row holders cached in the view tag limit the view lookups and font setup to the first
 * inflation of each row.
 */
package com.alvivo.android.dynamicsm.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.AppFonts;

import org.json.JSONException;
import org.json.JSONObject;

public class IncentivosAdapter extends ArrayAdapter<JSONObject> {
    private static class RowHolder {
        RelativeLayout topLayout;
        TextView label4;
        TextView label5;
        TextView label6;
        TextView label7;
        TextView label8;

        RelativeLayout incentivosLayout;
        TextView label1;
        TextView label2;
        TextView label3;
        ImageView portabilidad;
        ImageView activacion;

        RelativeLayout emptyLayout;
        TextView label9;
    }

    Activity context;
    int layoutResourceId;
    JSONObject[] data;
    /**
     * Set only by the one-argument constructor, which leaves data null; getCount then reports one
     * row, so data is never indexed.
     */
    boolean isEmpty;

    public IncentivosAdapter(Activity context, JSONObject[] data) {
        super(context, R.layout.row_incentivo, data);

        this.context = context;
        this.data = data;
        this.layoutResourceId = R.layout.row_incentivo;
    }

    public IncentivosAdapter(Activity context) {
        // The superclass receives row_pdv_empty, but getView inflates layoutResourceId itself, so
        // rows still come from row_incentivo.
        super(context, R.layout.row_pdv_empty, new JSONObject[0]);

        this.context = context;
        this.layoutResourceId = R.layout.row_incentivo;
        this.isEmpty = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RowHolder();
            holder.topLayout = row.findViewById(R.id.topLayout);
            holder.label4 = row.findViewById(R.id.label4);
            holder.label5 = row.findViewById(R.id.label5);
            holder.label6 = row.findViewById(R.id.label6);
            holder.label7 = row.findViewById(R.id.label7);
            holder.label8 = row.findViewById(R.id.label8);

            holder.incentivosLayout = row.findViewById(R.id.incentivoLayout);
            holder.label1 = row.findViewById(R.id.label1);
            holder.label2 = row.findViewById(R.id.label2);
            holder.label3 = row.findViewById(R.id.label3);
            holder.portabilidad = row.findViewById(R.id.portabilidad);
            holder.activacion = row.findViewById(R.id.activacion);

            holder.emptyLayout = row.findViewById(R.id.emptyLayout);
            holder.label9 = row.findViewById(R.id.label9);

            holder.label1.setTypeface(AppFonts.getLight(context));
            holder.label2.setTypeface(AppFonts.getRegular(context));
            holder.label3.setTypeface(AppFonts.getLight(context));

            holder.label4.setTypeface(AppFonts.getLight(context));
            holder.label5.setTypeface(AppFonts.getLight(context));
            holder.label6.setTypeface(AppFonts.getLight(context));
            holder.label7.setTypeface(AppFonts.getLight(context));
            holder.label8.setTypeface(AppFonts.getLight(context));
            holder.label9.setTypeface(AppFonts.getLight(context));

            row.setTag(holder);
        }
        else {
            holder = (RowHolder)row.getTag();
        }

        // A recycled row may still show any section from its last use, so all three are hidden
        // before one is chosen.
        holder.topLayout.setVisibility(View.GONE);
        holder.incentivosLayout.setVisibility(View.GONE);
        holder.emptyLayout.setVisibility(View.GONE);

        if (position == 0) {
            if (isEmpty)
                holder.emptyLayout.setVisibility(View.VISIBLE);
            else
                holder.topLayout.setVisibility(View.VISIBLE);
            // Header and empty rows return early, leaving the incentive section hidden and data
            // untouched.
            return row;
        }

        holder.incentivosLayout.setVisibility(View.VISIBLE);
        // Offset by one for the header: with three records getCount is 4, position 1 reads data[0]
        // and position 3 reads data[2].
        JSONObject json = data[position - 1];
        try {
            // Prefixes the "PAGO" string with the colón sign without parsing or grouping it.
            holder.label1.setText(String.format("₡%s", json.getString("PAGO")));
            holder.label2.setText(json.getString("TIPO"));
            holder.label3.setText(json.getString("ICC"));

            // The ACT and PORT flags show their icons only for the exact string "1"; INVISIBLE
            // rather than GONE keeps the icons' space reserved.
            if ("1".equals(json.getString("ACT")))
                holder.activacion.setVisibility(View.VISIBLE);
            else
                holder.activacion.setVisibility(View.INVISIBLE);
            if ("1".equals(json.getString("PORT")))
                holder.portabilidad.setVisibility(View.VISIBLE);
            else
                holder.portabilidad.setVisibility(View.INVISIBLE);
        } catch (JSONException e) {
            // A missing key skips the remaining fields, which keep whatever the recycled row last
            // showed.
            e.printStackTrace();
        }

        return row;
    }

    @Override
    public int getCount() {
        // Adds one slot for the header; in empty mode only the empty-notice row exists.
        return isEmpty ? 1 : 1 + data.length;
    }
}
