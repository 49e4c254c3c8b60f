/*
 * Shows points of sale as rows with a bold name and a light "contact | phone" line. It can also
 * run in an empty mode that shows one placeholder row. Normal mode recycles rows through a
 * RowHolder tag. The shared selectedPosition, toggled by setSelectedPosition, picks the
 * highlighted background when getView draws.
 */
package com.alvivo.android.dynamicsm.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.AppFonts;

import org.json.JSONException;
import org.json.JSONObject;

public class PuntosAdapter extends ArrayAdapter<JSONObject> {
	
	Activity context;
	int 		layoutResourceId;
	JSONObject[]		data = null;
	boolean isEmpty;
	
	public int selectedPosition = -1; 
	
	/**
	 * Enters empty mode whatever value the flag has: isEmpty becomes true and data stays null, so
	 * getCount and getView must never index data.
	 */
	public PuntosAdapter(Activity context, boolean isEmpty) {
		super(context, R.layout.row_pdv_empty, new JSONObject[] {});
		this.context = context;
		layoutResourceId = R.layout.row_pdv_empty;
		this.isEmpty = true;
	}
	
	public PuntosAdapter(Activity context, JSONObject[] data) {
		super(context, R.layout.row_pdv, data);
		this.context = context;
		this.data = data;
		layoutResourceId = R.layout.row_pdv;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RowHolder holder = null;
		
		// In empty mode every call inflates a fresh placeholder row and ignores convertView and
		// position.
		if (isEmpty) {
			LayoutInflater inflater = context.getLayoutInflater();
			return inflater.inflate(layoutResourceId, parent, false);
		}
		
		if(row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new RowHolder();
			holder.label1 = (TextView)row.findViewById(R.id.label1);
			holder.label1.setTypeface(AppFonts.getBold(context));
			holder.label2 = (TextView)row.findViewById(R.id.label2);
			holder.label2.setTypeface(AppFonts.getLight(context));
			holder.fondo = (LinearLayout)row.findViewById(R.id.fondo);
			
			row.setTag(holder);
		} else {
			holder = (RowHolder)row.getTag();
		}
		
		JSONObject obj = data[position];
		try {
			String nombre = obj.getString("NOMBRE");
			holder.label1.setText(nombre);
			
			// CONTACTO and TELEFONO are joined with two spaces, a bar and two spaces.
			String text2 = obj.getString("CONTACTO") + "  |  " + obj.getString("TELEFONO");
			holder.label2.setText(text2);
			
			// The background is set in both branches so that a recycled row drops the old
			// highlight.
			if(position == selectedPosition)
				holder.fondo.setBackgroundResource(R.drawable.fondo_pdv_selected);
			else
				holder.fondo.setBackgroundResource(R.drawable.fondo_pdv);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return row;
	}
	
	@Override
	public int getCount() {
		// Empty mode reports exactly one row, the placeholder.
		return isEmpty ? 1 : data.length;
	}
	
	/**
	 * Choosing the current position again resets to -1, meaning no highlight.
	 */
	public void setSelectedPosition(int sel) {
		if(selectedPosition == sel)
			selectedPosition = -1;
		else
			selectedPosition = sel;
	}
	
	private static class RowHolder {
		TextView label1;
		TextView label2;
		LinearLayout fondo;
	}
}
