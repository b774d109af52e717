/*
 * Static helpers that start an activity from another, either finishing the old one so it leaves
 * the back stack, or keeping it beneath.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;
import android.content.Intent;

public class ActivityHelper {

    public static void startActivity(Intent newIntent, Activity oldActivity){
        oldActivity.startActivity(newIntent);
        // Finishing right after launching means Back from the new screen will not return to
        // oldActivity.
        oldActivity.finish();
    }

    public static void startActivityOnTop(Intent newIntent, Activity oldActivity){
        // Leaves oldActivity running, so Back returns to it.
        oldActivity.startActivity(newIntent);
    }
}
