/*
 * Second questionnaire step: it restores the JSON record from the previous screen, records a
 * yes/no answer under COMPETENCIA and picks the next screen from that answer. clickOpcion keeps
 * the selection in value, goBack closes this screen, and siguiente writes the key and forwards the
 * record. Yes continues to the third question, while no jumps straight to the eighth and skips the
 * questions in between.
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

public class EncuestaP2Activity extends AppCompatActivity {

    Activity context;
    Button btnSi;
    Button btnNo;
    String value;

    JSONObject encuesta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta_p2);
        getSupportActionBar().hide();

        context = this;

        btnSi = (Button) findViewById(R.id.btn_si);
        btnNo = (Button) findViewById(R.id.btn_no);
        try {
            // The incoming ENCUESTA extra is the serialized record from the first step, so parsing
            // it here carries the earlier answers along with this one.
            encuesta = new JSONObject(getIntent().getStringExtra("ENCUESTA"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack(View view){
        finish();
    }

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
        // The alert shows only while no button has been pressed on this screen.
        if (value == null){
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
        }else{
            try {
                encuesta.put("COMPETENCIA", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent i = null;
            // Only the exact string "1", which only btnSi sets, leads to EncuestaP3Activity. "0"
            // goes to EncuestaP8Activity.
            if (value.equals("1")) {
                i = new Intent(context, EncuestaP3Activity.class);
            }else{
                i = new Intent(context, EncuestaP8Activity.class);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ENCUESTA", encuesta.toString());
            context.startActivity(i);
        }
    }
}
