/*
 * Fourth step: it asks for a count through a spinner of whole numbers and stores the picked count
 * in the record under CUANTAS. The spinner's listener keeps value in step with the current
 * selection. siguiente reads value, adds the key and moves on to the fifth step.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EncuestaP4Activity extends AppCompatActivity {

    Activity context;
    Spinner personas;
    String value;

    JSONObject encuesta;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta_p4);
        getSupportActionBar().hide();

        context = this;

        personas = (Spinner) findViewById(R.id.personasSpinner);

        try {
            encuesta = new JSONObject(getIntent().getStringExtra("ENCUESTA"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Builds the 101 labels "0" through "100" in order, so each list position and its label
        // are the same number.
        ArrayList<String> numeros = new ArrayList<String>();
        for(int i = 0; i <= 100; i++){
            numeros.add(String.valueOf(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, numeros);
        personas.setAdapter(adapter);
        personas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Because position equals the label, the count comes straight from the position.
                // For example, the eighth row, position 7, gives value "7".
                value = String.valueOf(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void goBack(View view){
        finish();
    }

    public void siguiente(View view){
        // value is null only until the spinner has reported a selection.
        if (value == null){
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
        }else{
            try {
                // Stored as a string, matching the labels, not as a JSON number.
                encuesta.put("CUANTAS", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent i = new Intent(context, EncuestaP5Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ENCUESTA", encuesta.toString());
            context.startActivity(i);
        }
    }
}
