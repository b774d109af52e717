/*
 * Gathers safe incoming messages into one inbox-style notification. A lazily created singleton
 * keeps a single builder and a single InboxStyle across calls, so each call to show adds a line
 * and reposts; the badge number comes from SaveIncomingSafeMessageToInbox. A tap or a dismissal
 * sends a broadcast to NotificationDismissedReceiver, which swaps in a fresh InboxStyle and resets
 * the stored count, so the next message starts a new list.
 */
package com.ralvalix.apps.messageclient.postman.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.DefaultSMSApp;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;
import com.ralvalix.apps.messageclient.postman.SafeNotificationTone;
import com.ralvalix.apps.messageclient.postman.actions.SaveIncomingSafeMessageToInbox;

public class SafeIncomingMessageNotification {
    /**
     * Shared by the whole process, it keeps the Context that was passed when it was first created.
     */
    private static SafeIncomingMessageNotification safeIncomingMessageNotification = null;
    private final android.app.Notification.Builder builder;
    private final Context context;
    private android.app.Notification.InboxStyle inboxStyle;

    private SafeIncomingMessageNotification(Context context) {
        this.context = context;
        // The builder is configured only once, so the auto-cancel, icon and show-when settings
        // made here apply to every later show.
        this.builder = new android.app.Notification.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_safe_msg);
        builder.setShowWhen(true);

        inboxStyle = new android.app.Notification.InboxStyle(builder);
    }

    /**
     * The first unlocked check skips the lock once the instance exists, and the second check stops
     * two threads from both constructing it; later calls ignore their context argument.
     */
    public static SafeIncomingMessageNotification getInstance(Context context) {
        if (safeIncomingMessageNotification == null) {
            synchronized (SafeIncomingMessageNotification.class) {
                if (safeIncomingMessageNotification == null) {
                    safeIncomingMessageNotification = new SafeIncomingMessageNotification(context);
                }
            }
        }

        return safeIncomingMessageNotification;
    }

    private NotificationManager getNotificationManager() {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return mNotificationManager;
    }

    public void show(Notification postmanNotification) {
        android.app.Notification notification;

        // config starts here
        builder.setContentTitle(postmanNotification.getContentTitle());
        // The badge number is read from SaveIncomingSafeMessageToInbox on every show rather than
        // counted here, so it follows whatever that class stores.
        builder.setNumber(SaveIncomingSafeMessageToInbox.getNumberOfNewIncomingSafeMessages(context));
        builder.setContentIntent(createOnClickIntent());
        builder.setDeleteIntent(createOnDismissedIntent());
        Uri uri = SafeNotificationTone.getToneURIPref(context);
        builder.setSound(uri);
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        // The vibration preference defaults to true when unset. The pattern {0, 500, 0} means no
        // delay, 500 ms of vibration, then no pause; the disabled pattern has only zero durations.
        boolean vibrationEnabled = sharedPreferences.getBoolean("safe_sms_notification_vibration_pref_key", true);
        if (vibrationEnabled) {
            builder.setVibrate(new long[]{0, 500, 0});
        } else {
            // disable vibration
            builder.setVibrate(new long[]{0, 0, 0});
        }

        builder.setWhen(System.currentTimeMillis());

       /*Code for creating the notification style*/
        inboxStyle.addLine(
                //adding text to be displayed to the expanded view
                postmanNotification.getText()+ " : " + postmanNotification.getContentText()
        );

        // Lines are removed only through resetInboxStyle, so each show adds its "text : content
        // text" line to the earlier ones until the user taps or dismisses the notification.
        notification = inboxStyle.build();

        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

        // Passing the same id on each call updates one notification in place instead of posting
        // another.
        getNotificationManager().notify(postmanNotification.getId(), notification);
    }

    /**
     * The delete and click PendingIntents target the same receiver and differ only in their
     * extras, which do not count toward equality, so the separate request codes 111 and 222 keep
     * them apart; FLAG_CANCEL_CURRENT rebuilds each of them on every show.
     */
    private PendingIntent createOnDismissedIntent() {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("action", "delete");

        PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                111,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pIntent;
    }

    private PendingIntent createOnClickIntent() {
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("action", "click");


        PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                222,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pIntent;
    }

    /**
     * The new style drops the lines gathered so far and is bound to the same builder, so the next
     * show starts again from a single line.
     */
    private void resetInboxStyle() {
        inboxStyle = new android.app.Notification.InboxStyle(builder);
    }


    /**
     * Both actions run the same reset of lines and count, and "click" then opens the default SMS
     * app; a missing or unknown action is ignored.
     */
    public static class NotificationDismissedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String data = null;

            if (extras != null) {
                data = extras.getString("action");

                if ("delete".equals(data)) {
                    //make the notification inbox style to an empty state
                    SafeIncomingMessageNotification.getInstance(context).resetInboxStyle();
                    //reset the number of new messages
                    SaveIncomingSafeMessageToInbox.resetNumberOfNewIncomingSafeMessages(context);
                } else if ("click".equals(data)) {

                    //Reset the notification
                    SafeIncomingMessageNotification.getInstance(context).resetInboxStyle();
                    //reset number of messages received
                    SaveIncomingSafeMessageToInbox.resetNumberOfNewIncomingSafeMessages(context);

                    //Open Postman
                    DefaultSMSApp.open(context);
                }
            }
        }
    }
}
