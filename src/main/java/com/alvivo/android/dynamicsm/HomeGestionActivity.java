/*
 * Runs the management screen. For GESTOR or SUPERVISOR users it shows the manager panel, requests
 * the employee list and fills the employee spinner from the response; for other types the panel is
 * hidden and no request is made. On resume the role spinner is rebuilt from the stored sales codes
 * whenever the selected role is unset or differs from the stored one. RolesAdapter reports choices
 * back through roleChanged. ver saves the chosen employee before opening MiResultadoActivity,
 * while verMiResultado opens the same screen without saving one.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.EmpleadosAdapter;
import com.alvivo.android.dynamicsm.ui.RoleChangeListenerActivity;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeGestionActivity extends AppCompatActivity implements RoleChangeListenerActivity {
    Activity context;
    RelativeLayout managerLayout;
    RelativeLayout rootLayout;
    Spinner empleadosSpinner;
    EmpleadosAdapter empleadosAdapter;

    Spinner rolSpinner;
    JSONObject[] codigos;
    RolesAdapter adapter;
    AttributedImageButton rolBtn;
    RelativeLayout loading;
    String selectedRol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_gestion);

        getSupportActionBar().hide();
        context = this;
        managerLayout = findViewById(R.id.managerLayout);
        rootLayout = findViewById(R.id.contentLayout);
        empleadosSpinner = findViewById(R.id.empleadoSpinner);

        rolBtn = findViewById(R.id.rolButton);
        // Sets isClicked on the adapter, if one exists yet, before opening the role spinner
        // through performClick.
        rolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.isClicked = true;
                }
                rolSpinner.performClick();
            }
        });

        rolSpinner = findViewById(R.id.rolSpinner);
        // Sets the same flag on touch and returns false, so the spinner still handles the touch
        // itself.
        rolSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (HomeGestionActivity.this.adapter != null) {
                    HomeGestionActivity.this.adapter.isClicked = true;
                }
                return false;
            }
        });

        UserPreferences userPref = new UserPreferences(this.context);
        String tipo = userPref.getTipo();
        if (tipo.equals("GESTOR") || tipo.equals("SUPERVISOR")) {
            this.managerLayout.setVisibility(View.VISIBLE);
            this.loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando");
            ServerClient.getEmpleados(userPref.getUserCode(), responseHandler);
        } else {
            this.managerLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        UserPreferences pref = new UserPreferences(context);
        // Reduces to: selectedRol is null or differs from the stored role. The first resume always
        // reloads because selectedRol starts null; a stored "A" against a selectedRol of "B" also
        // reloads.
        if (selectedRol == null || (selectedRol != null && !selectedRol.equals(pref.getSelectedRol()))) {
            reloadRol();
        }
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this){
        @Override
        public void processResult(JSONObject json) {
            try {
                JSONArray results = json.getJSONArray("RESULTS");
                // A new adapter is built on every response, replacing the previous one and its
                // selection.
                empleadosAdapter = new EmpleadosAdapter(context, UserPreferences.arrayFix(results, true));
                empleadosSpinner.setAdapter(empleadosAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            // loading is only set for manager types, the same case that sends the request this
            // handler answers.
            rootLayout.removeView(loading);
        }
    };

    @Override
    public void roleChanged(JSONObject role) {
        try {
            // A null role becomes "" rather than null. If CODIGO is missing, the JSONException
            // leaves the previous selectedRol in place.
            if (role == null) {
                this.selectedRol = "";
            } else {
                this.selectedRol = role.getString("CODIGO");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reloadRol() {
        UserPreferences pref = new UserPreferences(this.context);
        try {
            this.codigos = pref.getCodigosVenta();
            this.adapter = new RolesAdapter(this, this.codigos, rolBtn, true);
            // Registers this activity, which implements RoleChangeListenerActivity, with the
            // adapter.
            this.adapter.setActivity(this);
            rolSpinner.setAdapter(adapter);

            // selectedRol is taken from preferences here, so the next onResume reloads only if the
            // stored role changes. If getCodigosVenta throws, selectedRol is left unchanged.
            selectedRol = pref.getSelectedRol();
            UiUtils.selectRol(selectedRol,rolSpinner,rolBtn,codigos,context, adapter, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack(View view) {
        finish();
    }

    public void ver(View view) {
        // empleadosAdapter is created only after getEmpleados answers, so a tap before that, after
        // it failed, or from a user who is not a manager finds no employee chosen.
        if (this.empleadosAdapter == null || this.empleadosAdapter.selected == null) {
            UiUtils.showErrorAlert(this.context, "ERROR", "Debes seleccionar un usuario para continuar.");
            return;
        }
        UserPreferences userPref = new UserPreferences(this.context);
        userPref.saveSelectedUser(this.empleadosAdapter.selected);

        Intent i = new Intent(this, MiResultadoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void verMiDia(View view) {
        Intent i = new Intent(this, MiDiaActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void verMiResultado(View view) {
        Intent i = new Intent(this, MiResultadoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

}
