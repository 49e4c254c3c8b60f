/*
 * Shows the results of a role's task list, either for the logged-in user or, in manager view, for
 * a user stored as selected in preferences. The role spinner is rebuilt on each resume, and
 * roleChanged receives the chosen role, shows a loading overlay and requests the results from the
 * server. The response handler joins the TAREAS and TOTALES arrays into one array for
 * MiResultadoAdapter, which also gets the task count. isLoading blocks new requests while one is
 * pending, and touching the role button or spinner clears it so a deliberate pick goes through.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.MiResultadoAdapter;
import com.alvivo.android.dynamicsm.ui.RoleChangeListenerActivity;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiResultadoActivity extends AppCompatActivity implements RoleChangeListenerActivity {

    RelativeLayout rootLayout, loading;
    ListView listView;
    Spinner rolSpinner;
    RolesAdapter adapter;
    JSONObject[] codigos;
    Activity context;
    AttributedImageButton rolBtn;
    String userId;
    String selectedRol;
    String listaId;
    /**
     * True when preferences hold a selected user; codigos then come from that user and are not
     * reloaded, and the adapter is told through setDontSave.
     */
    boolean isManagerView;
    /**
     * Set while a results request is pending; roleChanged ignores picks while it is true.
     */
    boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_resultado);
        getSupportActionBar().hide();
        context = this;
        rootLayout = findViewById(R.id.contentLayout);
        listView = findViewById(R.id.listView);
        rolBtn = findViewById(R.id.rolButton);
        rolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag lets a pick made after this tap send a request even when an
                // earlier one is still pending.
                isLoading = false;
                if (adapter != null) adapter.isClicked = true;
                rolSpinner.performClick();
            }
        });
        rolSpinner = findViewById(R.id.rolSpinner);
        rolSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(adapter != null) adapter.isClicked = true;
                isLoading = false;
                return false;
            }
        });
        UserPreferences prefs = new UserPreferences(context);
        userId = prefs.getUserCode();
        isManagerView = false;
        try {
            // A selected user replaces userId with its ID and codigos with its COD_VENTA array;
            // without one, codigos are loaded from preferences on each resume.
            JSONObject sel = prefs.getSelectedUser();
            if(sel != null) {
                isManagerView = true;
                userId = sel.getString("ID");
                codigos = UserPreferences.arrayFix(sel.getJSONArray("COD_VENTA"), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadRol();
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject responseObject) {
            try {
                JSONArray tareasArr = responseObject.getJSONArray("TAREAS");
                JSONObject[] tareas = UserPreferences.arrayFix(tareasArr, false);

                JSONArray totalesArr = responseObject.getJSONArray("TOTALES");
                JSONObject[] totales = UserPreferences.arrayFix(totalesArr, false);

                // The task count tells the adapter where the totals start: 3 tasks and 2 totals
                // give an array of 5, with the totals at indices 3 and 4, and listSize 3.
                int listSize = tareas.length;
                JSONObject[] both = new JSONObject[tareas.length + totales.length];
                int j = 0;
                for(int i = 0; i < tareas.length; ++i) {
                    both[j] = tareas[i];
                    ++j;
                }
                for(int k = 0; k < totales.length; ++k) {
                    both[j] = totales[k];
                    ++j;
                }

                // The adapter is set inside runOnUiThread, so the list is changed on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MiResultadoAdapter adapter = new MiResultadoAdapter(context, both, listSize);
                        listView.setAdapter(adapter);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
            isLoading = false;
        }
    };

    @Override
    public void roleChanged(final JSONObject obj) {
        if (isLoading) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A pick made while a request is pending replaces that request's overlay.
                rootLayout.removeView(loading);
                loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");
            }
        });
        // The flag is set right after the overlay is posted and is cleared by hideProgress or by a
        // parse failure.
        isLoading = true;
        try {
            selectedRol = (obj == null)? null : obj.getString("CODIGO");
            // With no role, selectedRol becomes null and the request is still sent with list id
            // "-1".
            listaId = (obj == null)? "-1" : obj.getString("TAREAS_ID");
            ServerClient.getMiResult(userId, listaId, responseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
            rootLayout.removeView(loading);
            isLoading = false;
        }
    }

    private void reloadRol() {
        UserPreferences prefs = new UserPreferences(context);
        try {
            // In manager view the codes loaded in onCreate are kept.
            if(!isManagerView) codigos = prefs.getCodigosVenta();
            adapter = new RolesAdapter(this, codigos, rolBtn, true);
            adapter.setDontSave(isManagerView);
            adapter.setActivity(this);
            rolSpinner.setAdapter(adapter);
            // In manager view an empty role code is passed to selectRol in place of the stored
            // selection.
            selectedRol = (!isManagerView)? prefs.getSelectedRol() : "";
            UiUtils.selectRol(selectedRol, rolSpinner, rolBtn, codigos, context, adapter, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack(View view) {
        finish();
    }

}
