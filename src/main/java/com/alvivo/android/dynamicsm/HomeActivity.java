/*
 * Runs the home screen: the activation and incentives buttons start dimmed and disabled, and the
 * ver* handlers open the app's other screens. Each resume adds a loading overlay and starts
 * RetrieveData, which first applies any locally stored data to the buttons on the UI thread and
 * then calls DataUtils.refreshDataIfNeeded with a URL built from the user code and device name. A
 * non-null result is saved to UserPreferences and applied. checkFailedQueue then resends queued
 * activations and calls checkPendingToSend, which uploads images of stored offline activations.
 * The field `loading` is shared by all these steps and both response handlers, and each removes
 * whatever overlay it refers to at that moment.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.DataUtils;
import com.alvivo.android.dynamicsm.utils.ImageCache;
import com.alvivo.android.dynamicsm.utils.RestClient;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {
    Activity context;
    ImageButton btnActivacion, btnPerfil, btnIncentivos;
    RelativeLayout layout;
    RelativeLayout loading;
    private Bitmap currentActivationImage;
    private JSONObject currentActivation;

    /**
     * Name of the local store, used both to read cached data and as the target refreshDataIfNeeded
     * is given.
     */
    private String localFile = "data";
    /**
     * Format template; doInBackground fills the two %s with the user code and the device name, in
     * that order.
     */
    private String dataUrl = RestClient.getBaseUrl() + "getData?userId=%s&device=%s";
    /**
     * 60*60*2 = 7200, passed unchanged to refreshDataIfNeeded as its interval argument.
     */
    private int interval = 60*60*2; // cada 2 horas

    Spinner rolSpinner;
    JSONObject[] codigos;
    RolesAdapter adapter;
    AttributedImageButton rolBtn;
    String selectedRol;

    private boolean failedValidation;
    private boolean validado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        getSupportActionBar().hide();
        context = this;
        layout = (RelativeLayout) findViewById(R.id.contentLayout);

        btnActivacion = (ImageButton) findViewById(R.id.btnActivacion);
        btnPerfil = (ImageButton) findViewById(R.id.btnPerfil);
        btnIncentivos = (ImageButton) findViewById(R.id.btnIncentivos);
        // Both buttons start disabled at 0.3 alpha, and only reload changes that, so they stay
        // dimmed until cached or fresh data has been applied.
        btnActivacion.setEnabled(false);
        btnIncentivos.setEnabled(false);
        btnActivacion.setAlpha(0.3f);
        btnIncentivos.setAlpha(0.3f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new overlay is added on each resume, in place of one an unfinished earlier task left;
        // onPostExecute removes whatever view `loading` points to at that moment.
        this.layout.removeView(this.loading);
        loading = UiUtils.showLoadingDataDialog(this.context, this.layout, "Cargando");
        new RetrieveData().execute("");
    }

    /**
     * The argument is not read; both flags come from UserPreferences, so data must be saved there
     * first to take effect. A VENDEDOR user without incentives gets a full-opacity, enabled
     * activation button and a disabled incentives button at 0.3 alpha.
     */
    private void reload(JSONObject data){
        UserPreferences pref = new UserPreferences(this.context);
        boolean enableActivaciones = pref.getTipo().equals("VENDEDOR");
        boolean enableIncentivos = pref.tieneIncentivos();
        btnActivacion.setEnabled(enableActivaciones);
        btnActivacion.setAlpha(enableActivaciones ? 1.0f : 0.3f);
        btnIncentivos.setEnabled(enableIncentivos);
        btnIncentivos.setAlpha(enableIncentivos ? 1.0f : 0.3f);
    }

    /**
     * The String parameter passed to execute is not used; the task reads its inputs from the
     * activity's fields.
     */
    private class RetrieveData extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... uri) {
            // Cached data is applied before the network step, so the buttons show the last known
            // state while the refresh runs.
            final JSONObject json = DataUtils.getLocalData(HomeActivity.this.context, HomeActivity.this.localFile);
            if (json != null){
                try {
                    // reload changes views, and doInBackground runs off the main thread, so the
                    // call is posted to the UI thread.
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(json);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            UserPreferences pref = new UserPreferences(HomeActivity.this.context);
            String dataUrl = String.format(HomeActivity.this.dataUrl, pref.getUserCode(), UserPreferences.getDeviceName());
            // This return value becomes onPostExecute's result; a null result leaves the saved
            // data and buttons as they were.
            return DataUtils.refreshDataIfNeeded(HomeActivity.this.context, dataUrl, HomeActivity.this.localFile, HomeActivity.this.interval);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // Removed before the null check, so the overlay also goes away when no fresh data came
            // back.
            HomeActivity.this.layout.removeView(HomeActivity.this.loading);
            if (result != null) {
                try {
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UserPreferences pref = new UserPreferences(HomeActivity.this.context);
                            // The save must precede reload because reload reads its flags from
                            // UserPreferences.
                            pref.saveData(result);
                            reload(result);
                            HomeActivity.this.checkFailedQueue();
                            // checkFailedQueue may have swapped `loading` for a new overlay, so
                            // this removes whichever overlay the queue checks left in place.
                            HomeActivity.this.layout.removeView(HomeActivity.this.loading);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This and the ver* methods below take the View as layout onClick handlers do, and each starts
     * one screen with FLAG_ACTIVITY_NEW_TASK.
     */
    public void verSettings(View view){
        Intent i = new Intent(this, SettingsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void verActivacion(View view){
        Intent i = new Intent(this, HomeActivacionActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void verPerfil(View view) {
        Intent i = new Intent(this, PerfilActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void verIncentivos(View view){
        Intent i = new Intent(this, IncentivosActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void verHistorial(View view){
        Intent i = new Intent(this, HistorialActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void verPortabilidad(View view){
        Intent i = new Intent(this, PortabilidadHomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void verValidarCorreo(View view){
        Intent i = new Intent(this, ValidarCorreoActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void verGestion(View view){
        Intent i = new Intent(this, HomeGestionActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void checkFailedQueue(){
        Log.e("DEBUG - Pendientes", "Buscando pendientes");
        UserPreferences pref = new UserPreferences(this.context);
        JSONArray failedActivations = pref.getFailedQueue();
        // Dropping the old reference means the removal after the loop affects only an overlay
        // created here.
        loading = null;
        if (failedActivations.length() > 0) {
            loading = UiUtils.showLoadingDataDialog(this.context, this.layout, "Enviando pendientes");
            for (int i = 0; i < failedActivations.length(); i++) {
                try {
                    // Each entry must hold codeVent, tipo, cedula, imagen, telefono, icc, nombre,
                    // apellido1 and apellido2; a missing key throws JSONException, and only that
                    // entry is skipped.
                    JSONObject tempActivation = failedActivations.getJSONObject(i);
                    ServerClient.registerActivacion(pref.getUserCode(),
                            UserPreferences.getDeviceName(),
                            tempActivation.getString("codeVent"),
                            tempActivation.getString("tipo"),
                            tempActivation.getString("cedula"),
                            tempActivation.getString("imagen"),
                            tempActivation.getString("telefono"),
                            tempActivation.getString("icc"),
                            tempActivation.getString("nombre"),
                            tempActivation.getString("apellido1"),
                            tempActivation.getString("apellido2"),
                            this.responseHandler
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs once the loop has gone through every entry, whether or not each one parsed.
            pref.clearFailedQueue();
        }
        Log.e("DEBUG - Pendientes", "Buscando activaciones pendientes");
        // Runs right after the calls are issued, and responseHandler.hideProgress removes
        // `loading` again later.
        this.layout.removeView(loading);
        checkPendingToSend();
    }

    /**
     * Responses to resent activations are ignored; only the overlay is removed.
     */
    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this){
        @Override
        public void processResult(JSONObject json) {
        }

        @Override
        public void hideProgress() {
            HomeActivity.this.layout.removeView(loading);
        }
    };

    /**
     * The ACT_ID read from the server's response picks which stored offline activation is removed
     * from UserPreferences.
     */
    ServerClient.ResponseHandler rhUpdateImg = new ServerClient.ResponseHandler(this){
        @Override
        public void processResult(JSONObject json) {
            try {
                UserPreferences pref = new UserPreferences(HomeActivity.this.context);
                pref.removeOfflineActivation(json.getString("ACT_ID"));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            HomeActivity.this.layout.removeView(HomeActivity.this.loading);
        }
    };

    private void checkPendingToSend(){
        Log.e("DEBUG - Pendientes", "Buscando pendientes");
        UserPreferences pref = new UserPreferences(context);
        JSONArray activations = pref.getOfflineActivations();
        // Guards against a null list as well as an empty one; neither case adds an overlay.
        if (activations != null && activations.length() > 0) {
            ImageCache imgCache = new ImageCache(context);
            loading = UiUtils.showLoadingDataDialog(context, layout, "Enviando actualizaciones pendientes");
            // currentActivation and currentActivationImage are overwritten on each pass, so after
            // the loop they hold the last entry.
            for (int i = 0; i < activations.length(); i++) {
                try {
                    validado = false;
                    currentActivation = activations.getJSONObject(i);
                    // The entry's IMG value is the key used to load the saved bitmap from
                    // ImageCache, and that bitmap is uploaded with the entry's ACT_ID.
                    currentActivationImage = imgCache.getSavedBitmap(currentActivation.getString("IMG"));
                    ServerClient.updateImagenActivacion(currentActivation.getString("ACT_ID"), currentActivationImage, pref.getUserCode(), rhUpdateImg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Also runs when no overlay was added here; `loading` then still refers to whatever
        // checkFailedQueue left.
        this.layout.removeView(loading);
    }
}
