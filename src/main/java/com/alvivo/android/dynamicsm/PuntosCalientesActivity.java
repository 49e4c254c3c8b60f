/*
 * Shows hot spots near the user on a hybrid Google map and lets the user pick one from a spinner
 * to see its details and outline. Work at the picked spot starts only when a fresh location fix
 * lies inside its polygon. Startup runs in a fixed order: setUI waits for the map, cargaUbicacion
 * gets a position or a fixed fallback, and only then does cargaPuntos ask the server for spots
 * around point. Selecting a spot sets selected and points and redraws polygon. iniciar then takes
 * a new fix, iniciarP2 tests it against points and asks for confirmation, and iniciaPuntoCaliente
 * registers the start and stores the spot in UserPreferences before opening HomeActivity.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;
import com.alvivo.android.dynamicsm.utils.MyLocation;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuntosCalientesActivity extends AppCompatActivity {

    Activity context;
    /**
     * Kept in a field so the button listeners, built before show() returns the dialog, can dismiss
     * it when clicked.
     */
    AlertDialog confirmDialog;
    ConstraintLayout rootLayout;
    RelativeLayout loading;

    Spinner puntosSpinner;

    TextView provinciaTxt, direccionTxt, gestorTxt, condicionTxt;

    /**
     * Set once in onMapReady; the camera moves and the spot outlines all go through it.
     */
    private GoogleMap map;
    /**
     * Spots from the last server reply, in the same order as the spinner entries, so a spinner
     * position indexes straight into it.
     */
    private JSONArray puntos;
    private JSONObject selected;
    /**
     * Outline of the currently selected spot, removed before the next one is drawn so only one
     * shows at a time.
     */
    private Polygon polygon;
    /**
     * First the location used for the nearby search, later replaced by the fix taken in iniciar
     * for the containment test.
     */
    LatLng point;

    boolean loaded = false;

    /**
     * Vertices of the selected spot's polygon, null until a spot has been chosen and parsed.
     */
    private LatLng[] points;

    private UserPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puntos_calientes);
        this.getSupportActionBar().hide();

        context = this;

        prefs = new UserPreferences(context);

        rootLayout = (ConstraintLayout) findViewById(R.id.contentLayout);

        puntosSpinner = (Spinner) findViewById(R.id.puntosSpinner);
        provinciaTxt = (TextView) findViewById(R.id.provinciaLbl);
        direccionTxt = (TextView) findViewById(R.id.direccionLbl);
        gestorTxt = (TextView) findViewById(R.id.gestorLbl);
        condicionTxt = (TextView) findViewById(R.id.condicionLbl);

        TextView versionLbl = (TextView) findViewById(R.id.versionLbl);
        versionLbl.setText(String.format("Version: %s", "1.41"));

        setUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void goBack(View view) {
        finish();
    }

    private void setUI() {
        // This overlay stays until the hideProgress of the handler in cargaPuntos removes it.
        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando");
        //Maps
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Without either location permission, setup stops here: the map keeps its default
                // settings and neither the location nor the spots are loaded.
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                map.setMyLocationEnabled(true);
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                map.getUiSettings().setZoomGesturesEnabled(true);
                map.getUiSettings().setZoomControlsEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(true);
                cargaUbicacion();
            }
        });
    }

    private void cargaUbicacion(){
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(final Location loc) {
                // A missing fix, or a latitude of exactly 0, counts as no location and uses the
                // fixed fallback below.
                if (loc != null && loc.getLatitude() != 0) {
                    point = new LatLng(loc.getLatitude(), loc.getLongitude());
                } else {
                    // Fallback coordinates when no location is available
                    point = new LatLng(9.922015190124512, -84.04309844970703);
                }
                // Spinner setup and the camera move touch views and the map, so they are posted to
                // the UI thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cargaPuntos();
                        try {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16f));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        MyLocation myLocation = new MyLocation(context);
        myLocation.getLocation(this, locationResult);

    }

    private void cargaPuntos() {
        // Reads point, which is why this is called only from the location callback, after point
        // has been set.
        ServerClient.listaPuntosCalientes(prefs.getUserCode(), point.latitude, point.longitude, new ServerClient.ResponseHandler(context) {
            @Override
            public void processResult(JSONObject result) {
                // A null reply, or one without "RESULT", leaves the spinner empty and no spot can
                // be selected.
                if(result == null || !result.has("RESULT")){
                    return;
                }
                try {
                    puntos = result.getJSONArray("RESULT");
                    ArrayList<String> spinnerList = new ArrayList<>();
                    for(int i=0; i < puntos.length(); i++){
                        // Each spot contributes its "NOMBRE" as the label, at the same index it
                        // has in puntos.
                        spinnerList.add(puntos.getJSONObject(i).getString("NOMBRE"));
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerList);
                    puntosSpinner.setAdapter(adapter);
                    puntosSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            try {
                                selected = puntos.getJSONObject(pos);
                                // Cleared first, so a spot missing a field keeps neither the
                                // previous spot's vertices nor its outline.
                                points = null;
                                if (polygon != null) polygon.remove();
                                // Shows PROVINCIA, CANTON and DISTRITO joined by slashes; if any
                                // field read here is missing, a JSONException skips the rest of
                                // this update.
                                provinciaTxt.setText(String.format("%s / %s / %s", selected.getString("PROVINCIA"), selected.getString("CANTON"), selected.getString("DISTRITO")));
                                direccionTxt.setText(selected.getString("DIRECCION"));
                                gestorTxt.setText(selected.getString("GESTOR"));
                                condicionTxt.setText(selected.getString("CONDICIONES"));
                                //Poligono
                                PolygonOptions poly = new PolygonOptions();
                                poly.strokeColor(getResources().getColor(R.color.MovistarCeleste));
                                // POLIGONO holds comma-separated vertices, each written as
                                // latitude and longitude separated by one space: "1 2,3 4" yields
                                // the two vertices (1, 2) and (3, 4).
                                String[] geo = selected.getString("POLIGONO").split(",");
                                points = new LatLng[geo.length];
                                for(int i = 0; i < geo.length; i++){
                                    String[] value = geo[i].split(" ");
                                    points[i] = new LatLng(Double.parseDouble(value[0]), Double.parseDouble(value[1]));
                                }
                                poly.add(points);
                                polygon = map.addPolygon(poly);

                                // Center the camera on the point's coordinates
                                String[] latlon = selected.getString("COORDENADAS").split(",");
                                // COORDENADAS is "latitude,longitude", and trim allows spaces
                                // around each part, so "1.5, 2.5" centers on (1.5, 2.5) at zoom
                                // 18, closer than the initial zoom of 16.
                                LatLng center = new LatLng(Double.parseDouble(latlon[0].trim()), Double.parseDouble(latlon[1].trim()));
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 18f));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void hideProgress() {
                rootLayout.removeView(loading);
            }
        });
    }

    /**
     * Takes a new fix instead of reusing point, so the containment check uses where the user is
     * now rather than where the nearby search was made.
     */
    public void iniciar(View view) {
        loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando");
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            @Override
            public void gotLocation(final Location loc) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the overlay in both branches, before any alert or dialog
                        // appears.
                        rootLayout.removeView(loading);
                        if (loc != null && loc.getLatitude() != 0) {
                            PuntosCalientesActivity.this.point = new LatLng(loc.getLatitude(), loc.getLongitude());
                            iniciarP2();
                        } else {
                            UiUtils.showErrorAlert(context, "Alerta", "No se pudo obtener la ubicacion.");
                        }
                    }
                });
            }
        };
        MyLocation myLocation = new MyLocation(context);
        myLocation.getLocation(this, locationResult);
    }

    private void iniciarP2(){
        List<LatLng> convert = new ArrayList<>();
        // With no spot selected points is null, convert stays empty and nothing contains the point.
        for(int i=0; points != null && i < points.length; i++){
            convert.add(points[i]);
        }
        // With geodesic set to false, the polygon's edges are taken as rhumb lines, and the ring
        // is treated as closed, so the last vertex need not repeat the first.
        boolean contained = PolyUtil.containsLocation(point, convert, false);
        if(!contained){
            UiUtils.showErrorAlert(context, "Alerta", "Debes estar dentro del punto caliente para poder iniciar");
            return;
        }

        // Nothing is sent until the user accepts; Cancel leaves the screen as it is.
        confirmDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.confirmacion)
                .setMessage("Está seguro que desea inciar labores en este punto caliente?")
                .setCancelable(true)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        iniciaPuntoCaliente();
                        confirmDialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmDialog.dismiss();
                    }
                })
                .show();
    }

    private void iniciaPuntoCaliente(){
        try {
            loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Guardando");
            // Sends the user code, the selected spot's "ID" and the value returned by
            // prefs.getMiDia().
            ServerClient.iniciaPuntosCalientes(prefs.getUserCode(), selected.getString("ID"), prefs.getMiDia(), new ServerClient.ResponseHandler(context) {
                @Override
                public void processResult(JSONObject result) {
                    // Only a reply carrying "ID" counts as a started spot; any other reply leaves
                    // this screen open without a message.
                    if(result.has("ID")){
                        try {
                            // Stores the whole selected spot as JSON text together with the ID the
                            // server returned, then clears the task so HomeActivity becomes its
                            // root.
                            prefs.setPuntosCalientes(selected.toString(), result.getString("ID"));
                            Intent myIntent = new Intent(context, HomeActivity.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(myIntent);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void hideProgress() {
                    rootLayout.removeView(loading);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
