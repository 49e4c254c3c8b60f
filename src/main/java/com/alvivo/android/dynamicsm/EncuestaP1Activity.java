/*
 * First step of a chained questionnaire: the user picks yes or no, and that answer starts a JSON
 * record handed to the next screen. clickOpcion stores the choice in value and restyles the two
 * buttons, and siguiente refuses to continue until value is set. The record travels as a string
 * extra named ENCUESTA, and each following screen shown here parses it, adds its own key and
 * passes it on.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EncuestaP1Activity extends AppCompatActivity {

    Activity context;
    Button btnSi;
    Button btnNo;
    String value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta_p1);
        getSupportActionBar().hide();

        context = this;

        btnSi = (Button) findViewById(R.id.btn_si);
        btnNo = (Button) findViewById(R.id.btn_no);
    }

    /**
     * Any view other than btnSi counts as the no answer, so value becomes "0". The chosen button
     * gets the "on" background and the other button is reset.
     */
    public void clickOpcion(View view){
        if (view == btnSi){
            value = "1";
            btnSi.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnSi.setTextColor(Color.parseColor("#FFFFFF"));
            btnNo.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnNo.setTextColor(Color.parseColor("#923626"));
        }else{
            value = "0";
            btnSi.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnSi.setTextColor(Color.parseColor("#5DCAA0"));
            btnNo.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnNo.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    public void siguiente(View view){
        // value stays null until clickOpcion has run at least once, which is how an unanswered
        // question is detected.
        if (value == null){
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
        }else{
            JSONObject encuesta = new JSONObject();
            try {
                encuesta.put("LLOVIO", value);
                // Only one of PUNTO or BARRIDO is stored. The incoming PUNTOCALIENTE extra is used
                // when present; otherwise the BARRIDO extra is copied.
                if (getIntent().hasExtra("PUNTOCALIENTE")) {
                    encuesta.put("PUNTO", getIntent().getStringExtra("PUNTOCALIENTE"));
                }else{
                    encuesta.put("BARRIDO",getIntent().getStringExtra("BARRIDO"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent i = new Intent(context, EncuestaP2Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ENCUESTA", encuesta.toString());
            context.startActivity(i);
        }
    }
}
