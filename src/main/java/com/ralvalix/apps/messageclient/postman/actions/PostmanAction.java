/*
 * Defines the contract for a queued action: a name, a notification, a way to enqueue itself,
 * execute to do the work, and a flag that the two implementations shown set true only after
 * execute finishes its steps.
 */
package com.ralvalix.apps.messageclient.postman.actions;

import android.content.Context;

import com.ralvalix.apps.messageclient.postman.notifications.Notification;

public interface PostmanAction {
    public String getActionName();

    public Notification getNotification(Context context);

    public void addToActionQueue();

    public boolean isExecutedSuccessfully();

    public void execute(Context context);

}
