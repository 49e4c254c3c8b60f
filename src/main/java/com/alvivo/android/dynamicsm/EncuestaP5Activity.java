/*
 * Fifth step: a single-choice question with three buttons whose answer is written to the record
 * under OFERTA. clickOpcion stores "Prepago", "Postpago" or "Fijo" in value and restyles the group
 * so only the picked button looks selected. siguiente checks that something was picked, adds the
 * key and forwards the record to the sixth step.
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

public class EncuestaP5Activity extends AppCompatActivity {

    Activity context;

    Button btnPre;
    Button btnPos;
    Button btnFijo;
    String value;

    JSONObject encuesta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta_p5);
        getSupportActionBar().hide();

        context = this;

        btnPre = (Button) findViewById(R.id.btn_prepago);
        btnPos = (Button) findViewById(R.id.btn_postpago);
        btnFijo = (Button) findViewById(R.id.btn_fijo);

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
     * btnPre and btnPos are matched by identity, and every other view lands in the final branch
     * and counts as "Fijo". The picked button takes the "on" background, and the other two revert
     * to the plain background with grisTextos text.
     */
    public void clickOpcion(View view){
        if (view == btnPre){
            value = "Prepago";
            btnPre.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnPre.setTextColor(Color.parseColor("#FFFFFF"));
            btnPos.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnPos.setTextColor(getResources().getColor(R.color.grisTextos));
            btnFijo.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnFijo.setTextColor(getResources().getColor(R.color.grisTextos));
        }else if (view == btnPos){
            value = "Postpago";
            btnPos.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnPos.setTextColor(Color.parseColor("#FFFFFF"));
            btnPre.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnPre.setTextColor(getResources().getColor(R.color.grisTextos));
            btnFijo.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnFijo.setTextColor(getResources().getColor(R.color.grisTextos));
        }else{
            value = "Fijo";
            btnFijo.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnFijo.setTextColor(Color.parseColor("#FFFFFF"));
            btnPre.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnPre.setTextColor(getResources().getColor(R.color.grisTextos));
            btnPos.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnPos.setTextColor(getResources().getColor(R.color.grisTextos));
        }
    }

    public void siguiente(View view){
        // The alert fires only when no button has been pressed yet. Once set, value is never
        // cleared on this screen.
        if (value == null){
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
        }else{
            try {
                // Adds OFERTA next to the keys gathered in earlier steps. Repeating the step
                // overwrites it rather than adding a second entry.
                encuesta.put("OFERTA", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent i = new Intent(context, EncuestaP6Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ENCUESTA", encuesta.toString());
            context.startActivity(i);
        }
    }
}
