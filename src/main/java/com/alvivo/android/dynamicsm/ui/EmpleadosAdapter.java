/*
 * Adapts an array of JSONObjects into single-line rows built from the platform simple_list_item_1
 * layout, for both getView and getDropDownView. Position 0 always shows the elegir_usuario prompt
 * instead of data, and every other position shows that element's "NOMBRE" value, so whatever sits
 * in data[0] is never displayed. Each inflated row stores a RowHolder in its tag, so recycled rows
 * skip the view lookup and font setup.
 */
package com.alvivo.android.dynamicsm.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.AppFonts;

import org.json.JSONException;
import org.json.JSONObject;

public class EmpleadosAdapter extends ArrayAdapter<JSONObject> {
    private static class RowHolder {
        TextView titulo;
    }

    /**
     * Kept as an Activity because rows are inflated through its getLayoutInflater().
     */
    Activity context;
    int layoutResourceId;
    JSONObject[] data;
    /**
     * Overwritten on every getView call: null after rendering position 0, otherwise the object
     * just rendered, so it follows the last row drawn.
     */
    public JSONObject selected;

    public EmpleadosAdapter(Activity context, JSONObject[] data) {
        super(context, android.R.layout.simple_list_item_1, data);

        this.context = context;
        this.data = data;
        this.layoutResourceId = android.R.layout.simple_list_item_1;
        selected = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RowHolder();
            holder.titulo = (TextView)row.findViewById(android.R.id.text1);
            holder.titulo.setTypeface(AppFonts.getRegular(context));
            holder.titulo.setTextSize(14f);
            // White text is set only here and not in getDropDownView, so drop-down rows keep the
            // layout's default color.
            holder.titulo.setTextColor(Color.parseColor("#FFFFFF"));

            row.setTag(holder);
        }
        else {
            holder = (RowHolder)row.getTag();
        }

        if (position == 0) {
            holder.titulo.setText(R.string.elegir_usuario);
            selected = null;
        }
        else {
            try {
                JSONObject json = data[position];
                holder.titulo.setText(json.getString("NOMBRE"));

                selected = json;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RowHolder();
            holder.titulo = (TextView)row.findViewById(android.R.id.text1);
            holder.titulo.setTypeface(AppFonts.getRegular(context));
            holder.titulo.setTextSize(14f);

            row.setTag(holder);
        }
        else {
            holder = (RowHolder)row.getTag();
        }

        if (position == 0) {
            holder.titulo.setText(R.string.elegir_usuario);
        }
        else {
            try {
                JSONObject json = data[position];
                holder.titulo.setText(json.getString("NOMBRE"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return row;
    }

    /**
     * Counts every array slot, including index 0, which is rendered as the prompt; an empty array
     * yields no rows at all.
     */
    @Override
    public int getCount() {
        return data.length;
    }
}
