/*
 * Holds the fixed id and texts of the moved-to-spam notification, and builds an intent whose
 * extras name the SpamFolderView class and the folder id.
 */
package com.ralvalix.apps.messageclient.postman.actions;

import android.content.Intent;

import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

public class MoveToFolderNotification {
    public static final int NOTIFICATION_ID = 1;
    public static final String CONTENT_TITLE_SINGULAR = "message sent to spam";
    public static final String CONTENT_TITLE_PLURAL = "messages sent to spam";
    public static final String CONTENT_TEXT = "Tap to open the spam folder";
    public static final String NOTIFICATION_TEXT = "Message sent to spam";

    public static Intent getIntent(final int folderID) {
        // Uses an anonymous Intent subclass with an instance initializer. The "class" extra holds
        // a Class object, which is Serializable, and "folder_id" holds the int. No component or
        // action is set on the intent.
        return new Intent() {{
            putExtra("class", SpamFolderView.class);
            putExtra("folder_id", folderID);
        }};
    }
}
