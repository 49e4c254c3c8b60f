/*
 * Third step, reached only after a yes in the second: the user chooses one of three options, and
 * the choice is stored in the record under QUIEN. The three buttons act as a single-choice group:
 * clickOpcion saves the chosen option's text in value and restyles all three so only one looks
 * selected. siguiente then requires a choice, adds the key and sends the updated record on to the
 * fourth step.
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

public class EncuestaP3Activity extends AppCompatActivity {

    Activity context;

    Button btnKolbi;
    Button btnClaro;
    Button btnAmbos;
    String value;

    JSONObject encuesta;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta_p3);
        getSupportActionBar().hide();

        context = this;

        btnKolbi = (Button) findViewById(R.id.btn_kolbi);
        btnClaro = (Button) findViewById(R.id.btn_claro);
        btnAmbos = (Button) findViewById(R.id.btn_ambos);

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
     * The first two buttons are matched by identity, and any other view falls to the last branch
     * and is recorded as the third option. Each branch gives the picked button the "on" background
     * and its own text color, and resets the other two to grisTextos text.
     */
    public void clickOpcion(View view){
        if (view == btnKolbi){
            value = "Kolbi";
            btnKolbi.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnKolbi.setTextColor(Color.parseColor("#FFFFFF"));
            btnClaro.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnClaro.setTextColor(getResources().getColor(R.color.grisTextos));
            btnAmbos.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnAmbos.setTextColor(getResources().getColor(R.color.grisTextos));
        }else if (view == btnClaro){
            value = "Claro";
            btnClaro.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnClaro.setTextColor(Color.parseColor("#FFFFFF"));
            btnKolbi.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnKolbi.setTextColor(getResources().getColor(R.color.grisTextos));
            btnAmbos.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnAmbos.setTextColor(getResources().getColor(R.color.grisTextos));
        }else{
            value = "Ambos";
            btnAmbos.setBackgroundResource(R.drawable.fondo_btn_encuesta_on);
            btnAmbos.setTextColor(Color.parseColor("#FFFFFF"));
            btnKolbi.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnKolbi.setTextColor(getResources().getColor(R.color.grisTextos));
            btnClaro.setBackgroundResource(R.drawable.fondo_btn_encuesta);
            btnClaro.setTextColor(getResources().getColor(R.color.grisTextos));
        }
    }

    public void siguiente(View view){
        // value is never cleared here, so after the first click the check always passes.
        if (value == null){
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
        }else{
            try {
                // Putting under the same key again replaces the old value. If the user returns to
                // this screen and answers again, only QUIEN changes in the forwarded copy.
                encuesta.put("QUIEN", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent i = new Intent(context, EncuestaP4Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ENCUESTA", encuesta.toString());
            context.startActivity(i);
        }
    }
}
