/*
 * Sends a mobile top-up by dialing a USSD string built from a phone number, an amount and the
 * selected top-up role, then records it on the server. The role spinner is rebuilt from
 * UserPreferences in onResume whenever the remembered role differs from the stored one, and
 * roleChanged keeps selectedRol in step with the adapter. enviar runs validate, which also stores
 * the trimmed telefono and monto values, then asks for confirmation. Only on acceptance does
 * makeCall fill the preference template, dial it and call ServerClient.registerRecarga, whose
 * reply is shown through responseHandler.
 */
package com.alvivo.android.dynamicsm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.RoleChangeListenerActivity;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.AppFonts;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class RecargasActivity extends AppCompatActivity implements RoleChangeListenerActivity {

    Activity context;
    EditText fieldMonto;
    EditText fieldTelefono;
    AlertDialog confirmDialog;
    /**
     * Role records loaded by reloadRol and handed to both the adapter and UiUtils.selectRol.
     */
    JSONObject[] codigos;
    /**
     * Code of the role shown on screen; it is null until the first onResume, and that null is what
     * forces the first reloadRol.
     */
    String selectedRol;
    RolesAdapter adapter;
    AttributedImageButton rolBtn;
    Spinner rolSpinner;
    /**
     * telefono and monto hold the trimmed values captured by validate, and are reused by the
     * confirmation message, makeCall and registerRecarga, so they keep what was validated even
     * after the fields are cleared.
     */
    String telefono;
    String monto;
    /**
     * Minimum accepted amount, read in onCreate; it is 500 when the preference is missing or not
     * an integer.
     */
    int minimo;

    /**
     * Request code passed with the CALL_PHONE permission request in makeCall.
     */
    private final int CALL_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recargas);
        getSupportActionBar().hide();

        context = this;

        rolBtn = findViewById(R.id.rolButton);
        rolBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // adapter is only created by reloadRol, which first runs in onResume, so it can
                // still be null here.
                if (adapter != null) adapter.isClicked = true;
                rolSpinner.performClick();
            }
        });

        rolSpinner = findViewById(R.id.rolSpinner);
        rolSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (adapter != null) adapter.isClicked = true;
                // Returning false leaves the touch unconsumed, so the spinner still opens
                // normally.
                return false;
            }
        });

        fieldTelefono = findViewById(R.id.fieldTelefono);
        fieldMonto = findViewById(R.id.fieldMonto);

        TextView label1 = findViewById(R.id.label1);
        TextView label2 = findViewById(R.id.label2);

        label1.setTypeface(AppFonts.getLight(context));
        label2.setTypeface(AppFonts.getLight(context));

        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCurrentFocus returns null when no view has focus; the resulting exception is
                // caught, so a tap on the background does not crash.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });


        UserPreferences prefs = new UserPreferences(context);

        try {
            // Integer.parseInt throws on a null or non-numeric preference, which selects the
            // fallback below.
            minimo = Integer.parseInt(prefs.getPref("RECARMA_MINIMA"));
        } catch (Exception e) {
            minimo = 500;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        UserPreferences prefs = new UserPreferences(context);

        // Rebuild only when nothing is loaded yet or the stored role differs from the one shown;
        // otherwise the current spinner state is kept.
        if (selectedRol == null || !selectedRol.equals(prefs.getSelectedRolRecarga())) {
            reloadRol();
        }
    }

    @Override
    public void roleChanged(JSONObject rol) {
        try {

            if (rol == null) {
                // A null role is kept as an empty string, so unless the stored role is also empty
                // the next onResume reloads.
                this.selectedRol = "";
            } else {
                this.selectedRol = rol.getString("CODIGO");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reloadRol() {
        UserPreferences prefs = new UserPreferences(context);
        try {

            // A fresh adapter is built on each reload, then UiUtils.selectRol positions it on the
            // stored role; if reading the codes throws, the previous adapter stays in place.
            codigos = prefs.getCodigosRecarga();
            adapter = new RolesAdapter(this, codigos, rolBtn, false);
            adapter.setActivity(this);
            rolSpinner.setAdapter(adapter);

            selectedRol = prefs.getSelectedRolRecarga();
            UiUtils.selectRol(selectedRol, rolSpinner, rolBtn, codigos, context, adapter, true);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack(View view) {
        finish();
    }

    public void enviar(View view) {

        final UserPreferences prefs = new UserPreferences(context);
        if (validate(prefs)) {

            // The dialog shows the already-trimmed values stored by validate, the same ones that
            // will be dialed.
            String message = String.format("Se enviará una recarga con la siguiente información:\n - Teléfono: %s\n - Monto: %s", telefono, monto);
            confirmDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirmacion)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reuses the prefs instance created when enviar was tapped.
                            makeCall(prefs);
                            confirmDialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            confirmDialog.dismiss();
                        }
                    }).show();
        }
    }

    private void makeCall(UserPreferences prefs) {
        String format = prefs.getPref("RECARGA_FORMATO");
        // Placeholders are replaced literally; e.g. a template "*[MONTO]*[TELEFONO]#" with monto
        // 1000 and telefono 12345678 becomes "*1000*12345678#". The role code is read from
        // preferences, not from selectedRol.
        String ussd = format.replace("[MONTO]", monto)
                .replace("[TELEFONO]", telefono)
                .replace("[COD_RECARGA]", prefs.getSelectedRolRecarga());

        // ussdToCallableUri receives a string already starting with "tel:", so it only encodes the
        // '#' characters.
        Intent intent = new Intent(Intent.ACTION_CALL, ussdToCallableUri("tel:" + ussd));
        Log.i("CALL", ussd);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the method stops after requesting it, so nothing is dialed,
            // registered or cleared in this call.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_REQUEST);

            return;
        }

        context.startActivity(intent);
        // The server record uses the same role code that went into the USSD string.
        ServerClient.registerRecarga(prefs.getUserCode(), UserPreferences.getDeviceName(), prefs.getSelectedRolRecarga(), telefono, monto, responseHandler);

        // Clearing the fields does not change telefono and monto, which keep the sent values.
        fieldTelefono.setText("");
        fieldMonto.setText("");
    }

    /**
     * Created as a field initializer, so it exists before onCreate runs; hideProgress is empty
     * because this screen adds no loading overlay.
     */
    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject response) {

            try {
                String regId = response.getString("REG_ID");

                if (regId != null && !regId.isEmpty()) {
                    // %08d zero-pads to eight digits, e.g. "42" gives "NO. de Registro: 00000042".
                    String registro = String.format("NO. de Registro: %08d", Integer.parseInt(regId));
                    UiUtils.showInfoDialog(context, "REGISTRO", registro);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
        }
    };

    private Uri ussdToCallableUri(String ussd) {

        // "tel:" is added only when missing; e.g. "tel:*123#" becomes "tel:*123%23".
        String uriString = "";
        if (!ussd.startsWith("tel:")){
            uriString += "tel:";
        }

        // '#' must be encoded or the dialer drops everything after it
        for(char c : ussd.toCharArray()) {

            if (c == '#'){
                uriString += Uri.encode("#");
            } else {
                uriString += c;
            }
        }

        return Uri.parse(uriString);
    }

    private boolean validate(UserPreferences prefs) {
        telefono = fieldTelefono.getText().toString().trim();
        monto = fieldMonto.getText().toString().trim();

        // Checks run in order and stop at the first failure, each with its own alert: empty
        // fields, amount parse, minimum, phone length, role.
        if (telefono.isEmpty() || monto.isEmpty()) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_recarga_campos);
            return false;
        }

        // The layout restricts this field to digits; an amount too large for an int is refused.
        int int_monto;
        try {
            int_monto = Integer.parseInt(monto);
        } catch (NumberFormatException e) {
            UiUtils.showErrorAlert(this, "Error", "El monto de recarga no es válido.");
            return false;
        }
        // Strict less-than, so an amount equal to minimo passes: with minimo 500, "500" is
        // accepted and "499" refused.
        if (int_monto < minimo) {
            UiUtils.showErrorAlert(this, "Error", String.format("El monto de recarga debe ser superior a %d colones.", minimo));
            return false;
        }

        // Counts the characters of the trimmed text, so exactly eight are required; nothing here
        // checks that they are digits.
        if (telefono.length() != 8) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_telefono);
            return false;
        }

        // Checks the role stored in preferences, the same value makeCall and registerRecarga use.
        if (prefs.getSelectedRolRecarga().isEmpty()) {
            UiUtils.showErrorAlert(this, R.string.error_label, R.string.error_rol);
            return false;
        }


        return true;
    }
}
