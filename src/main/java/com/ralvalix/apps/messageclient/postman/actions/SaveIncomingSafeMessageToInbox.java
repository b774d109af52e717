/*
 * Handles an incoming message judged safe. execute raises the new-message counter, writes the
 * message to the system message store only when DefaultSMSApp reports this app as the default, and
 * then shows the sticky notification. getNotification builds a title from the counter, shows the
 * contact name or else the raw sender, and includes the full message body, a fixed id and an empty
 * intent. resetNumberOfNewIncomingSafeMessages sets the counter back to 0.
 */
package com.ralvalix.apps.messageclient.postman.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralvalix.apps.messageclient.postman.DefaultSMSApp;
import com.ralvalix.apps.messageclient.postman.MessageClassificationHelper;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;
import com.ralvalix.apps.messageclient.postman.actions.executor.PostmanActionExecutor;
import com.ralvalix.apps.messageclient.postman.contacts.ContactsProvider;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;
import com.ralvalix.apps.messageclient.postman.notifications.Notification;
import com.ralvalix.apps.messageclient.postman.notifications.PostmanStickyNotification;

public class SaveIncomingSafeMessageToInbox implements PostmanAction {
    public static String actionName = "save_incoming_safe_message_inbox";
    /**
     * Counts the safe messages received since the last reset: each execute adds one, and the reset
     * method sets it to 0.
     */
    public final static String NUMBER_NEW_INCOMING_SAFE_MESSAGES = "number-new-incoming-safe-message";
    private PostmanMessage postmanMessage;
    private boolean isExecutedSuccessfully = false;

    public SaveIncomingSafeMessageToInbox(PostmanMessage message) {
        this.postmanMessage = message;
    }


    @Override
    public String getActionName() {
        return actionName;
    }

    @Override
    public Notification getNotification(Context context) {
        String sender = postmanMessage.getSender();
        String contactName = ContactsProvider.getInstance().getContactName(context.getContentResolver(),sender);
        // A lookup that finds no matching contact yields an empty name, and the sender address is
        // shown in its place.
        if (contactName.equals("")) {
            contactName = sender;
        }

        String notificationTitle = getContentTitle(context);
        // This intent has no extras, unlike the one MoveToFolderNotification builds.
        Intent intent = new Intent();
        return new Notification(
                notificationTitle,
                contactName,
                postmanMessage.getEntireMessageBody(),
                999,
                intent,
                false
        );
    }

    private static String getContentTitle(Context context) {
        int numberOfNewMessages = getNumberOfNewIncomingSafeMessages(context);
        // For example, 1 gives "1 new message" and 5 gives "5 new messages"; 0 also uses the
        // plural.
        return ((numberOfNewMessages == 1) ?
                numberOfNewMessages + " new message" :
                numberOfNewMessages + " new messages");
    }

    /**
     * Defaults to 0 when the key has never been written, the value
     * resetNumberOfNewIncomingSafeMessages sets it back to.
     */
    public static int getNumberOfNewIncomingSafeMessages(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(NUMBER_NEW_INCOMING_SAFE_MESSAGES, 0);
    }

    @Override
    public void addToActionQueue() {
        PostmanActionExecutor.addAction(this);
    }

    @Override
    public boolean isExecutedSuccessfully() {
        return isExecutedSuccessfully;
    }

    /**
     * isExecutedSuccessfully becomes true only when every step ran; the catch only logs.
     */
    @Override
    public void execute(Context context) {
        try {
            // The counter goes up first, so if a later step throws, the count has still risen even
            // though the action is not marked done.
            addToNumberOfNewIncomingSafeMessages(context);
            DefaultSMSApp defaultSMSApp = new DefaultSMSApp(context);
            // When this app is not the default, the message is not written to the default store
            // here. Only the counter and the sticky notification change.
            if (defaultSMSApp.isPostman()) {
                MessageClassificationHelper.writeMessageToDefaultMessageStore(context, postmanMessage);
            }
            PostmanStickyNotification.showStickyNotification(context);
            isExecutedSuccessfully = true;
        } catch (Exception e) {
            // The exception is printed and swallowed, so no Exception leaves execute and callers
            // must check isExecutedSuccessfully.
            e.printStackTrace();
        }
    }

    private void addToNumberOfNewIncomingSafeMessages(Context context) {
        // For example, a stored 2 becomes 3.
        int numberOfNewMessages = getNumberOfNewIncomingSafeMessages(context) + 1;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NUMBER_NEW_INCOMING_SAFE_MESSAGES, numberOfNewMessages);
        editor.commit();
    }

    public static void resetNumberOfNewIncomingSafeMessages(Context context) {
        // After a reset, the next execute stores 1, so the following title reads "1 new message".
        int numberOfNewMessages = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NUMBER_NEW_INCOMING_SAFE_MESSAGES, numberOfNewMessages);
        editor.commit();
    }
}
