/*
 * Shows the splash layout for 2.5 seconds, then routes to HomeActivity when stored preferences
 * exist and no login is required, otherwise to LoginActivity.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.utils.UserPreferences;

public class SplashActivity extends AppCompatActivity {

    Context context;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getSupportActionBar().hide();

        context = getApplicationContext();
        activity = this;

        new UserPreferences(this);
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so the Runnable runs on the UI thread after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                UserPreferences prefs = new UserPreferences(activity);
                Intent intent;

                // Both conditions must hold for HomeActivity; an empty store or a required login
                // sends the user to LoginActivity.
                if (!prefs.isEmpty() && !prefs.requiresLogin()) {
                    intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // finish removes the splash, so back from the next screen does not return to
                    // it.
                    finish();
                } else {
                    intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        }, 2500); // splash display time in milliseconds
    }
}
