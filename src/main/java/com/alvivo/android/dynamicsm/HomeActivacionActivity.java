/*
 * Serves as the activation menu and opens the prepaid and postpaid activation, recharge and
 * package screens. It also resends activation images that were saved for later sending.
 * checkPendingToSend reads the pending list from preferences and loads each image from ImageCache
 * by its "IMG" key. It sends each image with updateImagenActivacion, and all replies go to
 * rhUpdateImg, which drops the entry named by the reply's ACT_ID from the pending list.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.ImageCache;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivacionActivity extends AppCompatActivity{

	Activity context;
	JSONObject[] codigos;
	RelativeLayout layout;
	RelativeLayout loading;

	RolesAdapter adapter;
	Spinner rolSpinner;
	String selectedRol;
	AttributedImageButton rolBtn;

	/**
	 * Both are overwritten on every loop iteration, so after the loop they hold the last pending
	 * entry.
	 */
	private Bitmap currentActivationImage;
	private JSONObject currentActivation;


	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_activacion);
		getSupportActionBar().hide();
		context = this;
		layout   = ( RelativeLayout) findViewById(R.id.contentLayout);

	}


	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * listener del boton 'atras'
	 *
	 * @param view
	 */
	public void goBack(View view){
		finish();
	}

	public void verActivacionesPrepago(View view){
		Intent intent = new Intent(this, ActivacionesPrepagoHostActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}

	public void verActivacionesPostpago(View view){
		Intent intent = new Intent(this, ActivacionesPostpagoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}

	/**
	 * muestra las recargas
	 * @param view
	 */
	public void verRecargas(View view){
		Intent intent = new Intent(this, RecargasActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}

	/**
	 * muestra los paquetes
	 * @param view
	 */
	public void verPaquetes(View view){
		Intent intent = new Intent(this, PaquetesActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
	}

	/**
	 * envia al servidor las imagenes de activaciones pendientes
	 * @param view
	 */
	public void checkPendingToSend(View view){
		Log.e("DEBUG - Pendientes", "Buscando pendientes");
		UserPreferences pref = new UserPreferences(context);
		JSONArray arr = pref.getOfflineActivations();

		// A null or empty pending list only shows a toast.
		if( arr != null && arr.length() > 0 ){

			ImageCache cache = new ImageCache(context);
			loading = UiUtils.showLoadingDataDialog(context, layout, "Enviando actualizaciones pendientes");
			// Sends one request per pending entry, and all of them share rhUpdateImg.
			for( int i = 0; i < arr.length(); i++ ){
				try{
					currentActivation = arr.getJSONObject(i);
					currentActivationImage = cache.getSavedBitmap(currentActivation.getString("IMG"));
					ServerClient.updateImagenActivacion(
							currentActivation.getString("ACT_ID"),
							currentActivationImage,
							pref.getUserCode(),
							rhUpdateImg);
				} catch( JSONException e){
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(context, "No tiene pendientes", Toast.LENGTH_SHORT).show();
		}
		// Removes the overlay as soon as the requests have been issued; hideProgress removes it
		// again for each reply.
		layout.removeView(loading);
	}

	ServerClient.ResponseHandler rhUpdateImg = new ServerClient.ResponseHandler(this){
		@Override
		public void processResult( JSONObject jResult){
			try{
				UserPreferences pref = new UserPreferences(context);
				// The entry is removed by the ACT_ID in the reply, so an entry whose reply lacks
				// it stays pending for the next attempt.
				pref.removeOfflineActivation(jResult.getString("ACT_ID"));
			} catch( JSONException e){
				e.printStackTrace();
			}
		}

		@Override
		public void hideProgress(){
			layout.removeView(loading);
		}
	};
}
