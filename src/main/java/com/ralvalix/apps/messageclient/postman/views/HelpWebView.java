/*
 * Opens a MyWebView screen on the help page from the app's assets. It also defines the object that
 * pages get as their JavaScript bridge, which tells a page whether it is being shown as the
 * welcome screen.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the bundled help page. The welcome screen shows the same page, told through the
 * JavaScript interface that it is the welcome page.
 */
public class HelpWebView extends MyWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the client is already in place when MyWebView's onCreate
        // runs.
        myWebViewClient = new MyWebViewClient();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loaded in onStart after the superclass's onStart, so the page loads again each time the
        // screen comes back to the front.
        myWebView.loadUrl("file:///android_asset/postman_help.html");
    }

    /**
     * Exposed to the page as "JavaScriptInterface" by HelpView and WelcomeScreen.
     */
    public class JavaScriptInterface {

        private final boolean isWelcomeScreen;
        private final WebView myWebView;

        JavaScriptInterface(boolean isWelcomeScreen, WebView myWebView) {
            this.isWelcomeScreen = isWelcomeScreen;
            this.myWebView = myWebView;
        }

        public boolean isWelcomeScreen() {
            return isWelcomeScreen;
        }
    }
}
