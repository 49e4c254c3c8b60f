/*
 * Runs the login screen. ingresar requires both fields to be non-empty, shows the progress bar and
 * blocks touch on the window, then sends the username, password, app version name and device name
 * to ServerClient.login. On success the response is stored as the user, along with the typed
 * username and a last-login mark. HomeActivity then starts as the root of a new, cleared task and
 * this screen finishes. hideProgress undoes the progress bar and the touch block.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.utils.AppFonts;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    Activity context;
    TextView label1, label2;
    EditText fieldUsr, fieldPasw;
    ProgressBar progressBar;
    String user, pasw;

    String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        getSupportActionBar().hide();
        context = this;

        this.label1 = (TextView) findViewById(R.id.label1);
        this.label2 = (TextView) findViewById(R.id.label2);
        this.fieldUsr = (EditText) findViewById(R.id.fieldUser);
        this.fieldPasw = (EditText) findViewById(R.id.fieldPasw);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);

        this.label1.setTypeface(AppFonts.getLight(getApplicationContext()));
        this.label2.setTypeface(AppFonts.getLight(getApplicationContext()));
        this.fieldUsr.setTypeface(AppFonts.getRegular(getApplicationContext()));

        new UserPreferences(this);

        // Hides the keyboard on any touch of the content area. With no focused view,
        // getCurrentFocus returns null and the resulting exception is caught. Returning false lets
        // the touch continue to other handlers.
        findViewById(R.id.contentLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        try {
            // If the lookup fails, version stays null and is sent to login as null.
            this.version = this.context.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void ingresar(View view){
        this.user = fieldUsr.getText().toString();
        this.pasw = fieldPasw.getText().toString();

        // isEmpty does not trim, so a field holding only spaces passes this check.
        if (this.user.isEmpty() || this.pasw.isEmpty()){
            UiUtils.showErrorAlert(this, R.string.alerta, R.string.debe_llenar_los_campos);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // FLAG_NOT_TOUCHABLE stops all touch input to the window until hideProgress clears it, so
        // a second tap cannot start another login while one is pending.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        ServerClient.login(user, pasw, this.version, UserPreferences.getDeviceName(), responseHandler);
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject json) {
            UserPreferences pref = new UserPreferences(LoginActivity.this.context);
            pref.saveUser(json);
            // Reads the field again at response time instead of using the user value captured in
            // ingresar.
            pref.saveUsername(LoginActivity.this.fieldUsr.getText().toString());
            pref.saveLastLogin();

            Intent i = new Intent(context, HomeActivity.class);
            // NEW_TASK together with CLEAR_TASK leaves HomeActivity as the only activity in the
            // task, so Back does not return to this screen.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
            finish();
        }

        @Override
        public void hideProgress() {
            progressBar.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    };
}
