/*
 * Keeps a persistent notification under id 911 in step with the spam messages found in the inbox.
 * showStickyNotification first refreshes the home screen widget and then asks InboxCleaner for the
 * spam messages. If there are any and notifications are not set to NEVER, it posts an inbox-style
 * notification that lists each message with a count summary and opens the clean inbox screen on
 * tap; in every other case it cancels id 911. Posting reuses id 911, so it can be called again
 * after each inbox change and the new notification replaces the old one.
 */
package com.ralvalix.apps.messageclient.postman.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.CleanInboxWidget;
import com.ralvalix.apps.messageclient.postman.DefaultSMSApp;
import com.ralvalix.apps.messageclient.postman.DefaultSMSApplication;
import com.ralvalix.apps.messageclient.postman.InboxCleaner;
import com.ralvalix.apps.messageclient.postman.NotificationTone;
import com.ralvalix.apps.messageclient.postman.PostmanPremium;
import com.ralvalix.apps.messageclient.postman.views.CleanInboxActivity;
import com.ralvalix.apps.messageclient.postman.views.RevertToDefaultSMSAppActivity;

public class PostmanStickyNotification {

    public static void showStickyNotification(Context context) {
        // A widget refresh error is caught and printed, so it cannot stop the notification update
        // below.
        try {
            CleanInboxWidget.updateWidget(context);
        } catch (Exception e) {
            e.printStackTrace();
        }


        DefaultSMSApplication.InboxMessages spamInboxMessages = InboxCleaner.getSpamMessagesInInbox(context);
        final int numberOfSpamMessages = spamInboxMessages.size();

        // With zero spam messages the outer else branch runs, which cancels the notification
        // rather than showing an empty one.
        boolean shouldShowNotification = numberOfSpamMessages != 0;

        if (shouldShowNotification && NotificationHelper.userHasTurnedOnNotifications(context)) {
            android.app.Notification.Builder notificationBuilder = new android.app.Notification.Builder(context);
            notificationBuilder.setAutoCancel(false);

            // A positive count picks the red icon and a tap intent that opens the clean inbox
            // screen.
            if (numberOfSpamMessages > 0) {
                notificationBuilder.setSmallIcon(R.drawable.ic_p_red);
                notificationBuilder.setContentIntent(createCleanInboxPendingIntent(context));
            }
            else {
                notificationBuilder.setSmallIcon(R.drawable.ic_p_green);
                notificationBuilder.setContentText("No threats detected");
                notificationBuilder.setContentIntent(createOnClickIntent(context));
            }
            notificationBuilder.setContentTitle("Spam in your Inbox");
            // PRIORITY_MAX puts the notification near the top of the shade on versions that sort
            // by priority.
            notificationBuilder.setPriority(android.app.Notification.PRIORITY_MAX);

            android.app.Notification.InboxStyle inboxStyle = null;
            android.app.Notification notification = null;

            if (numberOfSpamMessages > 0) {
                // Inbox style big view for the expanded notification
                inboxStyle = new android.app.Notification.InboxStyle(notificationBuilder);
                // Moves events into the big view
                for (DefaultSMSApplication.InboxMessage m: spamInboxMessages) {
                    // Each spam message becomes one line in the form "sender : body".
                    String line = m.getSender() + " : " + m.getBody();
                    inboxStyle.addLine(line);
                }

                String threats  = "threats";
                // Example: 1 message gives "1 threat detected. Tap to clean", and 3 give "3
                // threats detected. Tap to clean".
                if (numberOfSpamMessages == 1) {
                    threats = "threat";
                }
                String summary = numberOfSpamMessages + " " + threats + " detected. Tap to clean";
                inboxStyle.setSummaryText(summary);
                notification = inboxStyle.build();
            }
            else {
                notification = notificationBuilder.build();
            }

            // FLAG_ONGOING_EVENT, together with setAutoCancel(false), keeps the notification in
            // place until it is cancelled here.
            notification.flags |= android.app.Notification.FLAG_ONGOING_EVENT;

            // A sound is set only when there is spam, premium is installed, the chosen tone is not
            // the silent marker and this app is not the default SMS app; a null stored URI leaves
            // the sound unset.
            if ( numberOfSpamMessages > 0 &&
                    PostmanPremium.isInstalled(context) &&
                    !NotificationTone.SILENT_URI.equals(NotificationTone.getToneURI(context)) &&
                    !new DefaultSMSApp(context).isPostman()){
                Uri uri = NotificationTone.getToneURIPref(context);
                if (uri != null) {
                    notification.sound = uri;
                    notification.audioStreamType = android.media.AudioManager.STREAM_NOTIFICATION;
                }
            }

            // Errors from posting are caught and printed, so this method does not throw out of
            // notify.
            try {
                getNotificationManager(context).notify(911, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cancelStickyNotification(context);
        }
    }

    private static void cancelStickyNotification(Context context) {
        // Cancelling id 911 does nothing when no notification with that id is showing.
        getNotificationManager(context).cancel(911);
    }

    private static NotificationManager getNotificationManager(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return mNotificationManager;
    }

    private static PendingIntent createToggleDefaultAppPendingIntent(Context context) {
        // Prepare intent which is triggered if the notification is selected
        Intent intent = new Intent(context, RevertToDefaultSMSAppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return PendingIntent.getActivity(context, 543, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Request code 540 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, and
     * NEW_TASK lets the activity start from the notification.
     */
    private static PendingIntent createCleanInboxPendingIntent(Context context) {
        // Prepare intent which is triggered if the notification is selected
        Intent intent = new Intent(context, CleanInboxActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return PendingIntent.getActivity(context, 540, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }



    /**
     * The broadcast goes to SafeIncomingMessageNotification's receiver with the action "click",
     * which clears that class's inbox lines and count and then opens the default SMS app. Request
     * code 788 keeps this PendingIntent apart from that class's own, which use 111 and 222.
     */
    private static PendingIntent createOnClickIntent(Context context) {
        // Prepare intent which is triggered if the notification is selected
        Intent intent = new Intent(context, SafeIncomingMessageNotification.NotificationDismissedReceiver.class);
        intent.putExtra("action", "click");


        PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                788,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pIntent;
    }

    /**
     * Reads the "action" extra of a broadcast; only "click" opens the default SMS app, and missing
     * extras or any other value do nothing.
     */
    public static class NotificationClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String data = null;

            if (extras != null) {
                data = extras.getString("action");

                if ("click".equals(data)) {
                    DefaultSMSApp.open(context);
                }
            }
        }
    }
}
