/*
 * Shows the outcome of a portability request, with the title and result text taken from the TITULO
 * and RESULTADO intent extras. It offers a back button that just finishes, and a home button that
 * restarts at HomeActivity.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.utils.UiUtils;

public class PortabilidadResultadoActivity extends AppCompatActivity {

    Activity context;
    RelativeLayout rootLayout;

    TextView tituloLbl, resultadoLbl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portabilidad_resultado);
        getSupportActionBar().hide();

        context = this;

        rootLayout = (RelativeLayout)findViewById(R.id.contentLayout);

        tituloLbl = (TextView)findViewById(R.id.titulo);
        resultadoLbl = (TextView)findViewById(R.id.resultado);

        tituloLbl.setText(getIntent().getStringExtra("TITULO"));
        // RESULTADO is the server's TEXTO value and is rendered as HTML, so markup in it shows as
        // formatting.
        resultadoLbl.setText(Html.fromHtml(getIntent().getStringExtra("RESULTADO")));
    }

    public void goBack(View view) {
        this.finish();
    }

    /**
     * NEW_TASK together with CLEAR_TASK discards the whole back stack before HomeActivity starts.
     * Pressing back from home therefore won't return to any portability screen.
     */
    public void inicio(View view) {
        startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
