/*
 * Parses the stored message duration string to an int and falls back to "45" when the key is
 * unset. Integer.valueOf throws NumberFormatException if the stored text is not numeric.
 */
package com.ralvalix.apps.messageclient.postman;

import android.content.SharedPreferences;

public class StorageSettings {
    public static final int MESSAGE_LIMIT = 300;

    public static int getMessageDurationUserPref(SharedPreferences sharedPreferences) {
        String durationPref = sharedPreferences.getString(PostmanSharedPreference.MESSAGE_DURATION_PREF, "45");
        int duration = Integer.valueOf(durationPref);
        return duration;
    }

}
