/*
 * Portability menu screen that starts one of three portability screens from its buttons: NIP
 * request, prepaid portability, or portability query. Each handler builds an explicit intent with
 * FLAG_ACTIVITY_NEW_TASK and starts the target. This screen stays underneath, so the target's back
 * button returns here.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class PortabilidadHomeActivity extends AppCompatActivity {

    Activity context;

    RelativeLayout layout, loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portabilidad_home);
        getSupportActionBar().hide();

        context = this;

        layout = (RelativeLayout)findViewById(R.id.contentLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void goBack(View view) {
        this.finish();
    }

    /**
     * The three ver… handlers differ only in their target activity. They take a View so a layout
     * can bind them as click handlers.
     */
    public void verSolicitudNip(View view) {
        Intent intent = new Intent(this, SolicitudNipActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void verPortabilidadPrepago(View view) {
        Intent intent = new Intent(this, PortabilidadPrepagoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void verPortabilidadConsulta(View view) {
        Intent intent = new Intent(this, PortabilidadConsultaActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
