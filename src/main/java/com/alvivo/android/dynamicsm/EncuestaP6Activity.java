/*
 * Sixth step with two linked questions: a yes/no answer stored as DIFERENCIADA and, optionally,
 * one of three type choices stored as TIPO_DIF. clickOpcion handles both button groups in one
 * method, keeping value for the yes/no group and value2 for the type group. Answering no clears
 * any type already chosen. siguiente insists only on the yes/no answer, so the type may still be
 * empty when the record is forwarded to the seventh step.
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

public class EncuestaP6Activity extends AppCompatActivity {

    Activity context;

    Button btnSi;
    Button btnNo;
    Button btnTipo1;
    Button btnTipo2;
    Button btnTipo3;
    String value;
    String value2;

    JSONObject encuesta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta_p6);
        getSupportActionBar().hide();

        context = this;

        btnSi = (Button) findViewById(R.id.btn_si);
        btnNo = (Button) findViewById(R.id.btn_no);

        btnTipo1 = (Button) findViewById(R.id.btn_oferta1);
        btnTipo2 = (Button) findViewById(R.id.btn_oferta2);
        btnTipo3 = (Button) findViewById(R.id.btn_oferta3);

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
     * Here the yes/no branches are matched explicitly, so a click on a type button leaves value
     * unchanged. The two if chains are separate, and since a view is a single button, each call
     * runs at most one branch in total.
     */
    public void clickOpcion(View view){
        if (view == btnSi){
            value = "1";
            btnSi.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnSi.setTextColor(Color.parseColor("#FFFFFF"));
            btnNo.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnNo.setTextColor(Color.parseColor("#923626"));
        }else if (view == btnNo){
            value = "0";
            btnSi.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnSi.setTextColor(Color.parseColor("#5DCAA0"));
            btnNo.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnNo.setTextColor(Color.parseColor("#FFFFFF"));
            value2 = null;
            btnTipo1.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnTipo1.setTextColor(getResources().getColor(R.color.grisTextos));
            btnTipo2.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnTipo2.setTextColor(getResources().getColor(R.color.grisTextos));
            btnTipo3.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnTipo3.setTextColor(getResources().getColor(R.color.grisTextos));
        }

        // Type buttons are checked regardless of the yes/no answer, so a type can be picked before
        // or after either answer, and value2 holds the last one clicked.
        if (view == btnTipo1){
            value2 = "Producto/Recarga/Precio";
            btnTipo1.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnTipo1.setTextColor(Color.parseColor("#FFFFFF"));
            btnTipo2.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnTipo2.setTextColor(getResources().getColor(R.color.grisTextos));
            btnTipo3.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnTipo3.setTextColor(getResources().getColor(R.color.grisTextos));
        }else if (view == btnTipo2){
            value2 = "Producto/Precio";
            btnTipo2.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnTipo2.setTextColor(Color.parseColor("#FFFFFF"));
            btnTipo1.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnTipo1.setTextColor(getResources().getColor(R.color.grisTextos));
            btnTipo3.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnTipo3.setTextColor(getResources().getColor(R.color.grisTextos));
        }else if (view == btnTipo3){
            value2 = "Producto/Recarga";
            btnTipo3.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnTipo3.setTextColor(Color.parseColor("#FFFFFF"));
            btnTipo1.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnTipo1.setTextColor(getResources().getColor(R.color.grisTextos));
            btnTipo2.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnTipo2.setTextColor(getResources().getColor(R.color.grisTextos));
        }
    }

    public void siguiente(View view){
        // Only value is required; a yes with no type chosen still passes this check.
        if (value == null){
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
        }else{
            try {
                encuesta.put("DIFERENCIADA", value);
                // When value2 is null, org.json's put removes TIPO_DIF instead of storing null.
                // For example, answering no and pressing Next gives DIFERENCIADA "0" and no
                // TIPO_DIF key.
                encuesta.put("TIPO_DIF", value2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent i = new Intent(context, EncuestaP7Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ENCUESTA", encuesta.toString());
            context.startActivity(i);
        }
    }
}
