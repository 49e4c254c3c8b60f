/*
 * Sends an email address with the numeric user code to the server for validation and shows the
 * server's message. enviar refuses an empty field; otherwise it adds a loading overlay to
 * rootLayout and calls ServerClient.validarCorreo. responseHandler removes that overlay in
 * hideProgress and shows the RESULT text from the reply in an info dialog.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.AppFonts;
import com.alvivo.android.dynamicsm.utils.JSONParser;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidarCorreoActivity extends AppCompatActivity {

    Activity context;
    AlertDialog confirmDialog;
    /**
     * Overlay added in enviar and removed by hideProgress, both through rootLayout.
     */
    RelativeLayout loading;
    RelativeLayout rootLayout;
    EditText fieldCorreo;

    /**
     * Holds the text last submitted by enviar.
     */
    String correo;
    JSONObject[] codigos;
    String selectedRol;
    RolesAdapter adapter;
    AttributedImageButton rolBtn;
    Spinner rolSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_validar_correo);

        this.getSupportActionBar().hide();
        this.context = this;

        rootLayout = findViewById(R.id.contentLayout);

        TextView label0 = findViewById(R.id.label0);
        label0.setTypeface(AppFonts.getLight(context));

        fieldCorreo = findViewById(R.id.fieldCorreo);

        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A null focus raises an exception that is caught; returning false leaves the
                // touch unconsumed.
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

    @Override
    protected void onResume() {
        super.onResume();

        new UserPreferences(context);
    }

    public void goBack(View view) {
        finish();
    }

    public void enviar(View view) {
        correo = fieldCorreo.getText().toString();

        // Only an exactly empty string is refused; there is no trim, so whitespace is sent as
        // typed.
        if (correo.isEmpty()) {
            UiUtils.showErrorAlert(context, "Error","El campo de texto no puede estar vacío");
        } else {
            loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Validando.");
            UserPreferences prefs = new UserPreferences(context);
            // The stored user code is parsed to int because validarCorreo takes a numeric id.
            int userID = Integer.parseInt(prefs.getUserCode());
            ServerClient.validarCorreo(correo, userID,responseHandler);
        }
    }

    /**
     * Built as a field initializer with this activity, before onCreate runs.
     */
    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject response) {

            try {
                // RESULT is read from the object returned by JSONParser.escapedJSON, while VALID
                // is read from the raw response; a missing key throws JSONException, which is
                // logged, and nothing is shown.
                String message = JSONParser.escapedJSON(response).getString("RESULT");
                response.getBoolean("VALID");

                // A null or empty message shows no dialog.
                if (message != null && !message.isEmpty()) {
                    UiUtils.showInfoDialog(context, "RESULTADO", message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };
}
