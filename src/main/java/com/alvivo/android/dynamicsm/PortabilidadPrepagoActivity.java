/*
 * Gathers a prepaid number, a migration number, a NIP and a chosen operator, validates them,
 * confirms with the user, then sends a prepaid portability request with the stored user code. The
 * operator buttons set the operador field and dim the unchosen button. enviar gates on valida
 * before showing the confirmation dialog, and accepting it calls enviaPortabilidadRequest. That
 * method shows a loading overlay and opens PortabilidadResultadoActivity with the reply's TEXTO
 * value.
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

public class PortabilidadPrepagoActivity extends AppCompatActivity {

    /**
     * Operator codes sent to the server as the operador parameter. selectOP1 and selectOP2 choose
     * between them.
     */
    public static final String OP_CLARO = "1925";
    public static final String OP_KOLBI = "1923";

    AlertDialog confirmDialog;

    Activity context;
    RelativeLayout rootLayout, loading;

    /**
     * Stays null until an operator button is pressed, and valida rejects sending while it is null.
     */
    String operador;
    ImageButton operador1, operador2;

    EditText fieldTelefonoP, fieldTelefonoM, fieldNip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portabilidad_prepago);
        getSupportActionBar().hide();

        context = this;

        rootLayout = (RelativeLayout)findViewById(R.id.contentLayout);

        fieldTelefonoP = (EditText)findViewById(R.id.fieldTelefonoP);
        fieldTelefonoM = (EditText)findViewById(R.id.fieldTelefonoM);
        fieldNip = (EditText)findViewById(R.id.fieldNip);

        operador1 = (ImageButton)findViewById(R.id.operador1);
        operador2 = (ImageButton)findViewById(R.id.operador2);

        // Hides the soft keyboard on a background tap. The exception from a null focus is caught,
        // and false lets the touch carry on.
        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) { e.printStackTrace(); }
                return false;
            }
        });
    }

    public void goBack(View view) {
        this.finish();
    }

    /**
     * Full opacity marks the chosen button and 0.3 dims the other. Pressing either button again
     * simply reapplies that choice.
     */
    public void selectOP1(View view) {
        operador1.setAlpha(1f);
        operador2.setAlpha(0.3f);
        operador = OP_KOLBI;
    }

    public void selectOP2(View view) {
        operador2.setAlpha(1f);
        operador1.setAlpha(0.3f);
        operador = OP_CLARO;
    }

    /**
     * Same flow as the query screen: valida must pass, then accepting the dialog sends the request
     * and dismisses it.
     */
    public void enviar(View view) {

        if (valida()) {

            confirmDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirmacion)
                    .setMessage("Está seguro que desea enviar esta solicitud.")
                    .setCancelable(true)
                    .setPositiveButton(R.string.aceptar,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    enviaPortabilidadRequest();
                                    confirmDialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.cancelar,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    confirmDialog.dismiss();
                                }
                            }).show();
        }
    }

    /**
     * All three fields are re-read when the dialog is accepted, together with the operador value
     * set earlier by the buttons.
     */
    private void enviaPortabilidadRequest() {

        String phoneNoPrepago = fieldTelefonoP.getText().toString();
        String phoneNoMigracion = fieldTelefonoM.getText().toString();
        String nip = fieldNip.getText().toString();

        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");

        // Argument order is user code, prepaid number, migration number, NIP, operator.
        // processResult matches the query screen except for the title passed on.
        ServerClient.portabilidadPrepago(new UserPreferences(context).getUserCode(), phoneNoPrepago, phoneNoMigracion, nip, operador, new ServerClient.ResponseHandler(context) {
            @Override
            public void hideProgress() {
                rootLayout.removeView(loading);
            }

            @Override
            public void processResult(JSONObject response) {
                try {
                    String text = response.getString("TEXTO");

                    Intent intent = new Intent(context, PortabilidadResultadoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TITULO", "Portabilidad Prepago");
                    intent.putExtra("RESULTADO", text);
                    context.startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The order decides which alert appears. For example, with all fields filled but no operator
     * chosen, the operator alert shows even if a number has 7 characters. Both phone numbers must
     * be exactly 8 characters, while the NIP is only checked for being non-empty.
     */
    private boolean valida() {
        String phoneNoPrepago = fieldTelefonoP.getText().toString();
        String phoneNoMigracion = fieldTelefonoM.getText().toString();
        String nip = fieldNip.getText().toString();

        if (phoneNoPrepago.isEmpty() || phoneNoMigracion.isEmpty() || nip.isEmpty()) {
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
            return false;
        }

        if (operador == null) {
            UiUtils.showErrorAlert(context, "Alerta", "Debes seleccionar un operador");
            return false;
        }

        if (phoneNoPrepago.length() != 8 || phoneNoMigracion.length() != 8) {
            UiUtils.showErrorAlert(context, "Alerta", "El número de teléfono debe ser de 8 dígitos.");
            return false;
        }

        return true;
    }
}
