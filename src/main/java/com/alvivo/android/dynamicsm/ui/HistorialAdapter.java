/*
 * Renders history records from a JSONObject array into row_historial rows, or a single placeholder
 * row when built with the no-data constructor. Each record shows a zero-padded registration number
 * and its "FECHA" on the second line. The first line joins either the "ICC" value or a formatted
 * "MONTO" with the phone number split into two four-digit halves. Recycled rows carry a RowHolder
 * tag, so lookups and fonts are set once per inflation.
 */
package com.alvivo.android.dynamicsm.ui;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.AppFonts;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HistorialAdapter extends ArrayAdapter<JSONObject> {
    private static class RowHolder {
        TextView registro;
        TextView linea1;
        TextView linea2;
    }

    Activity context;
    int layoutResourceId;
    /**
     * Chosen per instance: true prints ICC beside the phone, false prints the MONTO amount.
     */
    boolean isActivaciones;
    /**
     * Only the two-argument constructor sets this, and it stays true for the adapter's lifetime.
     */
    boolean isEmpty;
    JSONObject[] data;

    public HistorialAdapter(Activity context, JSONObject[] data, boolean isActivaciones) {
        super(context, R.layout.row_historial, data);

        this.context = context;
        this.data = data;
        this.layoutResourceId = R.layout.row_historial;
        this.isActivaciones = isActivaciones;
    }

    public HistorialAdapter(Activity context, boolean isActivaciones) {
        super(context, R.layout.row_historial_empty, new JSONObject[0]);

        this.context = context;
        this.data = new JSONObject[0];
        this.layoutResourceId = R.layout.row_historial_empty;
        this.isActivaciones = isActivaciones;
        this.isEmpty = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        // The placeholder layout is inflated fresh on every call and convertView is ignored,
        // because these rows carry no RowHolder to reuse.
        if (isEmpty) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }
        else {
            if (row == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new RowHolder();
                holder.registro = (TextView) row.findViewById(R.id.lblNoRegistro);
                holder.registro.setTypeface(AppFonts.getRegular(context));
                holder.linea1 = (TextView) row.findViewById(R.id.lblLinea1);
                holder.linea1.setTypeface(AppFonts.getLight(context));
                holder.linea2 = (TextView) row.findViewById(R.id.lblLinea2);
                holder.linea2.setTypeface(AppFonts.getLight(context));

                row.setTag(holder);
            } else {
                holder = (RowHolder) row.getTag();
            }

            JSONObject json = data[position];
            try {
                long json_id = json.getLong("ID");
                // %08d pads the ID to eight digits, so 42 becomes "00000042".
                holder.registro.setText(String.format("NO. de Registro   %08d", json_id));

                holder.linea2.setText(json.getString("FECHA"));

                String json_tel = json.getString("TELEFONO");

                // TELEFONO needs at least eight characters: "88887777" becomes "8888-7777" and
                // anything past index 8 is dropped. A shorter string throws
                // StringIndexOutOfBoundsException, which the JSONException handler does not catch.
                String tel = String.format("%s-%s", json_tel.substring(0, 4), json_tel.substring(4, 8));
                if (isActivaciones) {
                    String json_icc = json.getString("ICC");
                    holder.linea1.setText(String.format("%s  |  %s", json_icc, tel));
                } else {
                    String text = json.getString("MONTO");
                    try {
                        // Only whole-number amounts take this path: "12345" formats as "12,345"
                        // with Locale.US grouping, and the pattern's decimals never appear for an
                        // int.
                        int i = Integer.parseInt(text);

                        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                        formatter.applyPattern("#,###,###,###.##");

                        String r = formatter.format(i);
                        holder.linea1.setText(String.format("Recarga ₡%s  |  %s", r, tel));
                    }
                    catch(NumberFormatException e1) {
                        // A MONTO that is not a plain integer goes through Html.fromHtml, so any
                        // markup is rendered to text, and it gets no "Recarga ₡" prefix.
                        String t = Html.fromHtml(text).toString();
                        holder.linea1.setText(String.format("%s  |  %s", t, tel));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return row;
    }

    @Override
    public int getCount() {
        // Reports one row in placeholder mode so the empty layout still appears.
        return isEmpty ? 1 : data.length;
    }
}
