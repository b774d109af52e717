/*
 * Carries the data for one notification: a title, a ticker text, a content text, the id used to
 * post it, the intent to launch, and whether it reports spam. NotificationHelper reads these
 * values, and the spam flag alone sends a notification either to the safe-message inbox
 * notification or to the single spam notification.
 */
package com.ralvalix.apps.messageclient.postman.notifications;

import android.content.Intent;

public class Notification {

    private String contentTitle;
    private String text;
    private String contentText;
    private int id;
    private Intent intent;
    private final boolean isSpamNotification;

    public Notification(String contentTitle, String text, String contentText, int id, Intent intent, boolean
            isSpamNotification) {
        this.contentTitle = contentTitle;
        this.text= text;
        this.contentText = contentText;
        this.id = id;
        this.intent = intent;
        this.isSpamNotification = isSpamNotification;
    }

    public String getContentTitle() {
        return contentTitle;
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
