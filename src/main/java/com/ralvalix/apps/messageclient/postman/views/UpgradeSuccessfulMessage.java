/*
 * Thank-you screen shown after an upgrade: sets its title, adds the bridge before the parent loads
 * the page in onStart, and opts out of ads through the base-class hook.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.annotation.SuppressLint;
import android.os.Bundle;

public class UpgradeSuccessfulMessage extends UpgradeSuccessfulMessageWebView {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onStart() {
        setTitle("Thank you");
        myWebView.addJavascriptInterface(new JavaScriptInterface(myWebView, this), "JavaScriptInterface");
        super.onStart();
    }

    @Override
    protected boolean shouldViewShowAds() {
        return false;
    }
}
