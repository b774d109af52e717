package com.ralvalix.apps.messageclient.postman.views;

import android.app.Activity;
import android.content.Context;

/**
 * A view/activity within the app that can be updated.
 * 
 *
 */
public interface PostmanView {

	/**
	 * Implemented by screens that can be refreshed through updateView.
	 */
	Context getContext();
	Activity getActivity();
	public void updateView();
	
}
