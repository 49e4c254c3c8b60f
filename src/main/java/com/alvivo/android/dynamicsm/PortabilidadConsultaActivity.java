/*
 * Collects one phone number for a portability query, checks it locally, asks the user to confirm,
 * then sends it to the server with the stored user code. When the user presses the send button,
 * enviar runs valida, and only on success shows the confirmation dialog. Accepting the dialog
 * calls enviaConsultaRequest. That method puts a loading overlay on the root layout, which its
 * response handler's hideProgress removes. On a reply, processResult opens
 * PortabilidadResultadoActivity with a fixed title and the reply's TEXTO value.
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
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PortabilidadConsultaActivity extends AppCompatActivity {

    /**
     * Kept as a field so both button listeners can dismiss the dialog that the builder's show()
     * created.
     */
    AlertDialog confirmDialog;

    Activity context;
    RelativeLayout rootLayout, loading;

    EditText fieldTelefono;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portabilidad_consulta);
        getSupportActionBar().hide();

        context = this;

        rootLayout = (RelativeLayout)findViewById(R.id.contentLayout);

        fieldTelefono = (EditText)findViewById(R.id.fieldTelefono);

        // Tapping the background hides the soft keyboard. If nothing has focus, getCurrentFocus
        // yields null and the resulting exception is caught, so the tap does nothing. Returning
        // false leaves the touch unconsumed.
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
     * Nothing is sent unless valida passes and the user accepts the dialog. Cancelling only
     * dismisses it, leaving the typed number in place for another try.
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
                                    enviaConsultaRequest();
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

    private void enviaConsultaRequest() {

        // The returned overlay view is saved in loading so hideProgress can remove that exact view
        // from rootLayout.
        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");

        // The number is read from the field at send time, not when it was validated. It is sent as
        // typed, with no trimming or reformatting.
        ServerClient.consultaPortabilidad(new UserPreferences(context).getUserCode(), fieldTelefono.getText().toString(), new ServerClient.ResponseHandler(context) {
            @Override
            public void hideProgress() {
                rootLayout.removeView(loading);
            }

            @Override
            public void processResult(JSONObject response) {
                try {
                    // If the reply has no TEXTO key, getString throws, the exception is only
                    // printed, and no result screen opens.
                    String text = response.getString("TEXTO");

                    Intent intent = new Intent(context, PortabilidadResultadoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TITULO", "Consulta Portabilidad");
                    intent.putExtra("RESULTADO", text);
                    context.startActivity(intent);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Checks run in order and stop at the first failure, each showing its own alert. For example,
     * an empty field gives the fill-all-fields alert, a 7-character entry gives the 8-digit alert,
     * and any 8 characters pass, since only length is counted.
     */
    public boolean valida() {
        String phoneNumber = fieldTelefono.getText().toString();

        if (phoneNumber.isEmpty()) {
            UiUtils.showErrorAlert(context, "Alerta", "Debes llenar todos los campos.");
            return false;
        }

        if (phoneNumber.length() != 8) {
            UiUtils.showErrorAlert(context, "Alerta", "El número de teléfono debe ser de 8 dígitos.");
            return false;
        }

        return true;
    }
}
