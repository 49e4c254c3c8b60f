/*
 * Shows the user's incentives. The amount label starts at ₡0, and each resume requests incentives
 * for the stored user code behind a loading overlay. The response's TOTAL replaces the amount and
 * its RESULTS fill the list, with the no-argument adapter when RESULTS is empty. verHistorial
 * opens the incentives history screen.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.ui.IncentivosAdapter;
import com.alvivo.android.dynamicsm.utils.AppFonts;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncentivosActivity extends AppCompatActivity {
    Activity context;
    TextView label1, label2;
    ListView listView;
    IncentivosAdapter adapter;
    int total;
    RelativeLayout rootLayout;
    RelativeLayout loading;
    JSONObject[] puntos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incentivos);

        getSupportActionBar().hide();
        context = this;
        rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);

        this.listView = (ListView) findViewById(R.id.listView);
        this.label1 = (TextView) findViewById(R.id.label1);
        this.label2 = (TextView) findViewById(R.id.label2);

        this.label1.setTypeface(AppFonts.getRegular(this));
        this.label2.setTypeface(AppFonts.getLight(this));
        this.label2.setText(String.format("₡%s", "0"));

    }

    @Override
    protected void onResume() {
        super.onResume();
        UserPreferences userPref = new UserPreferences(this.context);
        // A new request and overlay on every resume, so returning from another screen refreshes
        // the data; hideProgress removes the latest overlay.
        loading = UiUtils.showLoadingDataDialog(this.context, this.rootLayout, "Cargando.");
        ServerClient.getIncentivos(userPref.getUserCode(), this.responseHandler);
    }

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this){
        @Override
        public void processResult(JSONObject json) {
            try{
                // TOTAL is read as an int and shown without grouping, so 1500 becomes "₡1500". A
                // missing TOTAL or RESULTS throws before the list is set, leaving the previous
                // list.
                total = json.getInt("TOTAL");
                label2.setText(String.format("₡%s", total));
                JSONArray arr = json.getJSONArray("RESULTS");
                // An empty RESULTS array takes the no-argument constructor instead of going
                // through arrayFix.
                if (arr.length() > 0){
                    adapter = new IncentivosAdapter(context, UserPreferences.arrayFix(arr, false));
                }else{
                    adapter = new IncentivosAdapter(context);
                }
                listView.setAdapter(adapter);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }
    };

    public void goBack(View view){
        finish();
    }

    public void verHistorial(View view){
        Intent i = new Intent(this, HistorialIncentivosActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
