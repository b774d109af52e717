/*
 * Shows or removes an ongoing notification saying this app is the default SMS app; tapping it
 * opens the screen for switching back. show posts only when the reminder preference is true, which
 * is also its value when unset. show and close both use the fixed id 811, so show replaces any
 * copy already shown and close removes it.
 */
package com.ralvalix.apps.messageclient.postman.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;
import com.ralvalix.apps.messageclient.postman.views.RevertToDefaultSMSAppActivity;

public class PostmanDefaultAppNotification {

    private static final int POSTMAN_DEFAULT_APP_NOTIFICATION_ID = 811;

    public static void close(Context context) {
        getNotificationManager(context).cancel(POSTMAN_DEFAULT_APP_NOTIFICATION_ID);
    }

    public static void show(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);

        boolean showNotification = pref.getBoolean("reminder_notification_default_sms_app_pref_key", true);

        if (showNotification) {
            android.app.Notification.Builder notificationBuilder = new android.app.Notification.Builder(context);
            // Turning auto-cancel off, together with FLAG_ONGOING_EVENT below, keeps the
            // notification after a tap and stops it from being swiped away, so close is the way to
            // remove it from code.
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setSmallIcon(R.drawable.ic_notice);
            notificationBuilder.setContentTitle("Default SMS App");
            notificationBuilder.setContentText("Currently is Postman. Tap to change");
            notificationBuilder.setContentIntent(createOnClickIntent(context));

            android.app.Notification notification = notificationBuilder.build();
            notification.flags |= android.app.Notification.FLAG_ONGOING_EVENT;

            getNotificationManager(context).notify(POSTMAN_DEFAULT_APP_NOTIFICATION_ID, notification);
        }

    }

    private static NotificationManager getNotificationManager(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return mNotificationManager;
    }

    private static PendingIntent createOnClickIntent(Context context) {
        // Prepare intent which is triggered if the notification is selected
        Intent intent = new Intent(context, RevertToDefaultSMSAppActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside an activity, and
        // CLEAR_TASK clears any existing task for that activity before it starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent that matches this intent and request
        // code 340, then creates a new one.
        return PendingIntent.getActivity(context, 340, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
