package com.alvivo.android.dynamicsm.ui;

import org.json.JSONObject;

/**
 * Receives the role JSON picked in RolesAdapter, or null when none.
 */
public interface RoleChangeListenerActivity {
	public void roleChanged(JSONObject roleInfo);
}
