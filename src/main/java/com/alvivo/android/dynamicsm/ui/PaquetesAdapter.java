/*
 * Binds an array of package records in JSON to list rows, inflating row_paquete only when no
 * recycled view is given and caching its child views in a RowHolder stored as the row's tag. Each
 * row shows NOMBRE, DESC1, DESC2 and PRECIO, with PRECIO formatted as a grouped amount after a
 * colón sign. selectedPosition is shared state: setSelectedPosition toggles it, and getView reads
 * it on the next draw to choose the highlighted or plain styling.
 */
package com.alvivo.android.dynamicsm.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvivo.android.dynamicsm.R;
import com.alvivo.android.dynamicsm.utils.AppFonts;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaquetesAdapter extends ArrayAdapter<JSONObject> {
	
	Activity context;
	int 		layoutResourceId;
	JSONObject[]		data = null;
	
	/**
	 * -1 means no row is highlighted, and no position ever equals it.
	 */
	public int selectedPosition = -1; 
	
	public PaquetesAdapter(Activity context, JSONObject[] data) {
		super(context, R.layout.row_paquete, data);
		this.context = context;
		this.data = data;
		layoutResourceId = R.layout.row_paquete;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RowHolder holder = null;
		
		if(row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new RowHolder();
			holder.nombre = (TextView)row.findViewById(R.id.lblNombre);
			holder.nombre.setTypeface(AppFonts.getRegular(context));
			holder.monto = (TextView)row.findViewById(R.id.lblMonto);
			holder.monto.setTypeface(AppFonts.getLight(context));
			holder.linea1 = (TextView)row.findViewById(R.id.lblLinea1);
			holder.linea1.setTypeface(AppFonts.getLight(context));
			holder.linea2 = (TextView)row.findViewById(R.id.lblLinea2);
			holder.linea2.setTypeface(AppFonts.getLight(context));
			holder.fondo = (ImageView)row.findViewById(R.id.fondo);
			
			row.setTag(holder);
		} else {
			holder = (RowHolder)row.getTag();
		}
		
		// Rows come straight from the constructor's array rather than from getItem, and getCount
		// uses the same array's length.
		JSONObject obj = data[position];
		try {
			holder.nombre.setText(obj.getString("NOMBRE"));
			holder.linea1.setText(obj.getString("DESC1"));
			holder.linea2.setText(obj.getString("DESC2"));
			
			int monto = obj.getInt("PRECIO");
			// Locale.US makes the grouping separator a comma, so PRECIO 1500000 becomes
			// "1,500,000" and the text shown is "₡1,500,000". No decimals appear because the value
			// is an int.
			DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
			df.applyPattern("#,###,###,###.##");
			String montoStr = df.format(monto);
			holder.monto.setText(String.format("\u20A1%s", montoStr));

			// Both branches set the drawable and every text color, because a recycled row would
			// otherwise keep the previous row's styling.
			if(selectedPosition == position) {
				holder.fondo.setImageResource(R.drawable.fondo_paquete_selected);
				holder.nombre.setTextColor(Color.WHITE);
				holder.linea1.setTextColor(Color.WHITE);
				holder.linea2.setTextColor(Color.WHITE);
				holder.monto.setTextColor(Color.WHITE);
			} else {
				holder.fondo.setImageResource(R.drawable.fondo_paquete);
				holder.nombre.setTextColor(Color.BLACK);
				holder.linea1.setTextColor(Color.BLACK);
				holder.linea2.setTextColor(Color.BLACK);
				holder.monto.setTextColor(Color.BLACK);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return row;
	}
	
	@Override
	public int getCount() {
		return data.length;
	}
	
	/**
	 * Choosing the current position again clears the selection. For example, sel 3 while 3 is
	 * selected gives -1, and sel 5 gives 5.
	 */
	public void setSelectedPosition(int sel) {
		if(selectedPosition == sel)
			selectedPosition = -1;
		else
			selectedPosition = sel;
	}
	
	private static class RowHolder {
		TextView nombre;
		TextView monto;
		TextView linea1;
		TextView linea2;
		ImageView fondo;
	}
}
