/*
 * Shows the welcome page in the web view inherited from HelpWebView. It reports the activity's
 * start and stop to Google Analytics, attaches a JavaScript bridge each time the activity starts,
 * and turns ads off for this screen.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralvalix.apps.messageclient.postman.PostmanApplication;

/**
 * This activity shows Postman's welcome page
 *
 */
public class WelcomeScreen extends HelpWebView {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((PostmanApplication) getApplication()).getTracker(
                PostmanApplication.TrackerName.APP_TRACKER);
    }

    @Override
    protected void onStart() {
        this.setTitle("Postman's Welcome Screen");
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // The bridge is exposed to page scripts as "JavaScriptInterface". It is added before
        // super.onStart, so it is already attached when the base class's onStart runs.
        myWebView
                .addJavascriptInterface(new JavaScriptInterface(true, myWebView),
                        "JavaScriptInterface");
        super.onStart();
    }

    @Override
    protected boolean shouldViewShowAds() {
        // Overrides the base class's ad hook so this screen reports that no ads should be shown.
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
