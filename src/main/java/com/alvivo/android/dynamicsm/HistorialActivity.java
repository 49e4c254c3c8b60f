/*
 * Shows the user's history of activations and recharges in one list, switched by two buttons.
 * onResume requests the history on every return to the screen, and responseHandler turns the two
 * arrays of the reply into JSONObject arrays. It then shows the activations tab. showActivaciones
 * and showRecargas swap the button states and build a HistorialAdapter from the stored array, or
 * an adapter with no data when that array is empty.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.ui.AttributedImageButton;
import com.alvivo.android.dynamicsm.ui.HistorialAdapter;
import com.alvivo.android.dynamicsm.ui.RolesAdapter;
import com.alvivo.android.dynamicsm.utils.ServerClient;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class HistorialActivity extends AppCompatActivity{

	ListView listView;
	ProgressBar progressBar;

	Activity context;
	JSONObject[] codigos;
	/**
	 * Both stay null until the first reply is parsed, so the show methods check for null.
	 */
	JSONObject[] histActivaciones;
	JSONObject[] histRecargas;

	RolesAdapter adapter;
	Spinner rolSpinner;
	String selectedRol;
	AttributedImageButton rolBtn;

	ImageButton btnActivaciones;
	ImageButton btnRecargas;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial);
		getSupportActionBar().hide();
		context = this;

		listView = (ListView)findViewById(R.id.listView);
		btnActivaciones = (ImageButton)findViewById(R.id.btnShowActivaciones);
		btnRecargas = (ImageButton)findViewById(R.id.btnShowRecargas);

		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		// Stays visible until hideProgress runs for the server reply.
		progressBar.setVisibility(View.VISIBLE);
	}


	@Override
	protected void onResume(){
		super.onResume();
		UserPreferences pref = new UserPreferences(context);
		String userId = pref.getUserCode();
		// Fetched on each resume, so the list refreshes whenever the screen comes back.
		ServerClient.getHistory(userId, UserPreferences.getDeviceName(), responseHandler);

	}

	/**
	 * listener del boton 'atras'
	 * @param view
	 */
	public void goBack(View view){
		finish();
	}



	ServerClient.ResponseHandler responseHandler = new ServerClient.ResponseHandler(this){
		@Override
		public void processResult( JSONObject jResult){
			try{
				histActivaciones = UserPreferences.arrayFix(jResult.getJSONArray("ACTIVACIONES"), false);

				histRecargas = UserPreferences.arrayFix(jResult.getJSONArray("RECARGAS"), false);
				// The view argument is unused, so null selects the activations tab as the default.
				showActivaciones( null );

			} catch( JSONException e){
				e.printStackTrace();
			}
		}

		@Override
		public void hideProgress(){
			progressBar.setVisibility(View.GONE);
			// Clears FLAG_NOT_TOUCHABLE so the window accepts touches again.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	};

	public void showActivaciones(View v){
		btnRecargas.setEnabled(true);
		btnRecargas.setImageResource(R.drawable.btnld_recargas);
		// The selected button is disabled and shows its "on" image; the other is re-enabled.
		btnActivaciones.setEnabled(false);
		btnActivaciones.setImageResource(R.drawable.btnld_activaciones_on);
		if( histActivaciones != null && histActivaciones.length > 0 ){
			HistorialAdapter adapter = new HistorialAdapter(this, histActivaciones, true);
			listView.setAdapter(adapter);
		} else {
			// With no rows, the adapter gets only the tab flag: true means activations, false
			// means recharges.
			HistorialAdapter adapter = new HistorialAdapter(this, true);
			listView.setAdapter(adapter);
		}
	}

	public void showRecargas(View v){
		btnRecargas.setEnabled(false);
		btnRecargas.setImageResource(R.drawable.btnld_recargas_on);
		btnActivaciones.setEnabled(true);
		btnActivaciones.setImageResource(R.drawable.btnld_activaciones);
		if( histRecargas != null && histRecargas.length > 0 ){
			HistorialAdapter adapter = new HistorialAdapter(this, histRecargas, false);
			listView.setAdapter(adapter);
		} else {
			HistorialAdapter adapter = new HistorialAdapter(this, false);
			listView.setAdapter(adapter);
		}
	}
}
