/*
 * Shows the About page from a bundled HTML asset, labelled with the app version and with whether
 * the premium key is installed. onCreate installs a link-routing client before the base class
 * builds the web view. onStart registers a bridge that the page's script calls to receive the
 * version text, then loads the page.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralvalix.apps.messageclient.postman.ActivityHelper;
import com.ralvalix.apps.messageclient.postman.PostmanPremium;

/**
 * About View
 * 
 */
public class AboutView extends MyWebView {

	/**
	 * Returns the activity itself, so the anonymous client below can reach it where "this" would
	 * mean the client.
	 */
	private Activity getActivity() {
		return this;
	}

	public class JavaScriptInterface {
		String postmanVersion;
		private final WebView myWebView;
		
		JavaScriptInterface(String postmanVersion, WebView myWebView) {
			this.postmanVersion = postmanVersion;
			this.myWebView = myWebView;
		}

		/**
		 * Show postman version
		 */
		@JavascriptInterface
		public void setPostmanVersion() {
			// Called from the page's script, and answers by running the page's own
			// setPostmanVersion function with the stored label as its string argument.
			myWebView.loadUrl("javascript:setPostmanVersion('"
					+ this.postmanVersion + "');");
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Assigned before super.onCreate, because the base class hands this field to the web view
		// while it builds it there.
		myWebViewClient = new MyWebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The checks run in order and the first match wins; every branch returns true, so
				// the web view loads only what this code loads itself.
				if (url.contains("postman_about")) {
					view.loadUrl(url);
				} else if (url.contains("play.google")
						|| url.contains("market.android")) {
					// If launching a market app throws, for example because nothing handles market
					// links, the same listing opens in a browser instead.
					try {
						openMarketPlaceApp();
					} catch (Exception e) {
						openMarketPlaceInBrowser();
					}
				} else if (url.contains("terms-and-conditions")) {
					ActivityHelper.startActivity(new Intent(getActivity(),
							TermsAndConditions.class), AboutView.this
							.getActivity());
				} else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				return true;
			}

		};

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setTitle("Postman > About");

		String postmanVersion = "Postman v";
		if (PostmanPremium.isInstalled(this)) {
			postmanVersion = "Postman (Premium) v";
		}

		try {
			// The label ends in the installed version name; if the lookup fails, it stays as
			// "Postman v" or "Postman (Premium) v" with nothing after it.
			postmanVersion += this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// should not reach here!!
			e.printStackTrace();
		}

		
		/*
		 * Implementation exposing a method from native app and calling from web
		 * app
		 */
		myWebView.addJavascriptInterface(new JavaScriptInterface(postmanVersion,
				myWebView), "JavaScriptInterface");

		// Load the url
		myWebView
				.loadUrl("file:///android_asset/postman_about.html");
	}

}
