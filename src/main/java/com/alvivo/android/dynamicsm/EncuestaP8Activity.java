/*
 * Collects one number from 0 to 100 on a spinner and adds it to a survey object that arrived as
 * JSON text in the "ENCUESTA" intent extra, then saves the survey through ServerClient. onCreate
 * parses the survey and fills the spinner, and the selection listener records the choice in value.
 * siguiente writes that choice under "RASCAS", sends the survey with the stored user code and,
 * once the server answers, replaces the whole task with MiDiaActivity.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EncuestaP8Activity extends AppCompatActivity {

    Activity context;
    ConstraintLayout rootLayout;
    RelativeLayout loading;

    JSONObject encuesta;

    Spinner rascas;

    /**
     * Selected count as text; it stays null until the spinner reports a selection, and siguiente
     * treats null as an unfilled form.
     */
    String value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta_p8);
        this.getSupportActionBar().hide();

        context = this;

        rootLayout = (ConstraintLayout) findViewById(R.id.contentLayout);

        rascas = (Spinner) findViewById(R.id.personasSpinner);

        try {
            encuesta = new JSONObject(getIntent().getStringExtra("ENCUESTA"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<String> numeros = new ArrayList<>();
        // Entries are the strings "0" to "100", so an item's position always equals its number.
        for (int i = 0; i <= 100; i++) {
            numeros.add(String.valueOf(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, numeros);
        rascas.setAdapter(adapter);
        rascas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position and label match, so choosing the item at position 7 stores "7".
                value = String.valueOf(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void goBack(View view) {
        finish();
    }

    public void siguiente(View view) {
        if (value == null) {
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
            return;
        }

        try {
            encuesta.put("RASCAS", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Guardando");
        // hideProgress removes the "Guardando" overlay shown just above. On success the new-task
        // and clear-task flags leave MiDiaActivity as the root of a fresh task, so Back cannot
        // return to the survey.
        ServerClient.guardaEncuesta(new UserPreferences(context).getUserCode(), encuesta, new ServerClient.ResponseHandler(context) {
            @Override
            public void processResult(JSONObject result) {
                Intent myIntent = new Intent(context, MiDiaActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(myIntent);
                finish();
            }

            @Override
            public void hideProgress() {
                rootLayout.removeView(loading);
            }
        });
    }
}
