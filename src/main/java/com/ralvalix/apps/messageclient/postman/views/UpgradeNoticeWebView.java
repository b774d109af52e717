/*
 * Web-view screen that loads a bundled upgrade-notice page, sends clicks on the premium-key link
 * to the app store and keeps all other links inside the view. The back key is swallowed, so
 * leaving goes through the page or the store: returning from elsewhere (onRestart) and the
 * bridge's later action both open the spam folder. Subclasses add the bridge before onStart loads
 * the page.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralvalix.apps.messageclient.postman.ActivityHelper;
import com.ralvalix.apps.messageclient.postman.PostmanApplication;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

public class UpgradeNoticeWebView extends MyWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The client is assigned before super.onCreate is called.
        myWebViewClient = new MyWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links to the premium key open the store; everything else stays in the web view
                if (url.contains("com.ralvalix.apps.messageclient.postmanpremiumkey")) {
                    PostmanApplication.sendScreenViewToAnalytics(
                            getActivity(),
                            "UpgradeNotice-UpgradeOptionClicked "
                    );
                    // Tries the market: scheme first; if starting it throws, for example when no
                    // app handles that scheme, the same listing is opened over http.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=com.ralvalix.apps.messageclient.postmanpremiumkey")
                        ));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "http://market.android.com/details?id=com.ralvalix.apps.messageclient.postmanpremiumkey")
                        ));
                    }
                } else {
                    view.loadUrl(url);
                }
                // Always returns true, so the web view never follows a link by itself; other URLs
                // are loaded explicitly above.
                return true;
            }
        };
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // Consumes back without acting, so the back key does nothing here; other keys return
        // false.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    private Activity getActivity() {
        return this;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onStart() {
        super.onStart();
        myWebView.loadUrl("file:///android_asset/postman_upgrade_notice.html");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this activity, for example after the store listing, forwards to the spam
        // folder.
        ActivityHelper.startActivity(new Intent(this, SpamFolderView.class), this);
    }

    public class JavaScriptInterface {

        private final WebView myWebView;
        private final Activity activity;

        JavaScriptInterface(WebView webview, Activity activity) {
            this.myWebView = webview;
            this.activity = activity;
        }

        /**
         * Logs the later choice to analytics and opens the spam folder.
         */
        public void upgradeLaterClick() {
            PostmanApplication.sendScreenViewToAnalytics(
                    activity,
                    "UpgradeNotice-Later Clicked"
            );
            ActivityHelper.startActivity(new Intent(activity, SpamFolderView.class), activity);
        }
    }
}
