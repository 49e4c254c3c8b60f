/*
 * Spinner adapter for role records in which position 0 is a "choose role" placeholder, not a
 * record. getView draws the closed spinner and also pushes the shown role outward. It colors
 * rolBtn, stores the record in rolBtn.json, sets selectedRol and listId, and notifies the
 * listener. When isClicked is set and dontSave is clear, it also saves the role's CODIGO to
 * preferences. getDropDownView only draws list entries, in each role's COLOR. Because getView
 * clears isClicked on every call, a caller sets the flag just before the redraw that should be
 * saved.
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
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class RolesAdapter extends ArrayAdapter<JSONObject> {

	Activity context;
	int layoutResourceId;
	JSONObject[] data = null;
	AttributedImageButton rolBtn;

	boolean isVentas;
	public String selectedRol;
	public String listId;
	RoleChangeListenerActivity activity;
	boolean dontSave;
	/**
	 * Applies to the next getView call only, which resets it to false.
	 */
	public boolean isClicked = false;

	public RolesAdapter(Activity context, JSONObject[] data,
			AttributedImageButton rolBtn, boolean isVentas) {
		super(context, android.R.layout.simple_list_item_1, data);
		this.context = context;
		this.data = data;
		layoutResourceId = android.R.layout.simple_list_item_1;
		this.rolBtn = rolBtn;
		this.isVentas = isVentas;
		dontSave = false;
	}

	public void setActivity(RoleChangeListenerActivity activity) {
		this.activity = activity;
	}

	public void setDontSave(boolean dontSave) {
		this.dontSave = dontSave;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RowHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RowHolder();
			holder.titulo = (TextView) row
					.findViewById(android.R.id.text1);

			holder.titulo.setTypeface(AppFonts.getRegular(context));
			holder.titulo.setTextSize(14);
			holder.titulo.setTextColor(Color.parseColor("#FFFFFF"));

			row.setTag(holder);
		} else {
			holder = (RowHolder) row.getTag();
		}
		
		UserPreferences prefs = new UserPreferences(context);

		// data[0] is never read, because index 0 stands for no role.
		if (position == 0) {
			holder.titulo.setText(R.string.elegir_rol);

			rolBtn.setBackgroundColor(context.getResources().getColor(
					R.color.selectorGray));
			rolBtn.json = null;
			// isVentas picks the store: saveSelectedRol for sales, saveSelectedRolRecarga
			// otherwise. Saving null clears the choice.
			if (!dontSave && isClicked) {
				if (isVentas)
					prefs.saveSelectedRol(null);
				else
					prefs.saveSelectedRolRecarga(null);
			}
			this.selectedRol = null;
			this.listId = null;

			if (activity != null)
				activity.roleChanged(null);
		} else {
			try {
				JSONObject rol = data[position];
				holder.titulo.setText(rol.getString("DESC"));

				// COLOR must be a string Color.parseColor accepts, such as "#RRGGBB". A malformed
				// value throws IllegalArgumentException, which the JSONException catch does not
				// handle.
				rolBtn.setBackgroundColor(Color.parseColor(rol.getString("COLOR")));
				rolBtn.json = rol;
				if (!dontSave && isClicked) {
					if (isVentas)
						prefs.saveSelectedRol(rol.getString("CODIGO"));
					else
						prefs.saveSelectedRolRecarga(rol.getString("CODIGO"));
				}
				
				// These fields stay set after the call, so callers read the current CODIGO and
				// TAREAS_ID from the adapter.
				this.selectedRol = rol.getString("CODIGO");
				this.listId = rol.getString("TAREAS_ID");

				if (activity != null)
					activity.roleChanged(rol);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		isClicked = false;

		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RowHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RowHolder();
			holder.titulo = (TextView) row
					.findViewById(android.R.id.text1);

			// The text color is not set here because each bind below sets it, which keeps recycled
			// dropdown rows correct.
			holder.titulo.setTypeface(AppFonts.getRegular(context));
			holder.titulo.setTextSize(14);

			row.setTag(holder);
		} else {
			holder = (RowHolder) row.getTag();
		}

		if (position == 0) {
			holder.titulo.setText(R.string.elegir_rol);
			// The placeholder uses grey in the dropdown, while the closed view keeps white text
			// and greys the button instead.
			holder.titulo.setTextColor(context.getResources().getColor(
					R.color.selectorGray));
		} else {
			try {
				JSONObject rol = data[position];
				holder.titulo.setText(rol.getString("DESC"));

				holder.titulo.setTextColor(Color.parseColor(rol.getString("COLOR")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return row;

	}

	@Override
	public int getCount() {
		// The count includes the placeholder slot at index 0.
		return data.length;
	}

	private static class RowHolder {
		TextView titulo;
	}
}
