/*
 * Collects an eight-character phone number and an operator choice, confirms, and submits a NIP
 * request to the server. Tapping one of two operator buttons sets operador to OP_KOLBI or OP_CLARO
 * and dims the other button. enviar runs valida and asks for confirmation before enviaNipRequest.
 * That method adds a loading overlay and calls ServerClient.solicitudNip; the handler removes the
 * overlay in hideProgress and passes the reply text to PortabilidadResultadoActivity.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitudNipActivity extends AppCompatActivity {

    Activity context;
    AlertDialog confirmDialog;
    /**
     * Parent to which the loading overlay is added and from which hideProgress removes it.
     */
    RelativeLayout rootLayout;
    RelativeLayout loading;
    EditText fieldTelefono;

    /**
     * Operator code sent with the request; it stays null until a button is tapped, and valida
     * refuses null.
     */
    String operador;
    public static final String OP_KOLBI = "1923";
    public static final String OP_CLARO = "1925";

    ImageButton operador1,operador2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitud_nip);
        getSupportActionBar().hide();

        context = this;

        rootLayout = findViewById(R.id.contentLayout);
        fieldTelefono = findViewById(R.id.fieldTelefono);
        operador1 = findViewById(R.id.operador1);
        operador2 = findViewById(R.id.operador2);

        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is not consumed; a null focus raises an exception that is caught and
                // logged.
                try {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    public void goBack(View view) {
        finish();
    }

    public void selectOP1(View view) {
        // The chosen button is fully opaque and the other is drawn at 30% alpha to mark the
        // current choice.
        operador1.setAlpha(1.0f);
        operador2.setAlpha(0.3f);
        operador = OP_KOLBI;
    }

    public void selectOP2(View view) {
        operador2.setAlpha(1.0f);
        operador1.setAlpha(0.3f);
        operador = OP_CLARO;
    }

    public void enviar(View view) {

        if (valida()) {
            confirmDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirmacion)
                    .setMessage("Está seguro que desea enviar esta solicitud.")
                    .setCancelable(true)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The request starts before the dialog is dismissed.
                            enviaNipRequest();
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

    private void enviaNipRequest() {
        // The overlay is kept in a field so hideProgress removes that same view.
        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");

        UserPreferences prefs = new UserPreferences(context);
        String userId = prefs.getUserCode();
        // Read again from the field as typed, without trimming.
        String telefono = fieldTelefono.getText().toString();

        ServerClient.solicitudNip(userId, telefono, operador, new ServerClient.ResponseHandler(context) {
            @Override
            public void hideProgress() {
                rootLayout.removeView(loading);
            }

            @Override
            public void processResult(JSONObject response) {
                try {

                    String texto = response.getString("TEXTO");
                    // The reply's TEXTO is passed as RESULTADO with a fixed TITULO; this activity
                    // is not finished and stays underneath.
                    Intent intent = new Intent(context, PortabilidadResultadoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TITULO", "Solicitud NIP");
                    intent.putExtra("RESULTADO", texto);
                    context.startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Shown as ResponseHandler shows a reply it cannot read.
                    UiUtils.showErrorAlert(context, "Error..", "Error al recibir los datos del servidor: Resp - " + response);
                }
            }
        });
    }

    private boolean valida() {

        // No trimming here, so spaces count toward the length and an entry of only spaces is not
        // empty.
        String telefono = fieldTelefono.getText().toString();

        // Order matters: empty phone first, then missing operator, then length; the first failure
        // shows its alert and stops.
        if (telefono.isEmpty()) {
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
            return false;
        }

        if (operador == null) {
            UiUtils.showErrorAlert(context, "Alerta", "Debes seleccionar un operador");
            return false;
        }

        // Exactly eight characters are required; digits are not checked here.
        if (telefono.length() != 8) {
            UiUtils.showErrorAlert(context, "Alerta", "El número de teléfono debe ser de 8 dígitos.");
            return false;
        }

        return true;
    }
}
