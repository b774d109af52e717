package com.ralvalix.apps.messageclient.postman;

import android.content.ContentResolver;

import com.ralvalix.apps.messageclient.postman.contacts.ContactsProvider;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks run in a fixed order and the first one that decides wins: a trusted sender, then sent
 * history, then the filter level.
 */
public class SpamMessageDetector {
    /*
        Checks the message sender. Returns true if the message is considered spam,
        false if the sender is trusted or otherwise considered valid.
    */

    public static boolean detect(PostmanMessage postmanMessage, PostmanDatastore mPostmanDatastore, ContentResolver contentResolver) {
        return detect(postmanMessage.getSender(), mPostmanDatastore, contentResolver, true);
    }

    // flag handles if sent messages should be checked or not
    public static boolean detect(String sender, PostmanDatastore mPostmanDatastore, ContentResolver contentResolver, boolean flag_sent_items) {

        boolean isSpam = false;

        if (mPostmanDatastore.isSenderTrusted(sender)) {
            return false;
        }

        // check for sent messages to the sender; only done on KITKAT and above
        if (AndroidVersionDetector.isGreaterThanOrEqual_KITKAT() && flag_sent_items) {
            DefaultSMSApplication.InboxMessages sentItems = DefaultSMSApplication.getSentMessages(contentResolver, sender);
            if (!sentItems.isEmpty()) {
                //sent items detected, message not spam
                return false;
            }
        }

        // check if the sender is valid as per spam filter setting or not
        if (mPostmanDatastore.getSpamFilterLevelSetting().equals(SpamFilterLevel.LOW)) {
            isSpam = isServiceMessage(sender);
        } else if (!ContactsProvider.getInstance().isKnownContact(contentResolver, sender)) {
            isSpam = true;
        }

        return isSpam;
    }

    /*
        Checks if the sender is a service sender ID, i.e. contains any letter.
    */
    private static boolean isServiceMessage(String sender) {
        // find() looks for a letter anywhere in the ID, so "12AB34" counts as a service sender.
        return regexMatcher("[a-zA-Z]", sender);
    }


    /*
        Returns matching boolean value for a given regex pattern and a given string
     */
    private static Boolean regexMatcher(String regPattern, String string) {
        Pattern pattern = Pattern.compile(regPattern);
        Matcher matcher = pattern.matcher(string);
        return matcher.find();
    }
}
