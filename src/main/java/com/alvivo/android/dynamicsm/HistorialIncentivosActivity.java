/*
 * Shows the user's monthly chart page in a JavaScript-enabled WebView. On each resume it reads the
 * base URL from the preference "GRAFICO_MESES_URL", adds the user code as a query parameter and
 * loads it. A loading overlay stays on screen until the page finishes.
 */
package com.alvivo.android.dynamicsm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.dynamicsm.utils.UiUtils;
import com.alvivo.android.dynamicsm.utils.UserPreferences;

public class HistorialIncentivosActivity extends AppCompatActivity{

	Activity context;
	WebView webView;
	RelativeLayout rootLayout;
	RelativeLayout loading;

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial_incentivos);
		getSupportActionBar().hide();
		context = this;
		rootLayout = (RelativeLayout) findViewById(R.id.contentLayout);
		webView = (WebView)findViewById(R.id.webView);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

	}

	@Override
	protected void onResume(){
		super.onResume();
		UserPreferences pref = new UserPreferences(context);
		String userId = pref.getUserCode();

		String graphicsUrl = pref.getPref("GRAFICO_MESES_URL");
		// Without a stored URL, nothing is loaded and no overlay is shown.
		if( !graphicsUrl.isEmpty() ) {
			loading = UiUtils.showLoadingDataDialog(context, rootLayout, "Cargando.");

			// onPageFinished removes the overlay that was added just above.
			webView.setWebViewClient(new WebViewClient(){
				@Override public void onPageFinished( WebView view, String url){
					super.onPageFinished(view, url);
					rootLayout.removeView(loading);
				}
			});
			// A base value BASE and user "123" give "BASE?usuario=123".
			String url = String.format("%s?usuario=%s", graphicsUrl, userId);
			webView.loadUrl(url);
		}
	}


	public void goBack(View v){
		finish();
	}

}
