/*
 * Settings screen that opens URLs stored in preferences in a web view and handles logging out. The
 * URL keys are read from UserPreferences at tap time, so changed values take effect without
 * reopening the screen. Logging out asks for confirmation first; then clear wipes the preferences
 * and the "data" store and restarts at LoginActivity.
 */
package com.alvivo.android.dynamicsm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.utils.DataUtils;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

public class SettingsActivity extends AppCompatActivity {

    AlertDialog confirmDialog;
    /**
     * Set in onCreate; every handler below relies on it.
     */
    UserPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().hide();

        prefs = new UserPreferences(this);
    }

    public void goBack(View view) {
        finish();
    }

    public void showTerminos(View view) {
        UiUtils.showWebViewWithUrl(prefs.getPref("TERMS_Y_CONDS"), this);
    }

    public void showPolitica(View view) {
        UiUtils.showWebViewWithUrl(prefs.getPref("POLITIC_PRIVACIDAD"), this);
    }

    public void showInfo(View view) {
        UiUtils.showWebViewWithUrl(prefs.getPref("CONTACTO_URL"), this);
    }

    public void showContacto(View view) {
        UiUtils.showWebViewWithUrl(prefs.getPref("INFORMACION_URL"), this);
    }

    public void cerrarSesion(View view) {
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.log_out_title)
                .setMessage(R.string.log_out_message)
                .setCancelable(true)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        clear();
                        confirmDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        confirmDialog.dismiss();
                    }
                }).show();
    }

    private void clear() {
        // Preferences are cleared before the login screen starts, so it finds no stored session.
        prefs.clear();
        DataUtils.deleteData(this, "data");

        Intent loginIntent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every existing activity in the task, so back
        // cannot return to screens from the old session.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
        finish();
    }
}
