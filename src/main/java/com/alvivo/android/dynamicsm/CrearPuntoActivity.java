/*
 * Lets the user register a point of sale: it reads a name, contact and phone from the form, a QR
 * code from preferences, and a map position from a draggable marker placed at the device's
 * location fix. onCreate loads the map asynchronously and asks MyLocation for a fix, and the
 * location callback adds the marker. onResume refreshes the QR code from preferences each time the
 * screen returns. registrarPunto checks the input and sends it through ServerClient.savePdv, and
 * responseHandler clears the form when the reply has an ID. Marker drags replace the stored marker
 * and recenter the camera.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvivo.android.dynamicsm.utils.MyLocation;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import java.util.Locale;

import org.json.JSONObject;

public class CrearPuntoActivity extends AppCompatActivity implements GoogleMap.OnMarkerDragListener{

	/**
	 * Holds this activity, used both as the Context and as the drag listener handed to the map.
	 */
	CrearPuntoActivity context;
	RelativeLayout rootLayout;
	/**
	 * Overlay returned by showLoadingDataDialog in registrarPunto; hideProgress removes it from
	 * rootLayout.
	 */
	RelativeLayout loading;

	EditText nombreField;
	EditText contactoField;
	EditText telefonoField;

	String userId;
	/**
	 * An empty value means no code has been scanned, and registrarPunto then refuses to send.
	 */
	String qrCode;
	Button scannerBtn;

	GoogleMap map;
	/**
	 * The marker's position is the location that gets sent; onMarkerDragEnd replaces it with the
	 * dragged marker.
	 */
	Marker marker;


	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crear_punto);
		getSupportActionBar().hide();
		context = this;
		rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);

		nombreField = (EditText)findViewById(R.id.fieldNombre);
		contactoField = (EditText)findViewById(R.id.fieldContacto);
		telefonoField = (EditText)findViewById(R.id.fieldTelefono);
		scannerBtn = (Button)findViewById(R.id.btnScanner);

		UserPreferences pref = new UserPreferences(context);
		// Read once per creation and sent with every save.
		userId = pref.getUserCode();

		// onResume runs after onCreate and overwrites this from preferences.
		qrCode = "";

		/** get map and show gps coord */
		MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(new OnMapReadyCallback(){
			@Override
			public void onMapReady( GoogleMap googleMap){
				// Kept so onMarkerDragEnd can move the camera; drags are only reported after this
				// listener registration, so map is set by then.
				map = googleMap;
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				UiSettings us = map.getUiSettings();
				us.setZoomGesturesEnabled(true);
				map.setOnMarkerDragListener(context);
			}
		});
		// The fix may arrive before onMapReady, so the marker is placed through getMapAsync, which
		// hands over the map once it is ready.
		MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
			@Override public void gotLocation( final Location loc){
				// No fix (GPS off or no answer in time) leaves marker null, and registrarPunto refuses.
				if( loc == null ) return;
				final LatLng point = new LatLng(loc.getLatitude(), loc.getLongitude());
				// Map objects must be touched on the main thread, so the marker work is posted
				// there whichever thread delivers the fix.
				context.runOnUiThread(new Runnable(){
					@Override public void run(){
						mapFragment.getMapAsync(new OnMapReadyCallback(){
							@Override
							public void onMapReady( GoogleMap googleMap){
								// Draggable so the user can correct the detected position before
								// saving; zoom 16 frames it at street level.
								marker = googleMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromBitmap(getIcon())).draggable(true));
								googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
							}
						});
					}
				});
			}
		};
		MyLocation myLocation = new MyLocation(this);
		// The result arrives through locationResult, possibly after onResume and after the user
		// starts typing.
		myLocation.getLocation(this, locationResult);

		/** hide keyboard when touching the screen */
		rootLayout.getRootView().setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch( View v, MotionEvent event){
				// Hide keyboard
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				View focused = getCurrentFocus();
				if( focused != null ){
					inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
				}

				// Returning false leaves the touch unconsumed, so normal handling continues.
				return false;
			}
		});

	}


	/**
	 * crea de tamaño adecuado el icono para mostrar en el mapa los puntos
	 * @return bitmap
	 */
    public Bitmap getIcon(){
        Bitmap pin = BitmapFactory.decodeResource(getResources(), R.drawable.icono_pin);
        // Scales the pin to 40 x 60 dp converted to pixels for the screen density; false skips
        // filtering.
        return Bitmap.createScaledBitmap(pin, UiUtils.dpToPx(context, 40), UiUtils.dpToPx(context, 60), false);
    }


    @Override
    protected void onResume(){
        super.onResume();
        
        UserPreferences pref = new UserPreferences(context);
        // Picks up whatever barcode result is stored in preferences when the screen comes back to
        // the foreground, for example after showScanner.
        qrCode = pref.getBarcodeResult();
        
        if( !qrCode.isEmpty() ){
            scannerBtn.setBackgroundResource(R.drawable.btn_qr_scanner_listo);
        } else {
            scannerBtn.setBackgroundResource(R.drawable.btn_qr_scanner);
        }
    }

	public void goBack(View view){
		finish();
	}

	/**
	 * registra el pdv
	 * @param view
	 */
	public void registrarPunto(View view){
		String nombre = nombreField.getText().toString();
		String contacto = contactoField.getText().toString();
		String telefono = telefonoField.getText().toString();
		// Contact is optional; name, phone and a scanned code are required.
		if( !nombre.isEmpty() && !telefono.isEmpty() && !qrCode.isEmpty() ){
			// marker is only set once a location result has arrived.
			if( marker == null ){
				UiUtils.showErrorAlert(context, "ERROR", "No se pudo obtener tu ubicación. Asegurate que el GPS esta activado vuelve a ingresar.");
				return;
			}
			LatLng location = marker.getPosition();
			// Locale.US forces a dot decimal separator on any device locale; six decimals turn
			// -34.6037221 into "-34.603722".
			String lat = String.format(Locale.US, "%.6f", location.latitude);
			String lng = String.format(Locale.US, "%.6f", location.longitude);


			loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Enviando." );
			// The reply is delivered to responseHandler, which also removes the overlay.
			ServerClient.savePdv(userId, nombre, contacto, telefono, qrCode, lat, lng, this.responseHandler);
		} else {
			UiUtils.showErrorAlert(context, "ERROR", "Debés llenar el nombre, teléfono y scanear el código QR del punto para continuar.");
		}
	}

	public void showScanner(View view){
		Intent intent = new Intent(this,QrScannerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}

	ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this){
		@Override
		public void processResult( JSONObject jResult){
			// Only a reply containing "ID" counts as success and clears the form and the code.
			if( jResult.has("ID")){
				UiUtils.showInfoDialog(context, "EXITO", "Punto de Venta registrado!" );
				nombreField.setText("");
				contactoField.setText("");
				telefonoField.setText("");
				qrCode = "";
				scannerBtn.setBackgroundResource(R.drawable.btn_qr_scanner);
			}
		}

		@Override
		public void hideProgress(){
			rootLayout.removeView(loading);
		}
	};

	@Override
	public void onMarkerDragStart( Marker marker) {

	}

	@Override
	public void onMarkerDrag( Marker marker) {

	}

	@Override
	public void onMarkerDragEnd( Marker marker) {
		// Stores the dropped marker so registrarPunto sends its new position.
		this.marker = marker;
		LatLng location = marker.getPosition();
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16));}
}
