package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;

/**
 * Activity subclass that adds no behavior of its own.
 */
public class ComposeSmsActivity extends Activity{}
