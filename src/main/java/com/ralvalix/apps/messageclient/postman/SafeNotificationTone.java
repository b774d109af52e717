/*
 * Stores the chosen notification tone as a URI string in the shared preference file and reads it
 * back either as a Uri or as a display name. When nothing is stored, reading falls back to the
 * system default notification tone. The SILENT_URI marker, a tone that cannot be opened or named,
 * and any thrown error all count as silent: getToneURIPref then returns null and getPrefToneName
 * returns "Silent". A tone counts as playable only if MediaPlayer.create on it returns a player
 * that can be released without an exception.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SafeNotificationTone {
    /**
     * A marker string, not a real URI. When it is stored, getToneURIPref returns null without
     * parsing anything.
     */
    public final static String SILENT_URI = "SAFE_NOTIFICATION_SILENT";
    public final static String SILENT_RINGTONE_NAME = "Silent";
    private final static String SAFE_NOTIFICATION_TONE_URI_PREF_VALUE = "safe_notification_tone_uri_pref_value";

    /**
     * commit writes synchronously, so a read made right after this call sees the new tone.
     */
    public static void setToneURIPref(Activity activity, String tone_uri) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SAFE_NOTIFICATION_TONE_URI_PREF_VALUE, tone_uri);
        editor.commit();
    }

    private static String getDefaultRingtone() {
        String default_uri = SILENT_URI;
        try {
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // If getDefaultUri returns null, toString throws, the catch runs and the silent marker
            // stays as the result.
            default_uri = ringtone.toString();
        } catch (Throwable e) {
            // setting silent ringtone if there is an error
        }
        return default_uri;
    }

    public static String getPrefToneName(Context context) {
        String tone_name = SafeNotificationTone.SILENT_RINGTONE_NAME;
        try {
            // The name comes from the Uri that getToneURIPref resolves, so a silent, unplayable or
            // failing preference yields "Silent".
            tone_name = getRingtoneName(getToneURIPref(context), context);
        } catch (Throwable e) {
            // fall back to the silent tone name
        }
        return tone_name;
    }

    public static Uri getToneURIPref(Context context) {
        Uri selected_uri = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
            // The default is computed on every call, so an unset preference follows whatever the
            // current system notification tone is.
            String tone_uri_pref = sharedPreferences.getString(SAFE_NOTIFICATION_TONE_URI_PREF_VALUE, getDefaultRingtone());
            if (!SafeNotificationTone.SILENT_URI.equals(tone_uri_pref)) {
                selected_uri = Uri.parse(tone_uri_pref);
                // The == test matches only when getRingtoneName returned the SILENT_RINGTONE_NAME
                // constant object itself, which happens when the ringtone is null, fails the
                // playback probe or throws. The Uri is then dropped, so callers get null rather
                // than a tone that cannot play.
                if (getRingtoneName(selected_uri, context) == SafeNotificationTone.SILENT_RINGTONE_NAME) {
                    selected_uri = null;
                }
            }
        } catch (Throwable e) {
            // fall back to no tone
        }
        return selected_uri;
    }

    private static String getRingtoneName(Uri ringTone, Context context) {
        String tone_name = SafeNotificationTone.SILENT_RINGTONE_NAME;
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context, ringTone);
            if (ringtone != null) {
                if (checkIfValidRingtone(ringTone, context)) {
                    tone_name = ringtone.getTitle(context);
                }
            }
        } catch (Throwable e) {
            // fall back to the silent tone name
        }
        return tone_name;
    }

    private static boolean checkIfValidRingtone(Uri ringTone, Context context) {
        MediaPlayer mediaPlayer = null;
        boolean ringTone_valid = false;
        try {
            // Creates a player and releases it at once, only to find out whether the Uri can be
            // played. If create returns null, the release call throws and the tone is judged
            // invalid.
            mediaPlayer = MediaPlayer.create(context, ringTone);
            mediaPlayer.release();
            ringTone_valid = true;
        } catch (Exception ignored) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception ignored1) {
                }
            }
        }
        return ringTone_valid;
    }
}
