/*
 * Lists nearby points of sale for the user and records a visit to the one the user taps. Each
 * resume re-reads the stored QR code and asks for a location fix. When the fix arrives on the UI
 * thread, getPlaces sends the user, coordinates and QR code to the server, and responseHandler
 * fills the list. registrarVisita sends the selected point's ID with the same location and the day
 * id, and checkinHandler clears the selection once the visit is registered. Both handlers share
 * the loading overlay and remove it when their request ends.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.ui.PuntosAdapter;
import com.alvivo.android.dynamicsm.utils.MyLocation;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MisVisitasActivity extends AppCompatActivity {

    ListView listView;
    RelativeLayout loading;
    PuntosAdapter adapter;
    /**
     * Parallel to the adapter's rows. A row's selected position indexes this array in
     * registrarVisita, so it is replaced together with the adapter.
     */
    JSONObject[] puntos;
    Activity context;
    RelativeLayout rootLayout;

    Location location;
    String qrCode;

    /**
     * Assigned only in onCreate, so a preference change made while this screen exists reaches it
     * only after the screen is recreated.
     */
    String userId, diaId;

    ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject response) {
            // The overlay comes off before parsing, so a reply that fails to parse still leaves
            // the screen usable.
            rootLayout.removeView(loading);
            try {
                JSONArray jsonArray = response.getJSONArray("RESULTS");
                if (jsonArray.length() > 0) {
                    // arrayFix turns the JSON array into the JSONObject[] that both the adapter
                    // and registrarVisita index.
                    puntos = UserPreferences.arrayFix(jsonArray, false);
                    adapter = new PuntosAdapter(context, puntos);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            // A tap only marks the row; nothing is sent until registrarVisita
                            // runs.
                            adapter.setSelectedPosition(position);
                            adapter.notifyDataSetChanged();
                        }
                    });

                } else {
                    // With no results the adapter is built from a flag instead of data, and puntos
                    // is left as it was.
                    adapter = new PuntosAdapter(context, true);
                    listView.setAdapter(adapter);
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

    ServerClient.ResponseHandler checkinHandler = new ServerClient.ResponseHandler(this) {
        @Override
        public void processResult(JSONObject response) {
            // Only a reply carrying an ID counts as a registered visit; any other reply shows
            // nothing.
            if (response.has("ID")) {
                UiUtils.showInfoDialog(context, "EXITO", "Visita registrada!");
                // Resetting the selection to -1 makes registrarVisita refuse a second send until
                // another point is tapped.
                adapter.setSelectedPosition(-1);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void hideProgress() {
            rootLayout.removeView(loading);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_visitas);
        getSupportActionBar().hide();
        context = this;
        // buscar la referencia al layout
        rootLayout = findViewById(R.id.contentLayout);
        // buscar la referencia al listview
        listView = findViewById(R.id.listView);

        UserPreferences prefs = new UserPreferences(context);
        userId = prefs.getUserCode();
        diaId = prefs.getDiaId();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserPreferences prefs = new UserPreferences(context);
        // Re-read on each resume, so a value stored while another screen was open is used by the
        // next places request.
        qrCode = prefs.getBarcodeResult();

        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location loc) {
                // Kept in the field because registrarVisita reuses this fix instead of requesting
                // a new one.
                location = loc;
                // runOnUiThread keeps the view changes and the request start on the UI thread,
                // whatever thread delivers the result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (location == null) {
                            rootLayout.removeView(loading);
                            UiUtils.showErrorAlert(context, "ERROR", "No se pudo obtener tu ubicación. Asegurate que el GPS esta activado vuelve a ingresar.");
                        } else {
                            getPlaces();
                        }
                    }
                });
            }
        };
        MyLocation myLocation = new MyLocation(this);
        // The loading view is shown only when the location request actually started, in place of
        // one a still pending request left; otherwise loading keeps its earlier value.
        boolean locationSolicited = myLocation.getLocation(context, locationResult);
        //solicitar la ubicación
        if(locationSolicited) {
            // mostrar indicador de carga
            rootLayout.removeView(loading);
            loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");
        }
    }

    private void getPlaces() {
        // Locale.US forces a dot as the decimal separator and six decimals, so a latitude of
        // 19.4326077 becomes "19.432608".
        String lat = String.format(Locale.US, "%.6f", location.getLatitude());
        String lng = String.format(Locale.US, "%.6f", location.getLongitude());
        // The overlay shown in onResume stays up until responseHandler processes the reply or
        // hides the progress.
        ServerClient.getPlaces(userId, lat, lng, qrCode, responseHandler);
        // invocar al método del cliente correspondiente para obtener los puntos de interés
    }

    //Metodo para el Boton Atras
    public void goBack(View view){
        finish();
    }

    public void registrarVisita(View v) {
        // -1 means no point is selected; no adapter means the places have not loaded yet.
        if (adapter == null || adapter.selectedPosition == -1) {
            UiUtils.showErrorAlert(this, "ERROR", "Debes seleccionar un Punto de Venta para poder hacer el registro de visita.");
            return;
        }
        // A return to the screen without a fix leaves the places of an earlier one but no location.
        if (location == null) {
            UiUtils.showErrorAlert(this, "ERROR", "No se pudo obtener tu ubicación. Asegurate que el GPS esta activado vuelve a ingresar.");
            return;
        }
        // The selected position indexes puntos, the array the current adapter was built from.
        JSONObject punto = puntos[adapter.selectedPosition];
        try {
            String pdvId = punto.getString("ID");
            String latitud = String.format(Locale.US, "%.6f", location.getLatitude());
            String longitud = String.format(Locale.US, "%.6f", location.getLongitude());
            // checkinHandler.hideProgress removes the overlay shown here.
            loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando.");
            ServerClient.saveCheckIn(userId, pdvId, diaId, latitud, longitud, checkinHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Metodo para el Boton Crear Nuevo
    public void crearPunto(View v) {
        //Intent para Activity de Crear Punto
        Intent intent = new Intent(this, CrearPuntoActivity.class); //Llama la Activity
        // Returning to this screen calls onResume again, which repeats the location request and
        // reloads the places.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    //Metodo para mandar a llamar el escaner
    public void showScanner(View v) {
        // After the scanner closes, onResume reads the stored barcode result again and requests
        // places with it.
        Intent intent = new Intent(this, QrScannerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
