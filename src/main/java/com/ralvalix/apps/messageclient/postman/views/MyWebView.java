/*
 * Base activity for screens that show a page in a WebView. onCreate loads a shared layout and
 * prepares the web view with JavaScript on and caching off, showing a spinner until the page
 * finishes and then revealing the page. Subclasses supply the client through myWebViewClient
 * before calling super.onCreate, and can turn off the banner ads through shouldViewShowAds. Back
 * opens the spam folder, and onDestroy detaches and destroys the web view and the ads.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.ActivityHelper;
import com.ralvalix.apps.messageclient.postman.BannerAdProvider;
import com.ralvalix.apps.messageclient.postman.PostmanApplication;
import com.ralvalix.apps.messageclient.postman.PostmanPremium;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

public abstract class MyWebView extends Activity {

	/**
	 * Set only when ads are shown and null otherwise, which onPause and onDestroy check.
	 */
	private BannerAdProvider bannerAdProvider;
	protected WebView myWebView = null;
	protected TextView loadingText = null;
	protected ProgressBar spinner = null;
	/**
	 * Read only once, inside onCreate; this class does not pass later assignments on to the web
	 * view.
	 */
	protected MyWebViewClient myWebViewClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_web_view);
		
		// Get tracker.
		((PostmanApplication) getApplication()).getTracker(
	        PostmanApplication.TrackerName.APP_TRACKER);
		
		myWebView = initializeWebView(this);
		
		if (shouldViewShowAds()) {
			showAds();
		} else {
			// The ads bar is hidden only if the layout contains it.
			View adsBarView = this.findViewById(R.id.adsbar);
			if (adsBarView != null) {
				adsBarView.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * Show ads
	 */
	private void showAds() {
		this.bannerAdProvider = new BannerAdProvider(this, R.id.ad_webview);
		bannerAdProvider.showAds();
	}


	@SuppressLint("SetJavaScriptEnabled")
	private WebView initializeWebView(Activity activity) {
		myWebView = (WebView) this.findViewById(R.id.my_webview_control);
		myWebView.getSettings().setJavaScriptEnabled(true);

		spinner = (ProgressBar) this.findViewById(R.id.loadingSpinner);
		loadingText = (TextView) this.findViewById(R.id.loadingSpinnerText);

		// The spinner and text stay up and the page stays hidden until
		// MyWebViewClient.onPageFinished swaps them.
		spinner.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.VISIBLE);
		
		myWebView.setVisibility(View.GONE);

		myWebView.setWebViewClient(myWebViewClient);
		myWebView.setBackgroundColor(Color.parseColor("#000000"));

		// disable caching.
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		myWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);

		return myWebView;
	}


	protected class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is followed inside this web view rather than handed to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after every page load, not just the first.
			spinner.setVisibility(View.GONE);
			loadingText.setVisibility(View.GONE);
			myWebView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		if (myWebView != null) {
			// Detaches the web view from its parent before destroying it.
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayout01);
			layout.removeView(myWebView);
			myWebView.removeAllViews();
			myWebView.destroy();
			myWebView = null;
		}
		
		// destroy ads
		if (this.bannerAdProvider != null) {
			// The ads are destroyed after the web view, before the activity's own teardown.
			bannerAdProvider.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		boolean handled = false;
		// Back opens the spam folder instead of the default back handling; any other key returns
		// false and is left unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent startIntent = new Intent(this, SpamFolderView.class);
			ActivityHelper.startActivity(startIntent, this);
			handled = true;
		}

		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onPause() {

		if (bannerAdProvider != null) {
			// Ad loading stops while the screen is paused.
			bannerAdProvider.stopLoading();
		}
		super.onPause();
	}
	
	/**
	 * Launch the market place app.
	 */
	protected void openMarketPlaceApp() {
		// The premium key's listing opens when the key is installed, and otherwise the app's own
		// listing. startActivity throws if nothing handles market links, which callers can catch.
		String url = "market://details?id=com.ralvalix.apps.messageclient";
		if (PostmanPremium.isInstalled(this)) {
			url = "market://details?id=com.ralvalix.apps.messageclient.postmanpremiumkey";
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Launch market place website.
	 */
	protected void openMarketPlaceInBrowser() {
		// Opens the same listings as openMarketPlaceApp, as web pages.
		String url = "http://market.android.com/details?id=com.ralvalix.apps.messageclient";
		if (PostmanPremium.isInstalled(this)) {
			url = "http://market.android.com/details?id=com.ralvalix.apps.messageclient.postmanpremiumkey";
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	/**
	 * Subclasses return false to hide the ads bar.
	 */
	protected boolean shouldViewShowAds() {
		return true;
	}

	@Override
	protected void onStop() {
		// Ends the analytics tracking started in onStart.
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
