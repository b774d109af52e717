package com.ralvalix.apps.messageclient.postman.notifications;

import android.content.Intent;

/**
 * Data holder passed to NotificationHelper. isSpamNotification decides whether it becomes a spam
 * alert or a line in the safe-message inbox notification.
 */
public class Notification {

    private String contextTitle;
    private String text;
    private String contentText;
    private int id;
    private Intent intent;
    private final boolean isSpamNotification;

    public Notification(String contextTitle, String text, String contentText, int id, Intent intent, boolean
            isSpamNotification) {
        this.contextTitle = contextTitle;
        this.text= text;
        this.contentText = contentText;
        this.id = id;
        this.intent = intent;
        this.isSpamNotification = isSpamNotification;
    }

    /**
     * Returns the contextTitle field, which holds the content title.
     */
    public String getContentTitle() {
        return contextTitle;
    }

    public String getText() {
        return text;
    }

    public String getContentText() {
        return contentText;
    }

    public int getId() {
        return id;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isSpamNotification() {
        return isSpamNotification;
    }
}
