/*
 * Sends a phone recharge package by calling a number built from a stored template, then reports
 * the sale to the server. Packages are loaded from preferences once in onCreate. The recharge role
 * list reloads in onResume whenever the stored role differs from selectedRol, which roleChanged
 * also updates. enviar runs validate, which stores the trimmed phone, then shows a confirmation
 * dialog. On accept, makeCall fills the template from the selected package, phone and role, starts
 * the call and registers it, and responseHandler shows the registration number.
 */
package com.alvivo.android.dynamicsm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.PaquetesAdapter;
import com.alvivo.android.dynamicsm.ui.RoleChangeListenerActivity;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.AppFonts;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PaquetesActivity extends AppCompatActivity implements RoleChangeListenerActivity {
    //Botones
    AttributedImageButton rolBtn;
    //Campos de texto
    EditText fieldTelefono;
    //Lista
    ListView listView;
    //Spiner
    Spinner rolSpinner;
    //Adaptadores
    RolesAdapter adapter;
    //Contexto
    Activity context;
    //Paquete Adapter
    PaquetesAdapter paquetesAdapter;
    //Arrays JSON
    JSONObject[] codigos;
    /**
     * Loaded once from preferences in onCreate; the list's selected position indexes this array in
     * enviar and makeCall.
     */
    JSONObject[] paquetes;
    //String para Respuesta
    String selectedRol;
    /**
     * Set by validate from the trimmed phone field and read by enviar and makeCall, so validate
     * must run before either.
     */
    String telefono;

    //Dialogo
    AlertDialog confirmDialog;

    /**
     * Request code sent with the CALL_PHONE permission request.
     */
    private final int CALL_REQUEST = 100;

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {

        @Override
        public void processResult(JSONObject response) {
            try {
                String regId = response.getString("REG_ID");
                if (regId != null && !regId.isEmpty()) {
                    // REG_ID is parsed as an integer and zero-padded to eight digits, so "1234"
                    // shows as "NO. de Registro: 00001234".
                    String dialogMsg = String.format("NO. de Registro: %08d", Integer.parseInt(regId));
                    UiUtils.showInfoDialog(context, "REGISTRO", dialogMsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paquetes);
        getSupportActionBar().hide();
        context = this;

        //init referencias
        rolBtn = findViewById(R.id.rolButton);
        rolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isClicked is set on the adapter before the spinner opens, whether it is opened
                // from the button or by touching the spinner.
                if (adapter != null)
                    adapter.isClicked = true;
                rolSpinner.performClick();
            }
        });

        rolSpinner = findViewById(R.id.rolSpinner);
        rolSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (adapter != null)
                    adapter.isClicked = true;
                // Returning false lets the spinner handle the touch and open as usual.
                return false;
            }
        });

        fieldTelefono = findViewById(R.id.fieldTelefono);

        TextView label1 = findViewById(R.id.label1);

        //Fuente de Texto
        Typeface font = AppFonts.getLight(context);
        label1.setTypeface(font);

        listView = findViewById(R.id.listView);

        UserPreferences user = new UserPreferences(context);
        try {
            paquetes = user.getPaquetes();
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse error an empty array is used, so the adapter and list are still built.
            paquetes = new JSONObject[]{};
        }
        paquetesAdapter = new PaquetesAdapter(context, paquetes);
        listView.setAdapter(paquetesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only marks the package; validate treats position -1 as no package chosen.
                paquetesAdapter.setSelectedPosition(position);
                paquetesAdapter.notifyDataSetChanged();
            }
        });

        //Metodo para ocultar el teclado al tocar la pantalla
        View rootLayout = findViewById(R.id.contentLayout);
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // getCurrentFocus() returns null when no view has focus, and the catch keeps that
                // exception from breaking the touch.
                try{
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Returning false passes the touch on, so the layout's other handling continues.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Obtener el Spinner con los Roles
        UserPreferences user = new UserPreferences(context);
        // Roles reload on the first resume, while selectedRol is still null, and whenever the
        // stored recharge role differs from the one this screen last saw.
        if(selectedRol == null  || !selectedRol.equals(user.getSelectedRolRecarga())){
            //Recargar los roles si cambió el rol seleccionado
            reloadRol();
        }
    }

    public void roleChanged(JSONObject rol) {
        try {
            if (rol == null) {
                // An empty string, not null, so onResume compares it with the stored role instead
                // of always reloading.
                selectedRol = "";
                return;
            }
            selectedRol = rol.getString("CODIGO");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reloadRol(){
        UserPreferences user = new UserPreferences(context);
        try {
            codigos = user.getCodigosRecarga();
            // A new adapter is built from the stored recharge codes on each reload, and
            // setActivity passes it this screen, which implements RoleChangeListenerActivity.
            adapter = new RolesAdapter(this, codigos, rolBtn, false);
            adapter.setActivity(this);
            // se utiliza el id del layout acutal y el array con las posibles opciones del spinner
            rolSpinner.setAdapter(adapter);
            // Seleccionar el rol previamente escogido por el usuario
            selectedRol = user.getSelectedRolRecarga();
            // selectedRol is assigned before selectRol runs, so it already holds the stored role
            // when the spinner and button are updated.
            UiUtils.selectRol(selectedRol, rolSpinner, rolBtn, codigos, context, adapter, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //Metodo para el Boton Atras
    public void goBack(View v){
        finish();
    }

    public void enviar(View v){
        final UserPreferences user = new UserPreferences(context);
        // Besides checking the input, validate stores the trimmed phone in telefono, which the
        // message below and makeCall read.
        if (!validate(user)) {
            return;
        }
        String alias = "";
        try {
            // The package name is used only in the confirmation text; on a JSON error it stays
            // empty and the dialog still shows.
            alias = paquetes[paquetesAdapter.selectedPosition].getString("NOMBRE");
        } catch (JSONException err){
            err.printStackTrace();
        }
        String message = String.format("Se enviará una recarga con la siguiente información:\n - Teléfono: %s\n - Paquete: %s", telefono, alias);
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.confirmacion)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // user is final so this listener can pass it to makeCall when the dialog
                        // button is pressed.
                        makeCall(user);
                        confirmDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmDialog.dismiss();
                    }
                })
                .show();
    }

    private void makeCall(UserPreferences user) {
        String tipo = "";
        String codigo = "";
        try {
            tipo = paquetes[paquetesAdapter.selectedPosition].getString("TIPO");
            codigo = paquetes[paquetesAdapter.selectedPosition].getString("CODIGO");
        } catch (JSONException err){
            err.printStackTrace();
        }

        // The template comes from the PAQUETE_FORMATO preference, and its placeholders are
        // replaced by the package type, package code, phone and selected recharge role code.
        String num = user.getPref("PAQUETE_FORMATO").replace("[TIPO_PAQUETE]", tipo).replace("[ID_PAQUETE]", codigo).replace("[TELEFONO]", telefono).replace("[COD_RECARGA]", user.getSelectedRolRecarga());

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // '#' must be encoded or the dialer drops everything after it
        callIntent.setData(Uri.parse("tel:"+num.replace("#", Uri.encode("#"))));
        //validar y requerir permiso
        Log.i("CALL", num);
        // Without CALL_PHONE only the permission request is made; the call, the server
        // registration and the form reset happen only when the permission is already granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    CALL_REQUEST);
        } else {
            context.startActivity(callIntent);
            // The sale is reported right after the call starts, and responseHandler shows the
            // registration number from the reply.
            ServerClient.registerPaquete(
                    user.getUserCode(), UserPreferences.getDeviceName(), user.getSelectedRolRecarga(), telefono,
                    tipo, codigo, responseHandler
            );
            // Clearing the phone and the selection forces a fresh entry before the next send.
            fieldTelefono.setText("");
            paquetesAdapter.setSelectedPosition(-1);
            paquetesAdapter.notifyDataSetChanged();
        }
    }


    private boolean validate(UserPreferences user) {
        // Trimmed before the checks, so spaces around the number do not count toward the eight
        // characters.
        telefono = fieldTelefono.getText().toString().trim();
        int paquete = paquetesAdapter.selectedPosition;

        // The checks run in order: empty phone, no package, length not 8, empty role. The first
        // one that fails shows its alert and returns false. For example, "1234 5678" stays 9
        // characters after trimming and fails the length check.
        if (telefono.isEmpty()) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_recarga_campos);
            return false;
        }

        if (paquete == -1) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_paquete);
            return false;
        }

        if (telefono.length() != 8) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_telefono);
            return false;
        }

        // The role is read from preferences, not from selectedRol, so it matches the code makeCall
        // puts into the number.
        String rol = user.getSelectedRolRecarga();

        if (rol.isEmpty()) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_rol);
            return false;
        }

        return true;
    }
}
