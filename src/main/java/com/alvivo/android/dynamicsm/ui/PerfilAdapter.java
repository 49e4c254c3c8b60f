/*
 * Holds the profile rows as strings and, on construction, loads the sales and recharge code arrays
 * from UserPreferences. From the sales codes it derives rowsVenta, a row count. getView returns
 * convertView exactly as it receives it, so this adapter inflates no layout of its own.
 */
package com.alvivo.android.dynamicsm.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.PerfilActivity;
import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfilAdapter extends ArrayAdapter<String> {
	UserPreferences prefs;
	PerfilActivity context;
	int layoutResourceId;
	String[] data = null;
	JSONObject[] codsVenta;
	int rowsVenta;
	JSONObject[] codsRec;
	
	public PerfilAdapter(PerfilActivity context, String[] data, UserPreferences prefs) {
		super(context, R.layout.row_perfil, data);
		this.context = context;
		this.prefs = prefs;
		layoutResourceId = R.layout.row_perfil;
		this.data = data;
		
		try {
			codsVenta = prefs.getCodigosVenta();
			codsRec = prefs.getCodigosRecarga();
			// This is the ceiling of (n-1)/2 for n sales codes. n=5 gives 4/2+0=2, and n=4 gives
			// 3/2+1=2. An empty array gives 0 + (-1) = -1.
			rowsVenta = (codsVenta.length-1) / 2 + (codsVenta.length-1) % 2;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return data.length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}
	
	private static class RowHolder {
		LinearLayout layoutTitulo;
		LinearLayout layoutSubtitulo;
		LinearLayout layoutUserInfo;
		LinearLayout layoutCodRec;
		LinearLayout layoutCodVenta;
		TextView titulo;
		TextView nombre;
		TextView telefono;
		EditText telefonoField;
		TextView banco;
		EditText bancoField;
		TextView cuenta;
		EditText cuentaField;
		TextView tipo;
		TextView compania;
		TextView codRecarga;
		TextView codVenta1;
		TextView codVenta2;
	}
}
