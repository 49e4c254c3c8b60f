/*
 * Shows activity totals for the logged-in user, grouped into prepaid, postpaid, top-ups with
 * packages, and a single rascas count. onCreate only binds the labels. onResume asks
 * ServerClient.actividadesMiDia for the figures each time the screen comes forward, and
 * processResult copies them into the labels one section at a time, skipping any section the reply
 * lacks.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumenActividadesActivity extends AppCompatActivity {

    Activity context;
    ConstraintLayout rootLayout;
    RelativeLayout loading;

    EditText fechaField;

    /**
     * Prepaid labels, filled from the Total, Activaciones, Errores and Sutel keys of PREPAGO.
     */
    TextView prepagoTxt, prepagoActivacionesTxt, prepagoErroresTxt, prepagoSutelTxt;
    /**
     * Postpaid labels, filled from the Total, Aceptadas, Rechazadas, Pendientes and ListaNegra
     * keys of POSTPAGO.
     */
    TextView postpagoTxt, postpagoAceptadasTxt, postpagoRechazadasTxt, postpagoPendientesTxt, postpagoListaNegraTxt;
    /**
     * Counts and amounts read from the Recargas and Paquetes objects nested inside RECARGAS.
     */
    TextView recargasCantTxt, recargasMontoTxt, paquetesCantTxt, paquetesMontoTxt;
    /**
     * Filled from Rascas, a plain number that sits directly in RECARGAS.
     */
    TextView rascasTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resumen_actividades);
        this.getSupportActionBar().hide();

        context = this;

        rootLayout = (ConstraintLayout) findViewById(R.id.contentLayout);

        fechaField = (EditText) findViewById(R.id.fechaField);

        prepagoTxt = (TextView) findViewById(R.id.totalPrepago);
        prepagoActivacionesTxt = (TextView) findViewById(R.id.totalActivaciones);
        prepagoErroresTxt = (TextView) findViewById(R.id.totalErrores);
        prepagoSutelTxt = (TextView) findViewById(R.id.totalSutel);

        postpagoTxt = (TextView) findViewById(R.id.totalPostpago);
        postpagoAceptadasTxt = (TextView) findViewById(R.id.totalAceptadas);
        postpagoRechazadasTxt = (TextView) findViewById(R.id.totalrechazadas);
        postpagoPendientesTxt = (TextView) findViewById(R.id.totalpendientes);
        postpagoListaNegraTxt = (TextView) findViewById(R.id.totalListaNegra);

        recargasCantTxt = (TextView) findViewById(R.id.totalRecargasCant);
        recargasMontoTxt = (TextView) findViewById(R.id.totalRecargasMonto);
        paquetesCantTxt = (TextView) findViewById(R.id.totalPaquetesCant);
        paquetesMontoTxt = (TextView) findViewById(R.id.totalPaquetesMonto);

        rascasTxt = (TextView) findViewById(R.id.totalRascasCant);

        TextView versionLbl = (TextView) findViewById(R.id.versionLbl);
        versionLbl.setText(String.format("Version: %s", "1.41"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen, including the first after onCreate, repeats the request and
        // shows the loading overlay, in place of one a still pending request left.
        rootLayout.removeView(loading);
        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando");
        UserPreferences prefs = new UserPreferences(context);
        // Only the user code varies between calls; the two remaining arguments are always passed
        // as empty strings here.
        ServerClient.actividadesMiDia(prefs.getUserCode(), "", "", new ServerClient.ResponseHandler(context) {
            @Override
            public void processResult(JSONObject result) {
                try {
                    // Each section is optional: a reply without PREPAGO, POSTPAGO or RECARGAS
                    // leaves that section's labels with the text they already had.
                    if(result.has("PREPAGO")){
                        JSONObject prepago = result.getJSONObject("PREPAGO");
                        // getInt throws JSONException when a key is missing or its value is not
                        // numeric. That jumps to the catch, so labels already set in this call
                        // keep their new values while this label and all later ones stay
                        // unchanged.
                        prepagoTxt.setText(String.valueOf(prepago.getInt("Total")));
                        prepagoActivacionesTxt.setText(String.valueOf(prepago.getInt("Activaciones")));
                        prepagoErroresTxt.setText(String.valueOf(prepago.getInt("Errores")));
                        prepagoSutelTxt.setText(String.valueOf(prepago.getInt("Sutel")));
                    }
                    if(result.has("POSTPAGO")){
                        JSONObject postpago = result.getJSONObject("POSTPAGO");
                        postpagoTxt.setText(String.valueOf(postpago.getInt("Total")));
                        postpagoAceptadasTxt.setText(String.valueOf(postpago.getInt("Aceptadas")));
                        postpagoRechazadasTxt.setText(String.valueOf(postpago.getInt("Rechazadas")));
                        postpagoPendientesTxt.setText(String.valueOf(postpago.getInt("Pendientes")));
                        postpagoListaNegraTxt.setText(String.valueOf(postpago.getInt("ListaNegra")));
                    }
                    if(result.has("RECARGAS")){
                        JSONObject recargas = result.getJSONObject("RECARGAS");
                        // Recargas and Paquetes each carry CANT and MONTO;
                        // {"Recargas":{"CANT":3,"MONTO":5000}} shows 3 and 5000. MONTO is read as
                        // an int, so a fractional amount loses its decimals.
                        recargasCantTxt.setText(String.valueOf(recargas.getJSONObject("Recargas").getInt("CANT")));
                        recargasMontoTxt.setText(String.valueOf(recargas.getJSONObject("Recargas").getInt("MONTO")));
                        paquetesCantTxt.setText(String.valueOf(recargas.getJSONObject("Paquetes").getInt("CANT")));
                        paquetesMontoTxt.setText(String.valueOf(recargas.getJSONObject("Paquetes").getInt("MONTO")));
                        // Unlike the two objects above, Rascas is read as a number directly from
                        // RECARGAS.
                        rascasTxt.setText(String.valueOf(recargas.getInt("Rascas")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void hideProgress() {
                // Clears the overlay that onResume added for this request.
                rootLayout.removeView(loading);
            }
        });
    }

    public void goBack(View view) {
        finish();
    }

}
