/*
 * Titles the upgrade notice and adds the JavaScript bridge before the parent's onStart loads the
 * page.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.annotation.SuppressLint;
import android.os.Bundle;

public class UpgradeNotice extends UpgradeNoticeWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onStart() {
        setTitle("Postman Premium Upgrade");
        // Added before super.onStart loads the page, under the global name JavaScriptInterface
        // that page scripts use to reach it.
        myWebView.addJavascriptInterface(new JavaScriptInterface(myWebView, this), "JavaScriptInterface");
        super.onStart();
    }
}
