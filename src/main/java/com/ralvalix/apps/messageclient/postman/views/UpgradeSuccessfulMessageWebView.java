/*
 * Web-view screen that uses a plain MyWebViewClient and loads the bundled upgrade-successful page
 * each time onStart runs.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class UpgradeSuccessfulMessageWebView extends MyWebView {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        myWebViewClient = new MyWebViewClient();
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onStart() {
        super.onStart();
        // Loaded after super.onStart, so a subclass that adds its bridge before calling super has
        // it in place when the page loads.
        myWebView.loadUrl("file:///android_asset/postman_upgrade_successful.html");
    }

    public class JavaScriptInterface {

        private final WebView myWebView;
        private final Activity activity;

        JavaScriptInterface(WebView webview, Activity activity) {
            this.myWebView = webview;
            this.activity = activity;
        }

    }
}
