package com.alvivo.android.dynamicsm;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alvivo.android.dynamicsm.Fragments.PrePago.PrePagoPaso1SelecionDocumentoFragment;
import com.alvivo.android.dynamicsm.Fragments.PrePago.PrePagoPaso5ResultadoExitoso;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONObject;

/**
 * Host for the prepaid activation steps, which are shown as fragments in R.id.contenedor_fragment.
 * The static fields let the fragments reach the loading indicator and the shared datosPrepago.
 */
public class ActivacionesPrepagoHostActivity extends AppCompatActivity {

    public static Context context;
    public static RelativeLayout loading;
    public static ConstraintLayout root;

    Fragment fragmentPrimerPasoPrePago;
    UserPreferences prefs;
    public static JSONObject datosPrepago;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activaciones_prepago_host);
        getSupportActionBar().hide();

        // The statics refer to the latest instance; a new onCreate replaces them. A fresh start
        // resets datosPrepago to an empty object and shows the first step; a recreated host keeps
        // both, its fragment manager restoring the step that was shown.
        context = this;

        root = findViewById(R.id.contentLayout);
        prefs = new UserPreferences(this);

        if (savedInstanceState == null) {
            //Se crean los fragments
            fragmentPrimerPasoPrePago = new PrePagoPaso1SelecionDocumentoFragment();
            datosPrepago = new JSONObject();


            //Se muestra el primer fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.contenedor_fragment, fragmentPrimerPasoPrePago);
            fragmentTransaction.commit();
        }


    }

    public void goBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Only the first fragment in the manager is checked; when it is the successful-result
        // step, Back is ignored. With no fragments, get(0) throws.
        if(getSupportFragmentManager().getFragments().get(0).getClass().equals(PrePagoPaso5ResultadoExitoso.class)) {
            //Se desabilita boton atras, ya que en esta página no se debería poder regresar
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Muestra un mensaje de carga mientras se realiza alguna operacion en el servicio.
     *
     * @param mensaje texto del indicador de carga
     */
    public static void addLoading(String mensaje){
        // Takes the place of an indicator still shown, e.g. when a request is sent twice, so that
        // removeLoading leaves none on screen.
        root.removeView(loading);
        loading = UiUtils.showLoadingDataDialog(context,root,mensaje);
    }

    /**
     * Elimina el loading puesto en root
     */
    public static void removeLoading(){
        // Relies on root and loading from the current host; calling this before addLoading passes
        // null to removeView.
        root.removeView(loading);
    }
}
