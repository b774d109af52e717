/*
 * Reads from and writes to the device SMS content provider for spam handling. It saves incoming
 * messages, deletes whole threads, and collects inbox or sent messages for one sender into
 * InboxMessages lists. It also picks out unreplied messages from senders who are neither contacts
 * nor judged safe by SpamMessageDetector. Thread ids are joined into comma-separated lists for SQL
 * IN clauses, and every query closes its cursor before returning.
 */
package com.ralvalix.apps.messageclient.postman;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms.Inbox;
import android.provider.Telephony.Sms.Sent;
import android.telephony.PhoneNumberUtils;

import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultSMSApplication {

    /**
     * Save incoming message to the inbox content provider.
     *
     * @param values the content values of the incoming message
     * @param context the application context
     */
    public static void saveSms(ContentValues values, Context context) throws Exception {
        try {
            // Inserts the values as a new row in the SMS inbox; any provider error is passed back
            // to the caller.
            context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        }
        catch (Exception e){
            throw e;
        }
    }

    /**
     *
     * @param contactInfo A key value pair; key being the "thread id" and value is the sender's address
     * @param context
     */
    public static void deleteMessagesFromInbox(Map<Integer, String> contactInfo, Context context){
        Uri uri = Uri.parse("content://sms/");
        // Only the map's keys, the thread ids, are used; for example, keys 4 and 9 give "thread_id
        // IN (4,9)", deleting every message in those threads, sent ones included.
        String where = "thread_id" + " IN (" + generateCSV(new ArrayList<Integer>(contactInfo.keySet())) + ")";
        context.getContentResolver().delete(uri, where, null);
    }

    /**
     * Joins the integers with commas and no spaces; for example, [3, 7, 12] gives "3,7,12", and an
     * empty list gives "".
     */
    private static String generateCSV(List<Integer> integers) {
        StringBuilder result = new StringBuilder();
        for (Integer n : integers) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(n);
        }
        return result.toString();
    }

    /**
     * Strictly less than 30 minutes (1800000 ms) apart matches.
     */
    public static boolean approxSameTime(long timeA, long timeB) {
        // For example, times 1,000,000 and 2,799,999 differ by 1,799,999 and match, while
        // 1,000,000 and 2,800,000 differ by exactly 1,800,000 and do not; the order of the
        // arguments does not matter.
        return Math.abs(timeB - timeA) < 1800000L;/* 30 mins in milliseconds */
    }

    /**
     * Immutable snapshot of one SMS row: thread id, message id, address, body and timestamp in
     * milliseconds.
     */
    public static class InboxMessage {
        private final int thread_id;
        private final int id;
        private final String sender;
        private final String body;
        private final long date;

        public InboxMessage(int thread_id, int id, String sender, String body, long date) {
            this.thread_id = thread_id;
            this.id = id;
            this.sender = sender;
            this.body = body;
            this.date = date;
        }

        public int getThread_id() {
            return thread_id;
        }

        public int getId() {
            return id;
        }

        public String getSender() {
            return sender;
        }

        public String getBody() {
            return body;
        }

        public long getDate() {
            return date;
        }
    }

    public static class InboxMessages extends ArrayList<InboxMessage> {
        /**
         * Maps each thread id to a sender; if one thread holds messages from several addresses,
         * the last one iterated wins.
         */
        public Map<Integer, String> getDistinctContactInfo(){
            Map<Integer, String> contactInfo = new HashMap<Integer, String>();

            Iterator<InboxMessage> contacts = this.iterator();

            while(contacts.hasNext()){
                InboxMessage inboxMessage = contacts.next();
                contactInfo.put(inboxMessage.getThread_id(), inboxMessage.getSender());
            }

            return contactInfo;
        }

        /**
         * Removes, in place through the iterator, every message whose thread id is not in the
         * given set.
         */
        public void keepOnly(Set<Integer> threadIds){
            Iterator<InboxMessage> messages = this.iterator();
            while(messages.hasNext()){
                InboxMessage inboxMessage = messages.next();
                if(!threadIds.contains(inboxMessage.getThread_id()))
                    messages.remove();
            }
        }
    }

    /**
     * Returns the inbox messages whose address matches spammerId, newest first, scanning the whole
     * inbox and filtering in code.
     */
    public static InboxMessages getMessages(ContentResolver contentResolver, String spammerId) {
        InboxMessages allMessages = new InboxMessages();
        Cursor messageCursor = contentResolver.query(Inbox.CONTENT_URI, new String[]{
                Inbox.THREAD_ID, Inbox._ID, Inbox.ADDRESS, Inbox.BODY, Inbox.DATE
        }, null, null, Inbox.DATE + " DESC");

        if (messageCursor != null && messageCursor.moveToFirst()) {
            do {
                int threadId = messageCursor.getInt(messageCursor.getColumnIndex(Inbox.THREAD_ID));
                int messageId = messageCursor.getInt(messageCursor.getColumnIndex(Inbox._ID));
                String address = messageCursor.getString(messageCursor.getColumnIndex(Inbox.ADDRESS));
                String body = messageCursor.getString(messageCursor.getColumnIndex(Inbox.BODY));
                long messageTime = messageCursor.getLong(messageCursor.getColumnIndex(Inbox.DATE));
                // PhoneNumberUtils.compare matches numbers written in different formats, so
                // differently formatted copies of the same number count as one sender.
                if (PhoneNumberUtils.compare(spammerId, address)) {
                    allMessages.add(new InboxMessage(threadId, messageId, address, body, messageTime));
                }
            } while (messageCursor.moveToNext());
        }
        if (messageCursor != null) {
            messageCursor.close();
        }

        return allMessages;
    }

    /**
     * Same filtering as getMessages, but over the sent box.
     */
    public static InboxMessages getSentMessages(ContentResolver contentResolver, String spammerId) {
        InboxMessages allMessages = new InboxMessages();
        Cursor messageCursor = contentResolver.query(Sent.CONTENT_URI, new String[]{
                Sent.THREAD_ID, Sent._ID, Sent.ADDRESS, Sent.BODY, Sent.DATE_SENT
        }, null, null, Sent.DATE + " DESC");

        if (messageCursor != null && messageCursor.moveToFirst()) {
            do {
                int threadId = messageCursor.getInt(messageCursor.getColumnIndex(Sent.THREAD_ID));
                int messageId = messageCursor.getInt(messageCursor.getColumnIndex(Sent._ID));
                String address = messageCursor.getString(messageCursor.getColumnIndex(Sent.ADDRESS));
                String body = messageCursor.getString(messageCursor.getColumnIndex(Sent.BODY));
                // The stored time is the sent date, although the rows are ordered by the general
                // date column.
                long messageTime = messageCursor.getLong(messageCursor.getColumnIndex(Sent.DATE_SENT));
                if (PhoneNumberUtils.compare(spammerId, address)) {
                    allMessages.add(new InboxMessage(threadId, messageId, address, body, messageTime));
                }
            } while (messageCursor.moveToNext());
        }
        if (messageCursor != null) {
            messageCursor.close();
        }

        return allMessages;
    }

    /**
     * Collects inbox messages in threads that have no sent messages, skipping senders who are
     * known contacts or judged safe.
     */
    public static InboxMessages getMessagesThatDoNotHaveAnyRepliesAndFromUnknownContacts(Context context){
        InboxMessages inboxMessages = new InboxMessages();

        ContentResolver contentResolver = context.getContentResolver();

        // query the inbox messages in threads that have no sent replies
        String[] proj = new String[]{"*"};
        // The NOT IN list comes from getThreadIdsInSentItems, so any thread holding a reply is
        // excluded at query time.
        Cursor messageCursor = contentResolver.query(Uri.parse("content://sms/inbox"),
                proj, "thread_id NOT IN (" + generateCSV(getThreadIdsInSentItems(context)) + ")",
                null, null);

        Set<String> identifiedSpam = new HashSet<String>();

        if (messageCursor != null && messageCursor.moveToFirst()) {
            do {
                //If this is from unknown contact number
                if(messageCursor.getColumnIndex(Inbox.PERSON) != -1) {
                    if (isKnownContact(messageCursor.getString(messageCursor
                            .getColumnIndex(Inbox.PERSON)))) {
                       continue;
                    }
                }

                //Check if it is a safe sender
                String sender = messageCursor.getString(messageCursor.getColumnIndex(Inbox.ADDRESS));

                // Only senders not yet flagged are run through the detector; for example, three
                // messages from the same unsafe address call the detector once and add all three.
                if(!identifiedSpam.contains(sender))
                    if(isSafeSender(context, sender))
                       continue;

                // Remembering the sender lets later messages from it skip the detector and go
                // straight into the result.
                identifiedSpam.add(sender);
                inboxMessages.add(new InboxMessage(messageCursor.getInt(messageCursor
                        .getColumnIndex(Inbox.THREAD_ID)),
                        messageCursor.getInt(messageCursor
                                .getColumnIndex(Inbox._ID)), sender,
                        messageCursor.getString(messageCursor
                                .getColumnIndex(Inbox.BODY)),
                        messageCursor.getLong(messageCursor
                                .getColumnIndex(Inbox.DATE))));
            } while (messageCursor.moveToNext());
        }
        if (messageCursor != null) {
            messageCursor.close();
        }

        return inboxMessages;
    }

    /**
     * A sender is safe when SpamMessageDetector does not flag it; the false argument is passed
     * through as is.
     */
    private static boolean isSafeSender(Context context, String senderId) {
        return !SpamMessageDetector.detect(senderId, PostmanDatastore.getInstance(context), context.getContentResolver(), false);
    }

    /**
     * Any non-null person value counts as a known contact.
     */
    private static boolean isKnownContact(String person) {
        return person != null;
    }

    private static List<Integer> getThreadIdsInSentItems(Context context) {

        List<Integer> threadIds = new ArrayList<Integer>();

        ContentResolver contentResolver = context.getContentResolver();

        // query the thread id that has a message
        String[] proj = new String[]{" distinct thread_id"};
        // Asks the sent box for distinct thread ids only, so each thread that holds a reply
        // appears once.
        Cursor messageCursor = contentResolver.query(Uri.parse("content://sms/sent"),
                proj, null,
                null, null);

        if (messageCursor != null && messageCursor.moveToFirst()) {
            do {
                // Reads the column by the shared thread_id name defined on Inbox.
                threadIds.add(messageCursor.getInt(messageCursor.getColumnIndex(Inbox.THREAD_ID)));
            } while (messageCursor.moveToNext());
        }
        if (messageCursor != null) {
            messageCursor.close();
        }

        return threadIds;
    }


}
