/*
 * Writes and reads the one boolean flag that decides whether the welcome screen is shown.
 */
package com.ralvalix.apps.messageclient.postman;

import android.content.Context;
import android.content.SharedPreferences;

public class WelcomeScreenHelper {
    public static void setAppPrefFlag(Context context, boolean isFirstRun) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit is synchronous, so a show call made right after this returns the new value.
        editor.putBoolean(PostmanSharedPreference.SHOW_WELCOME_SCREEN, isFirstRun);
        editor.commit();
    }

    /**
     * The argument is used only when the flag has never been written. After setAppPrefFlag has
     * run, the stored value wins whatever is passed here.
     */
    public static boolean show(Context context, boolean showIfFirstRun) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PostmanSharedPreference.SHOW_WELCOME_SCREEN, showIfFirstRun);
    }
}
