/*
 * Shows the stored user profile and lets the user edit the phone, bank and account fields.
 * onCreate fills the labels and fields from preferences and lays out the sales codes and one
 * recharge code. saveChanges shows a loading overlay and sends the edited values to the server.
 * responseHandler copies the same field values into preferences, and hideProgress removes the
 * overlay.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.utils.AppFonts;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfilActivity extends AppCompatActivity {

    /**
     * Activity Usuario en Campo
     */

    Activity context;
    /* fields para la info de usuario */
    EditText telefonoField;
    /**
     * Editable fields, filled from preferences in onCreate and read again both when saving and
     * when the server replies.
     */
    EditText bancoField;
    EditText cuentaField;

    RelativeLayout rootLayout;
    RelativeLayout loading;

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {

        @Override
        public void processResult(JSONObject response) {
            // The field values are read when the reply arrives, not when saveChanges ran, so edits
            // made while waiting are what get stored.
            UserPreferences user = new UserPreferences(context);
            user.updateUser(
                    telefonoField.getText().toString(),
                    bancoField.getText().toString(),
                    cuentaField.getText().toString()
            );
        }

        @Override
        public void hideProgress() {
            // Removes the overlay added by saveChanges.
            rootLayout.removeView(loading);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);
        getSupportActionBar().hide();

        context = this;

        //Metodo para ocultar el teclado al tocar la pantalla
        rootLayout = findViewById(R.id.contentLayout);
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        });

        //Lee Preferencias
        UserPreferences user = new UserPreferences(this);

        //Label Textos del Perfil
        TextView lblNombre = findViewById(R.id.lblNombre);
        TextView lblTipo = findViewById(R.id.lblTipo);
        TextView lblTelefono = findViewById(R.id.lblTelefono);
        TextView lblCompania = findViewById(R.id.lblCompania);
        TextView lblBanco = findViewById(R.id.lblBanco);
        TextView lblCuenta = findViewById(R.id.lblCuenta);
        TextView lblTitulo = findViewById(R.id.lblTitulo);
        TextView lblTitulo2 = findViewById(R.id.lblTitulo2);
        TextView lblCodRecarga = findViewById(R.id.lblCodRecarga);

        //Campos Editibles
        telefonoField = findViewById(R.id.fieldTelefono);
        bancoField = findViewById(R.id.fieldBanco);
        cuentaField = findViewById(R.id.fieldCuenta);

        //Fuente de Texto
        Typeface font = AppFonts.getLight(this);
        lblNombre.setTypeface(font);
        lblTipo.setTypeface(font);
        lblTelefono.setTypeface(font);
        lblCompania.setTypeface(font);
        lblBanco.setTypeface(font);
        lblCuenta.setTypeface(font);
        lblTitulo.setTypeface(font);
        lblTitulo2.setTypeface(font);
        lblCodRecarga.setTypeface(font);

        //Datos Dinamicos
        lblNombre.setText(user.getNombre() + " " + user.getApellido1() + " " + user.getApellido2());
        lblTipo.setText(user.getTipo());
        lblCompania.setText(user.getCompania());

        telefonoField.setText(user.getTelefono());
        bancoField.setText(user.getBanco());
        cuentaField.setText(user.getCuenta());

        LinearLayout layout = findViewById(R.id.layoutCodVenta);
        LayoutInflater linflater = getLayoutInflater();
        JSONObject[] codigos;
        try {
            codigos = user.getCodigosVenta();
            // Sales codes are laid out two per row starting at index 1, so the entry at index 0 is
            // not shown. The inner i++ and the loop step each advance one entry. With 5 entries
            // the rows show 1 and 2, then 3 and 4. With 4 entries the second row shows only entry
            // 3 and hides its second label.
            for (int i = 1; i < codigos.length; i++) {
                View row = linflater.inflate(R.layout.row_perfil, layout, false);
                TextView lblCodVenta1 = row.findViewById(R.id.lblCodVenta1);
                TextView lblCodVenta2 = row.findViewById(R.id.lblCodVenta2);
                lblCodVenta1.setTypeface(font);
                lblCodVenta2.setTypeface(font);

                lblCodVenta1.setText(codigos[i].getString("DESC"));
                // INVISIBLE keeps the second label's space, so a half-filled row keeps the layout
                // of full ones.
                lblCodVenta2.setVisibility(View.INVISIBLE);
                i++;
                if (i < codigos.length) {
                    JSONObject producto2 = codigos[i];
                    lblCodVenta2.setVisibility(View.VISIBLE);
                    lblCodVenta2.setText(producto2.getString("DESC"));
                }
                layout.addView(row);
            }

            codigos = user.getCodigosRecarga();
            // Only the entry at index 1 is shown, as its description and code; with fewer than two
            // entries the label is hidden.
            if(codigos.length>1) {
                JSONObject prod = codigos[1];
                lblCodRecarga.setText(prod.getString("DESC") + " - " + prod.getString("CODIGO"));
            }else
                lblCodRecarga.setVisibility(View.INVISIBLE);
        } catch (JSONException e) {
            // A JSON error stops the row building and the recharge label at that point, and rows
            // already added stay.
            e.printStackTrace();
        }

    }

    //Metodo para el Boton Atras
    public void goBack(View v) {
        finish();
    }

    public void saveChanges(View v) {
        // mostrar indicador de carga
        loading = UiUtils.showLoadingDataDialog(this, rootLayout, "Enviando.");

        // reportar cambios en perfil a la API
        UserPreferences user = new UserPreferences(this);

        // Sends the three editable values with the user code and device name; preferences change
        // only in responseHandler, once a reply arrives.
        ServerClient.updateUserInfo(
                user.getUserCode(),
                telefonoField.getText().toString(),
                bancoField.getText().toString(),
                cuentaField.getText().toString(),
                UserPreferences.getDeviceName(),
                responseHandler
        );
    }
}
