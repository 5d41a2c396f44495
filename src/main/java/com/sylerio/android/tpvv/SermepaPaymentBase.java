/*
 * Drives a card payment inside a WebView for a host activity. initialize builds an auto-submitting
 * HTML form from the activity's intent extras, loads it, and sets a FrameLayout holding the
 * WebView as the content view. After each page load, the page HTML comes back through a JavaScript
 * bridge. The bridge records whether the OK or KO return URL appears and hides an optional loading
 * overlay. Loading either placeholder return URL, an SSL error, or the back key ends the activity
 * with a result code: 1 on success, -2 on failure, and -1 when the user backs out with no outcome.
 * Subclasses supply progress display and default key handling.
 */
package com.sylerio.android.tpvv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import geo.util.GeoUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public abstract class SermepaPaymentBase {
	Activity activity;
	PaymentWebView webView = null;
	WebView popupWebView;
	FrameLayout container;
	/**
	 * Set by checkHTML when a page names only the OK return URL; handleKeyDown reads it to pick
	 * the result code.
	 */
	boolean paymentOk = false;
	/**
	 * Set by checkHTML when a page names only the KO return URL; handleKeyDown then finishes with
	 * -2 instead of -1.
	 */
	boolean paymentKo = false;
	/**
	 * Becomes true only when the integer resource config_tpvv_sermepa_debug equals 1; it makes
	 * onPageFinished prefill the card fields.
	 */
	boolean debug = false;
	View loadingView = null;
	/**
	 * Created only when the optional loading layout exists, so it stays null otherwise.
	 */
	LoadingHideHandler hideHandler = null;
	boolean resultSent = false;

	public SermepaPaymentBase(Activity activity) {
		this.activity = activity;
		paymentOk = false;
	}

	private enum HandlerMessage {
		HIDE_VIEW
	}

	/**
	 * Handles messages on the looper of the thread that created it, so the bridge callbacks can
	 * hide the overlay without touching the view from their own thread.
	 */
	private static class LoadingHideHandler extends Handler {

		View view = null;

		public LoadingHideHandler(View view) {
			this.view = view;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HandlerMessage.HIDE_VIEW.ordinal()) {
				view.setVisibility(View.INVISIBLE);
			}
		}

	}

	// finish the activity with the given result code
	private void finishWithResult(int resultCode) {
		// The outcome travels only in the result code; the intent carries no extras.
		Intent resultIntent = new Intent();
		activity.setResult(resultCode, resultIntent);
		activity.finish();
	}

	/**
	 * Exposed to page scripts as window.jsInterface, and onPageFinished passes it the whole
	 * document markup. JavascriptInterface methods run on a WebView thread, not the UI thread,
	 * which is why hiding goes through hideHandler.
	 */
	class ResultJsInterface {
		@JavascriptInterface
		public void checkHTML(String html) {
			// A page naming only the OK URL marks success, and one naming only the KO URL marks
			// failure and hides the overlay. A page naming both or neither falls to the last
			// branch.
			if (html.contains("https://example/URL_OK") && !html.contains("https://example/URL_KO")) {
				paymentOk = true;
			} else if (!html.contains("https://example/URL_OK") && html.contains("https://example/URL_KO")) {
				paymentKo = true;
				if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
					hideHandler.sendEmptyMessage(HandlerMessage.HIDE_VIEW.ordinal());
				}
			} else if (!html.contains("Ds_MerchantParameters")) {
				// No es el form inicial: se oculta la vista de carga
				if (loadingView != null && loadingView.getVisibility() == View.VISIBLE && hideHandler != null) {
					hideHandler.sendEmptyMessage(HandlerMessage.HIDE_VIEW.ordinal());
				}
			}
		}
	}

	// build a full HTML form to be shown to connect the user to the payment site
	private String buildFormHtml() throws UnsupportedEncodingException {
		// Reads every payment input from the launching intent's extras. The order extra must be
		// present, because it is trimmed with no null check.
		Bundle extras = activity.getIntent().getExtras();

		String charset = extras.getString("charset");
		if (charset == null) {
			charset = "UTF-8";
		}

		// amount is sent in cents, so amount should be 100 times the amount passed
		// to this activity
		String amount = Long.toString(Math.round(extras.getDouble("amount") * 100));
		// For the amount above, an extra of 12.345 gives 1234.5, which rounds to the string 1235.
		// A missing amount reads as 0.0 and gives 0.
		String order = extras.getString("order").trim();
		String callbackUrl;
		// An explicit url_callback extra takes precedence over the string resource.
		if (extras.containsKey("url_callback")) {
			callbackUrl = extras.getString("url_callback");
		} else {
			callbackUrl = GeoUtils.getStringResource(activity, "config_tpvv_sermepa_url_callback");
		}
		// The parameters are a JSON object built by concatenation. Values go in as given, except
		// the order, which is URL-encoded in the chosen charset.
		String merchantData = "";
		merchantData += "{";

		// send merchant code, terminal and currency when defined
		if (extras.containsKey("merchant_code")) {
			merchantData += "\"DS_MERCHANT_MERCHANTCODE\":\"" + extras.getString("merchant_code") + "\"";
		}
		if (extras.containsKey("merchant_terminal")) {
			merchantData += ",\"DS_MERCHANT_TERMINAL\":\"" + extras.getString("merchant_terminal") + "\"";
		}
		if (extras.containsKey("currency")) {
			merchantData += ",\"DS_MERCHANT_CURRENCY\":\"" + extras.getString("currency") + "\"";
		}

		// placeholder ko/ok URLs, intercepted in shouldOverrideUrlLoading
		merchantData += ",\"DS_MERCHANT_URLKO\":\"https://example/URL_KO\"";
		// shouldOverrideUrlLoading catches redirects to these placeholders, and checkHTML looks
		// for them in page markup.
		merchantData += ",\"DS_MERCHANT_URLOK\":\"https://example/URL_OK\"";

		// add amount
		merchantData += ",\"DS_MERCHANT_AMOUNT\":\"" + amount + "\"";
		// add order
		merchantData += ",\"DS_MERCHANT_ORDER\":\"" + URLEncoder.encode(order, charset) + "\"";

		// add transaction type when defined
		if (extras.containsKey("merchant_transaction_type")) {
			merchantData += ",\"DS_MERCHANT_TRANSACTIONTYPE\":\"" + extras.getString("merchant_transaction_type") + "\"";
		}
		// add merchant callback URL
		merchantData += ",\"DS_MERCHANT_MERCHANTURL\":\"" + callbackUrl + "\"";

		// close json object
		merchantData += "}";

		// build html body and return it
		String formHtml = "";
		formHtml += "<html>";
		formHtml += "<head>";
		formHtml += "</head>";
		// The onload handler submits the form at once, so the user goes straight to the payment
		// page.
		formHtml += "<body onload='form1.submit()'>";
		// the form is posted to the configured payment URL
		formHtml += "<form id='form1' action='" + GeoUtils.getStringResource(activity, "config_tpvv_sermepa_url")
				+ "' method='POST'>";
		// Signature version and signature are copied from the extras; this class does not compute
		// them.
		formHtml += "<input type='hidden' name='Ds_SignatureVersion' value='" + extras.getString("signature_version") + "'/>";

		// add the base64 encoded json object
		String merchantParametersBase64 = Base64.encodeToString(merchantData.getBytes(), Base64.NO_WRAP);
		// NO_WRAP keeps the Base64 value on a single line inside the attribute; getBytes uses the
		// platform default charset.
		formHtml += "<input type='hidden' name='Ds_MerchantParameters' value='" + merchantParametersBase64 + "'>";

		formHtml += "<input type='hidden' name='Ds_Signature' value='" + extras.getString("signature") + "'/>";
		formHtml += "</form>";
		formHtml += "</body>";
		formHtml += "</html>";
		return formHtml;
	}

	private class PaymentWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Below API level 11, check the URL here through shouldOverrideUrlLoading
			if (Build.VERSION.SDK_INT < 11) {
				// The return value is ignored here, but a match still finishes the activity inside
				// the call.
				this.shouldOverrideUrlLoading(view, url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (webView != null) {
				// Wraps the document's inner HTML in head tags and hands it to checkHTML, so the
				// flags and overlay update after every finished page.
				webView.loadUrl("javascript:window.jsInterface.checkHTML('<head>'+" + "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
			// In debug mode, fills in a test card's number, expiry and CVV fields wherever they
			// exist on the page.
			if (debug) {
				// Enter test credit card
				view.loadUrl("javascript:(function() { if (document.getElementsByName('Sis_Tarjeta_CVV2')) {" + "if (document.getElementsByName('Sis_Numero_Tarjeta') && document.getElementsByName('Sis_Numero_Tarjeta').length){document.getElementsByName('Sis_Numero_Tarjeta')[0].value='4548812049400004';}" + "if (document.getElementsByName('Sis_Caducidad_Tarjeta_Mes') && document.getElementsByName('Sis_Caducidad_Tarjeta_Mes').length) {document.getElementsByName('Sis_Caducidad_Tarjeta_Mes')[0].value='12';}" + "if (document.getElementById('selectPagosNewMesCaducidad')) {document.getElementById('selectPagosNewMesCaducidad').value='12';}" + "if (document.getElementsByName('Sis_Caducidad_Tarjeta_Anno') && document.getElementsByName('Sis_Caducidad_Tarjeta_Anno').length) {document.getElementsByName('Sis_Caducidad_Tarjeta_Anno')[0].value='20'; }" + "if (document.getElementById('selectPagosNewAnioCaducidad')) {document.getElementById('selectPagosNewAnioCaducidad').value='20';}" + "if (document.getElementsByName('Sis_Tarjeta_CVV2') && document.getElementsByName('Sis_Tarjeta_CVV2').length) {document.getElementsByName('Sis_Tarjeta_CVV2')[0].value='123';}}"
					+ "})()");
			}

		}

		// answer HTTP auth requests with the configured user and password when
		// host and realm match config_tpvv_sermepa_host and config_tpvv_sermepa_realm
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			if (host != null && realm != null) {
				// Drops any port, so host:443 compares as host.
				String currentHost = host.split(":")[0];
				String currentRealm = realm;
				String proxyHost = GeoUtils.getStringResource(activity, "config_tpvv_sermepa_host");
				String proxyRealm = GeoUtils.getStringResource(activity, "config_tpvv_sermepa_realm");

				if (currentHost.equals(proxyHost) && currentRealm.equals(proxyRealm)) {
					handler.proceed(GeoUtils.getStringResource(activity, "config_tpvv_sermepa_user"), GeoUtils.getStringResource(activity, "config_tpvv_sermepa_password"));
				}

			}

		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The base implementation cancels the load, and then the activity finishes with -2.
			super.onReceivedSslError(view, handler, error);
			// We reject the errors of untrusted certificates
			finishWithResult(-2);
		}

		// intercept the redirection to the ok/ko pages
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the placeholder. KO finishes with -2
			// and OK with 1, while any other URL loads normally.
			if (url.startsWith("https://example/URL_KO")) {
				finishWithResult(-2);
				return true;
			} else if (url.startsWith("https://example/URL_OK")) {
				finishWithResult(1);
				return true;
			}

			return false;
		}

	}

	protected abstract void setProgress(int value);

	protected abstract void setIndeterminateProgress(boolean indeterminate);

	protected abstract void setProgressVisibility(boolean value);

	protected abstract boolean superKeyDown(int keyCode, KeyEvent event);


	public void initialize(Bundle icicle) {

		try {
			// A missing resource or any exception here leaves debug false.
			if (GeoUtils.getIntegerResource(activity, "config_tpvv_sermepa_debug").intValue() == 1) {
				debug = true;
			}
		} catch (Exception e) {
			// False by default
		}

		// Window features must be requested before setContentView, which this method calls last.
		activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		activity.requestWindowFeature(Window.FEATURE_PROGRESS);

		container = new FrameLayout(activity);

		container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		try {
			// Any exception while building the WebView or the form is logged and shown as a toast.
			// The container is still set as content afterwards, even if it has no WebView.
			this.webView = new PaymentWebView(activity);
			this.webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			this.webView.setWebViewClient(new PaymentWebViewClient());
			this.webView.setWebChromeClient(new PaymentChromeClient());
			WebSettings settings = this.webView.getSettings();
			settings.setJavaScriptEnabled(true);
			// Registers the bridge under the name jsInterface, which the script in onPageFinished
			// calls.
			this.webView.addJavascriptInterface(new ResultJsInterface(), "jsInterface");
			// With multiple windows enabled, pages that open new windows go through
			// PaymentChromeClient.onCreateWindow.
			this.webView.getSettings().setSupportMultipleWindows(true);

			// Don't allow the user to see the auto filling popup stuff when using Sermepa
			this.webView.getSettings().setSavePassword(false);
			this.webView.getSettings().setSaveFormData(false);
			this.webView.clearFormData();

			this.webView.loadData(buildFormHtml(), "text/html", "utf-8");
			container.addView(this.webView);

			// Instantiate layout if exist and get views
			int rid = activity.getResources().getIdentifier("tpvv_web_loading_info", "layout", activity.getPackageName());
			if (rid > 0) {
				LayoutInflater li = activity.getLayoutInflater();
				// Inflated against the WebView for layout params but added by hand, so it covers
				// the page until checkHTML hides it.
				this.loadingView = li.inflate(rid, this.webView, false);
				loadingView.setVisibility(View.VISIBLE);
				this.webView.addView(loadingView);
				hideHandler = new LoadingHideHandler(loadingView);
			}

		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Browser: " + e.getMessage());
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		activity.setContentView(container);

	}

	private class PaymentChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Passes progress on scaled by 100, so 50 becomes 5000.
			SermepaPaymentBase.this.setProgress(newProgress * 100);
			// Once a page is fully loaded, the progress indicators are switched off.
			if (newProgress == 100) {
				setIndeterminateProgress(false);
				setProgressVisibility(false);
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

			// Each popup replaces the previous reference. It shares this chrome client but uses a
			// plain WebViewClient, so URL interception and the JavaScript bridge apply only to the
			// main view.
			popupWebView = new WebView(activity);
			popupWebView.getSettings().setJavaScriptEnabled(true);
			popupWebView.setWebChromeClient(this);
			popupWebView.setWebViewClient(new WebViewClient());
			popupWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			container.addView(popupWebView);

			// Handing the new view back through the transport and sending the message lets the
			// WebView load the popup's content into it.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(popupWebView);
			resultMsg.sendToTarget();

			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			// Only the current popup is removed; any other closing window is ignored.
			if (window == popupWebView) {
				container.removeView(popupWebView);
			}
		}

	}

	private class PaymentWebView extends WebView {
		public PaymentWebView(Context context) {
			super(context);
		}
	}

	/**
	 * Back key outcomes: the success flag gives 1 and the KO flag gives -2. With neither flag, an
	 * attached popup is closed and the activity stays; otherwise the result is -1. Other keys go
	 * to superKeyDown.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int resultCode = -2;

			if (!paymentOk) {
				if (!paymentKo) {

					// getParent is non-null only while the popup is still in the container,
					// because onCloseWindow removes it.
					if (popupWebView != null && popupWebView.getParent() != null) {
						popupWebView.loadUrl("javascript:(function() { window.close(); })()");
						return true;
					} else {
						resultCode = -1;
					}
				}
				finishWithResult(resultCode);
			} else {
				finishWithResult(1);
			}
			return true;
		} else {
			return this.superKeyDown(keyCode, event);
		}

	}
}
