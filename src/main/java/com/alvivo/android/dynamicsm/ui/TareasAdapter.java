/*
 * Lists the day's tasks for MiDiaActivity, each with an EstadoButton toggle. When iniciado is
 * false, rows are drawn at half alpha, toggles are disabled, and each record's ESTADO is forced to
 * "0". A click flips the button's state, writes the record into context.tareas, saves the whole
 * day through UserPreferences.saveMiDia, and sends the new ESTADO to the server. The server call
 * uses a handler whose callbacks do nothing.
 */
package com.alvivo.android.dynamicsm.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.MiDiaActivity;
import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.AppFonts;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class TareasAdapter extends ArrayAdapter<JSONObject> {
	
	MiDiaActivity	context;
	int 			layoutResourceId;
	JSONObject[]	data    = null;
	boolean			iniciado;
	/**
	 * Field initializers run before the constructor body, so context is still null when this
	 * handler is built.
	 */
	ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(context) {
		@Override
		public void processResult(JSONObject result) {
			// Ignored
		}
		
		@Override
		public void hideProgress() {
			// Ignored
		}
	};
	
	public TareasAdapter(MiDiaActivity context, JSONObject[] data, boolean iniciado) {
		super(context, R.layout.row_tarea, data);
		this.context = context;
		this.data = data;
		layoutResourceId = R.layout.row_tarea;
		this.iniciado = iniciado;
	}
	
	@Override
	public View getView(final int posicion, View convertView, ViewGroup parent) {
		View row = convertView;
		RowHolder holder = null;
		
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new RowHolder();
			holder.label1 = (TextView) row.findViewById(R.id.label1);
			holder.label1.setTypeface(AppFonts.getLight(context));
			holder.selector = (EstadoButton) row.findViewById(R.id.selector);
			
			row.setTag(holder);
		} else {
			holder = (RowHolder) row.getTag();
		}
		
		JSONObject obj = data[posicion];
		try {
			// TAREA_ID 3 with NOMBRE "Visita" shows as "3. Visita".
			String label1Text = obj.getInt("TAREA_ID") + ". " + obj.getString("NOMBRE");
			holder.label1.setText(label1Text);
			
			if (iniciado) {
				holder.label1.setAlpha(1f);
				holder.selector.setAlpha(1f);
				holder.selector.setEnabled(true);
			} else {
				holder.label1.setAlpha(.5f);
				holder.selector.setAlpha(.5f);
				holder.selector.setEnabled(false);
			}
			
			// Only a stored "1" counts as done, and only once the day has started. Otherwise
			// ESTADO is reset to "0" and written back so the record always carries the key the
			// click handler reads.
			if (obj.has("ESTADO") && iniciado)
				holder.selector.estado = obj.getString("ESTADO").equals("1");
			else {
				holder.selector.estado = false;
				obj.put("ESTADO", "0");
				data[posicion] = obj;
			}
			holder.selector.loadEstado();
			// The listener reads position and record from the button, not from the captured
			// posicion, so these fields are refreshed on every bind of a recycled row.
			holder.selector.posicion = posicion;
			holder.selector.data = obj;
			
			final EstadoButton selector = holder.selector;
			
			// Each bind replaces the previous listener, so a recycled button acts only on its
			// current record.
			holder.selector.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selector.changeEstado();
					// context.tareas must hold at least posicion+1 entries.
					context.tareas[selector.posicion] = selector.data;
					
					UserPreferences prefs = new UserPreferences(context);
					try {
						prefs.saveMiDia(context.getMiDiaData(), context.diaId);
						
						// The record's ID is sent, not TAREA_ID. Any server result or failure is
						// dropped by the empty handler.
						ServerClient.saveTareaEstatus(context.userId, context.diaId, selector.data.getString("ID"), selector.data.getString("ESTADO"), responseHandler);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return row;
	}
	
	@Override
	public int getCount() {
		return data.length;
	}
	
	private static class RowHolder {
		EstadoButton selector;
		TextView label1;
	}
}
