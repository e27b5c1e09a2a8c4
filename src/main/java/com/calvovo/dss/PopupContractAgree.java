/*
 * Shows the agreement page in a web view and closes when the page calls back into the app.
 * onCreate builds the address from a string resource, the account's gcode and "type=1". initialize
 * then configures the web view, attaches the JavaScript bridge named "App" and loads the page.
 */
package com.calvovo.dss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvovo.dss.utils.GlobalVariables;

public class PopupContractAgree extends Activity {
	private static final String TAG = "BF_Popup";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		setContentView(R.layout.dialog_contract);

		// init web view
		String url = this.getString(R.string.url_contract_popup) + GlobalVariables.account().gcode + "&type=1"; // Agree
		initialize(url);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface" })
	private void initialize(String url) {
		WebView wv = (WebView)findViewById(R.id.wv_popup_contract);
		// The cache is cleared and no-cache mode is set, so each opening fetches the page again.
		wv.clearCache(true);
		wv.getSettings().setBuiltInZoomControls(false);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportZoom(false);
		wv.requestFocus(View.FOCUS_DOWN);
		wv.setHorizontalScrollBarEnabled(false);
		wv.setVerticalScrollBarEnabled(true);

		// Below KitKat (API 19) the view draws in a software layer; from 19 up it uses a hardware
		// layer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else {
			wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {
				// notify uesr
				Log.w(TAG, "SSL certification error occur: " + error.toString());
				// Cancelling stops the load; the alert only informs the user, and the popup stays
				// open with no page.
				handler.cancel();
				new AlertDialog.Builder(new ContextThemeWrapper(PopupContractAgree.this, android.R.style.Theme_Holo_Light))
				.setTitle(R.string.alert)
				.setMessage(R.string.certification_error)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.show();
			}
		});

		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					Log.d(TAG, "Loaded");
				} else {
					Log.d(TAG, "Now loading... " + progress + "%");
				}
			}
		});

		// Page script reaches the app as App.fnclose2() or App.fnagree(); on API 17 and up only
		// methods marked @JavascriptInterface are callable.
		wv.addJavascriptInterface(new JsInterface(), "App");
		wv.loadUrl(url);
	}
	
	/**
	 * Both callbacks only log and close the screen; neither passes a result back.
	 */
	private class JsInterface
	{
		@JavascriptInterface
		public void fnclose2() {
			Log.d(TAG, "fnclose2");
			finish();
		}

		@JavascriptInterface
		public void fnagree() {
			Log.d(TAG, "fnagree");
			finish();
		}
	}
}
