/*
 * Moves inbox SMS that have no replies and come from unknown contacts into the spam folder of the
 * app's datastore, then deletes them from the system inbox. clean posts every progress dialog
 * change through runOnUiThread, while the query, copy and delete run on the calling thread, so it
 * can be driven from a worker thread. Copying finishes before deleting starts, so an exception
 * during copying leaves the inbox messages in place; exceptions are only printed. After deletion,
 * a folder-added broadcast tells subscribers the spam folder ID.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;

import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InboxCleaner {

	/**
	 * Returns the same set that clean would move, without changing anything.
	 */
	public static DefaultSMSApplication.InboxMessages getSpamMessagesInInbox(Context context) {
		return DefaultSMSApplication.getMessagesThatDoNotHaveAnyRepliesAndFromUnknownContacts(context);
	}

	/**
	 * Keeps only numbers that SpamMessageDetector flags; removing through the values iterator also
	 * removes the matching map entries.
	 */
	private static void removeSafeSenders(Map<Integer, String> contactInfo, Context context) {
		PostmanDatastore postmanDatastore = PostmanDatastore.getInstance(context);
		ContentResolver contentResolver = context.getContentResolver();
		for (Iterator<String> iterator = contactInfo.values().iterator(); iterator.hasNext(); ) {
			String phoneNumber = iterator.next();
			if (!SpamMessageDetector.detect(phoneNumber, postmanDatastore, contentResolver, false)) {
				iterator.remove();
			}
		}
	}

	public static void clean(final Activity activity, final ProgressDialog progressDialog) {
		try {
			final DefaultSMSApplication.InboxMessages messagesThatDoNotHaveAnyReplies = DefaultSMSApplication.getMessagesThatDoNotHaveAnyRepliesAndFromUnknownContacts(activity);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (AndroidVersionDetector.isGreaterThanOrEqual_HONEYCOMB()) {
						progressDialog.setIndeterminate(false);
						progressDialog.setProgressNumberFormat("%1d/%2d");
					}
					// Max is the message count, and moveMessagesToPostman adds one per message, so
					// 12 messages end the bar at 12/12.
					progressDialog.setMax(messagesThatDoNotHaveAnyReplies.size());
					progressDialog.setMessage("Moving spam messages to Postman                                                            ");
				}
			});
			moveMessagesToPostman(messagesThatDoNotHaveAnyReplies, activity, progressDialog);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.setMessage("Finalizing clean up                                                                       ");
				}
			});
			// Deletion is keyed on the set's distinct contact info and runs only after the whole
			// copy loop has finished.
			DefaultSMSApplication.deleteMessagesFromInbox(messagesThatDoNotHaveAnyReplies.getDistinctContactInfo(), activity);
			// Subscribers receive the spam folder ID, so they know which folder gained messages.
			PostmanEventsBroadcaster.send_MESSAGE_ADDED_TO_FOLDER(activity, PostmanDatastore.getInstance(activity).getSpamFolder().getFolderID());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each inbox message, stores a copy in the spam folder unless a matching one is already
	 * there, and advances the dialog by one either way, so skipped duplicates still count toward
	 * the max.
	 */
	private static void moveMessagesToPostman(DefaultSMSApplication.InboxMessages messages, Activity context, final ProgressDialog progressDialog) {
		PostmanDatastore postmanDatastore = PostmanDatastore.getInstance(context);
		int spamFolderID = postmanDatastore.getSpamFolder().getFolderID();
		for (DefaultSMSApplication.InboxMessage inboxMessage : messages) {
			// The sender's stored spam messages are loaded again for every inbox message, so the
			// work grows with inbox messages times stored messages per sender.
			List<PostmanMessage> messagesFromThisSender = postmanDatastore.getMessages(inboxMessage.getSender(), spamFolderID);
			//put this message only if it is not already in the spam folder
			boolean messageAlreadyExists = false;
			for (PostmanMessage postmanMessage : messagesFromThisSender) {
				//a message is a duplicate if its body is contained in a stored one
				//and both were received at about the same time.
				if (postmanMessage.getEntireMessageBody().contains(inboxMessage.getBody()) &&
						DefaultSMSApplication.approxSameTime(postmanMessage.getReceivedTime(), inboxMessage.getDate())) {
					messageAlreadyExists = true;
					break;
				}
			}
			if (!messageAlreadyExists) {
				postmanDatastore.putMessage(spamFolderID, inboxMessage.getSender(), inboxMessage.getBody(), inboxMessage.getDate());
			}

			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.setProgress(progressDialog.getProgress() + 1);
				}
			});
		}
	}
}
