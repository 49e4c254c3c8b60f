/*
 * Seventh step: it records a yes/no answer under MATERIAL and sends the record to the eighth step,
 * the same screen a no in the second step jumps to. clickOpcion keeps the answer in value and
 * restyles the two buttons, goBack closes the screen, and siguiente blocks until an answer exists.
 * The record arriving here already holds the answers gathered since the first step.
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

public class EncuestaP7Activity extends AppCompatActivity {

    Activity context;
    Button btnSi;
    Button btnNo;
    String value;

    JSONObject encuesta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta_p7);
        getSupportActionBar().hide();

        context = this;

        btnSi = (Button) findViewById(R.id.btn_si);
        btnNo = (Button) findViewById(R.id.btn_no);
        try {
            encuesta = new JSONObject(getIntent().getStringExtra("ENCUESTA"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack(View view){
        finish();
    }

    /**
     * Only btnSi yields "1". Any other view that calls this handler counts as no and yields "0".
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
        if (value == null){
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
        }else{

            try {
                // MATERIAL is the last key added before the record is passed to
                // EncuestaP8Activity.
                encuesta.put("MATERIAL", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent i = new Intent(context, EncuestaP8Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ENCUESTA", encuesta.toString());
            context.startActivity(i);
        }
    }
}
