/*
 * An action that is queued with PostmanActionExecutor and later executed. When it runs, it stores
 * one message in a PostmanDatastore folder, raises three counters in the shared preference file,
 * marks itself done and broadcasts that a message was added to the folder. Its notification takes
 * its title from one of those counters, for example "2 messages sent to spam", and carries an
 * intent naming SpamFolderView and the folder id. The counters are committed synchronously before
 * the broadcast, so code that reads them after the event sees the new values.
 */
package com.ralvalix.apps.messageclient.postman.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralvalix.apps.messageclient.postman.PostmanEventsBroadcaster;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;
import com.ralvalix.apps.messageclient.postman.StatsDialog;
import com.ralvalix.apps.messageclient.postman.actions.executor.PostmanActionExecutor;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;
import com.ralvalix.apps.messageclient.postman.notifications.Notification;

public class MoveToFolder implements PostmanAction {
    /**
     * getActionName returns this string for every instance.
     */
    public static String actionName = "message_mover";
    /**
     * Backs the notification title and goes up by one on each execute.
     */
    public static final String NUMBER_NEW_MESSAGE_MOVED_TO_SPAM = "number-new-message-moved-to-spam";
    /**
     * Goes up in step with NUMBER_NEW_MESSAGE_MOVED_TO_SPAM on each execute but is stored under
     * its own key, so setting one of the two does not change the other.
     */
    public static final String NUMBER_NEW_MESSAGE_MOVED_TO_SPAM_FOR_UPGRADE_SCREEN = "number-new-message-moved-to-spam-upgrade-screen";

    private PostmanMessage postmanMessage;
    private int folderID;
    /**
     * Stays false until execute has finished its datastore write and all three counter updates,
     * and no code here sets it back.
     */
    private boolean isExecutedSuccessfully = false;

    public MoveToFolder(PostmanMessage message, int folderID) {
        this.postmanMessage = message;
        this.folderID = folderID;
    }

    @Override
    public String getActionName() {
        return actionName;
    }

    @Override
    public Notification getNotification(Context context) {
        return getNotification(context, folderID);
    }

    /**
     * Static, so a notification can be built from a folder id alone. The title is worked out at
     * call time from the stored counter, not from this instance.
     */
    public static Notification getNotification(Context context, int folderID) {
        String notificationTitle = getContentTitle(context);
        Intent intent = MoveToFolderNotification.getIntent(folderID);

        return new Notification(notificationTitle, MoveToFolderNotification.NOTIFICATION_TEXT, MoveToFolderNotification.CONTENT_TEXT, MoveToFolderNotification.NOTIFICATION_ID, intent, true);
    }

    private static String getContentTitle(Context context) {
        int numberOfNewMessagesMovedToSpam = getNumberOfNewMessagesMovedToSpam(context);
        // A count of 1 gives "1 message sent to spam". Any other count, including 0, uses the
        // plural, for example "3 messages sent to spam".
        return ((numberOfNewMessagesMovedToSpam == 1) ?
                numberOfNewMessagesMovedToSpam + " " + MoveToFolderNotification.CONTENT_TITLE_SINGULAR :
                numberOfNewMessagesMovedToSpam + " " + MoveToFolderNotification.CONTENT_TITLE_PLURAL);
    }

    /**
     * Defaults to 0 when the key has never been written.
     */
    private static int getNumberOfNewMessagesMovedToSpam(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(NUMBER_NEW_MESSAGE_MOVED_TO_SPAM, 0);
    }

    @Override
    public void addToActionQueue() {
        // Hands this instance to the executor instead of running it here, so execute happens
        // later, on whatever schedule the executor uses.
        PostmanActionExecutor.addAction(this);
    }

    @Override
    public boolean isExecutedSuccessfully() {
        return isExecutedSuccessfully;
    }

    @Override
    public void execute(Context context) {
        PostmanDatastore datastore = PostmanDatastore.getInstance(context);
        // Stores the sender, the full message body and the received time under folderID.
        datastore.putMessage(
                folderID,
                postmanMessage.getSender(),
                postmanMessage.getEntireMessageBody(),
                postmanMessage.getReceivedTime());
        // Each counter is raised by reading the stored value, adding 1 and committing, so a stored
        // 4 becomes 5.
        addToNumberOfNewMessagesMovedToSpam(context);
        addToNumberOfNewMessagesMovedToSpamForUpgradeScreen(context);
        addToTotalNumberSMSBlocked(context);
        // execute has no catch. If the datastore write or a counter update throws, the exception
        // leaves the method, this flag stays false and no broadcast is sent.
        isExecutedSuccessfully = true;
        // The broadcast carries folderID so receivers can tell which folder gained a message.
        PostmanEventsBroadcaster.send_MESSAGE_ADDED_TO_FOLDER(context, folderID);
    }

    private void addToTotalNumberSMSBlocked(Context context) {
        // Reads through StatsDialog's getter, which defaults to 0, so the first blocked message
        // stores 1.
        int number_of_sms_blocked = StatsDialog.getTotalSMSBlocked(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(StatsDialog.TOTAL_SMS_BLOCKED, number_of_sms_blocked + 1);
        editor.commit();
    }

    private void addToNumberOfNewMessagesMovedToSpamForUpgradeScreen(Context context) {
        // The increment happens before the write. An unset key reads as 0 and is stored as 1.
        int numberOfNewMessagesMovedToSpam = getNumberOfNewMessagesMovedToSpamForUpgradeScreen(context) + 1;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NUMBER_NEW_MESSAGE_MOVED_TO_SPAM_FOR_UPGRADE_SCREEN, numberOfNewMessagesMovedToSpam);
        editor.commit();
    }

    /**
     * Starts at 0, like the notification counter.
     */
    private static int getNumberOfNewMessagesMovedToSpamForUpgradeScreen(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(NUMBER_NEW_MESSAGE_MOVED_TO_SPAM_FOR_UPGRADE_SCREEN, 0);
    }


    private void addToNumberOfNewMessagesMovedToSpam(Context context) {
        // For example, a stored 2 becomes 3, and the next notification title reads "3 messages
        // sent to spam".
        int numberOfNewMessagesMovedToSpam = getNumberOfNewMessagesMovedToSpam(context) + 1;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NUMBER_NEW_MESSAGE_MOVED_TO_SPAM, numberOfNewMessagesMovedToSpam);
        editor.commit();
    }


}
