/*
 * Decides whether an incoming-message notification is posted, and how. displayNotification filters
 * spam by the smart notification preference and then calls displayNotificationImmediately. That
 * method hands safe messages to the shared SafeIncomingMessageNotification. For spam it builds a
 * legacy notification, but skips it when the preference is NEVER, when another app is the default
 * SMS app on KitKat or later, or when the spam folder screen is on top. The last two skips, and
 * cancelAllSpamNotifications, set the moved-to-spam counter in shared preferences back to zero.
 */
package com.ralvalix.apps.messageclient.postman.notifications;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.AndroidVersionDetector;
import com.ralvalix.apps.messageclient.postman.DefaultSMSApp;
import com.ralvalix.apps.messageclient.postman.NotificationTone;
import com.ralvalix.apps.messageclient.postman.PostmanPremium;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;
import com.ralvalix.apps.messageclient.postman.actions.MoveToFolder;
import com.ralvalix.apps.messageclient.postman.actions.MoveToFolderNotification;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

import java.io.Serializable;
import java.util.List;

public class NotificationHelper {

    /**
     * Example: with the preference set to anything but ALWAYS, a spam notification is dropped here
     * and a safe one is passed on; with ALWAYS, both are passed on.
     */
    public static void displayNotification(Context context, Notification notification) {
        //safe messages always notify, spam only if the user wants notifications always shown
        if (smartNotificationPrefIsAlwaysShow(context) || !notification.isSpamNotification()) {
            displayNotificationImmediately(context, notification);
        }
    }

    private static boolean smartNotificationPrefIsAlwaysShow(Context context) {
        return SmartNotifications.getUserPref(context).equals(SmartNotifications.ALWAYS);
    }

    /**
     * Safe notifications return early, so the NEVER preference checked below only ever suppresses
     * spam notifications.
     */
    public static void displayNotificationImmediately(Context context, Notification postmanNotification) {

        //Show special notification if message is safe
        if (!postmanNotification.isSpamNotification()) {
            showSafeIncomingMessageNotification(context, postmanNotification);
            return;
        }


        if (userHasTurnedOnNotifications(context)) {


            // On KitKat or later, if another app is the default SMS app, no spam notification is
            // posted and the moved-to-spam counter is cleared instead.
            if (AndroidVersionDetector.isGreaterThanOrEqual_KITKAT() && !new DefaultSMSApp(context).isPostman()) {
                resetNumberOfNewMessagesMovedToSpam(context);
                return;
            }

            // Only the spam folder screen counts here; if another screen of this app is on top,
            // the notification is still posted.
            if (!PostmanActivityIsOpen(context)) {
                NotificationManager mNotificationManager = getNotificationManager(context);

                int icon = R.drawable.ic_spam_msg;
                long when = System.currentTimeMillis();
                android.app.Notification notification = new android.app.Notification(icon, postmanNotification.getText(), when);

                //update the intent appropriately
                Intent intent = postmanNotification.getIntent();
                // The caller may put a target activity class under the "class" extra; when it is
                // present, it becomes the intent's explicit component.
                Serializable serializableForActivity = intent.getSerializableExtra("class");

                if (serializableForActivity != null) {
                    intent.setClass(context, (Class<?>)serializableForActivity);
                }

                // unique action so the pending intent is not reused
                intent.setAction(123 + "" + System.currentTimeMillis());

                // Request code and flags are the same for every spam notification, and extras do
                // not count toward PendingIntent equality, so the time-based action above is what
                // separates one PendingIntent from the next.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

                notification.setLatestEventInfo(context,
                        postmanNotification.getContentTitle(),
                        postmanNotification.getContentText(),
                        contentIntent);
                // FLAG_AUTO_CANCEL removes the notification once the user taps it.
                notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

                // set the notification sound based on the user settings only if user install PP
                if (PostmanPremium.isInstalled(context) &&
                        !NotificationTone.SILENT_URI.equals(NotificationTone.getToneURI(context))) {

                    // This is reached only when premium is installed and the chosen tone is not
                    // the silent marker; if the stored URI is null, the sound fields are left
                    // unset.
                    Uri uri = NotificationTone.getToneURIPref(context);
                    if (uri != null) {
                        notification.sound = uri;
                        notification.audioStreamType = android.media.AudioManager.STREAM_NOTIFICATION;
                    }
                }

                // Posting under the notification's own id replaces any earlier notification that
                // has the same id, so repeated spam notifications do not stack.
                mNotificationManager.notify(postmanNotification.getId(), notification);
            } else {
                //since postman is currently in the foreground
                // no need to show notification
                resetNumberOfNewMessagesMovedToSpam(context);
            }
        }

    }

    /**
     * The singleton is shared across the process, so successive safe messages pile up as lines in
     * one inbox-style notification.
     */
    private static void showSafeIncomingMessageNotification(Context context,
                                                            Notification postmanNotification) {
        SafeIncomingMessageNotification incomingMessageNotification =
                SafeIncomingMessageNotification.getInstance(context);

        incomingMessageNotification.show(postmanNotification);
    }

    /**
     * Any preference other than NEVER counts as notifications being on.
     */
    public static boolean userHasTurnedOnNotifications(Context context) {
        SmartNotifications userPref = SmartNotifications.getUserPref(context);

        boolean userIsBlockingNotifications = userPref.equals(SmartNotifications.NEVER);

        return !userIsBlockingNotifications;
    }

    @SuppressWarnings("deprecation")
    public static boolean PostmanActivityIsOpen(Context context) {
        // getRunningTasks(1) returns at most the top task; the result is true only when its top
        // activity is the spam folder screen, and false when the list is empty.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        boolean activityFound = false;
        if (tasks.isEmpty()) {
            return activityFound;
        }
        String activity = tasks.get(0).topActivity.getClassName();
        if (activity.equals(SpamFolderView.class.getName())) {
            activityFound = true;
        }
        return activityFound;
    }
    
    /**
     * Runs the same top-task check, but matches any activity in this app's package rather than one
     * particular screen.
     */
    public static boolean isPostmanOpen(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        boolean activityFound = false;
        if (tasks.isEmpty()) {
            return activityFound;
        }
        String appPackage = tasks.get(0).topActivity.getPackageName();
        if (appPackage.equals(context.getPackageName())) {
            activityFound = true;
        }
        return activityFound;
    }

    private static NotificationManager getNotificationManager(Context activity) {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Cancels the notification with MoveToFolderNotification's id and zeros the counter, so the
     * next spam count starts from nothing.
     */
    public static void cancelAllSpamNotifications(Context context) {
        getNotificationManager(context).cancel(MoveToFolderNotification.NOTIFICATION_ID);
        resetNumberOfNewMessagesMovedToSpam(context);
    }

    /**
     * commit writes synchronously and returns only once the value is stored, unlike apply.
     */
    private static void resetNumberOfNewMessagesMovedToSpam(Context context) {
        context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE)
                .edit()
                .putInt(MoveToFolder.NUMBER_NEW_MESSAGE_MOVED_TO_SPAM, 0)
                .commit();
    }
}
