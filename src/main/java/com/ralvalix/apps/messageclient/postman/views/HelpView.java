/*
 * Titles the help screen and registers a script bridge on the inherited web view.
 */
package com.ralvalix.apps.messageclient.postman.views;

import android.os.Bundle;

/**
 * Help View
 * 
 */
public class HelpView extends HelpWebView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		setTitle("Postman > Help");

		// Registered before super.onStart runs.
		myWebView.addJavascriptInterface(new JavaScriptInterface(false, myWebView), "JavaScriptInterface");
		super.onStart();
	}
}
