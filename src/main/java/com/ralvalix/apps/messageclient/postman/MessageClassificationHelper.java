/*
 * Moves a sender's messages out of the app's spam folder back into the system SMS store, and
 * handles the trusted-sender step around that move. classifyThreadAsNotSpam asks, through a
 * two-button dialog, whether to whitelist a sender who is not yet trusted. For a sender who is
 * already trusted, it calls moveThreadToInbox directly. moveThreadToInbox writes each stored
 * message to the system store, skipping ones already there on KitKat and later. It then deletes
 * the thread, broadcasts, increments the recovered count and dismisses the progress dialog.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;
import com.ralvalix.apps.messageclient.postman.views.PostmanView;
import com.ralvalix.apps.messageclient.postman.views.trustedsenders.TrustedSender;

import java.util.ArrayList;
import java.util.List;

public class MessageClassificationHelper {
	public static void classifyThreadAsNotSpam(final String sendersName, final PostmanView view, CustomDialogEvent addToTrustedSendersConfirm, CustomDialogEvent addToTrustedSendersCancel, final PostmanDatastore mPostmanDataStore, int spamFolderID, final ProgressDialog progressDialog) {
		// Nothing is moved in this branch; what happens next is left to the confirm and cancel
		// events passed in.
		if (!mPostmanDataStore.isSenderTrusted(sendersName)) {
			CustomDialog.showDialogWithTwoButtons(view.getContext(),
					"Trusted Sender",
					"Trust all messages from this sender by adding the sender to your whitelist?",
					"Yes",
					"No",
					addToTrustedSendersConfirm,
					addToTrustedSendersCancel,
					view.getContext().getResources().getDrawable(
							android.R.drawable.ic_dialog_alert));
		} else {
			// If the move throws, deletion, broadcast and counter are skipped, the dialog is closed
			// and the user told, and the view is still refreshed.
			try {
				moveThreadToInbox(sendersName, mPostmanDataStore, view.getActivity(), spamFolderID, progressDialog);
			} catch (Exception e) {
				showMessageNotMovedToast(view.getActivity(), progressDialog);
			}
			//refresh view
			view.updateView();
		}
	}

	public static void moveThreadToInbox(String sendersName, PostmanDatastore mPostmanDataStore, Activity activity, int spamFolderID, final ProgressDialog progressDialog) throws Exception {
		// Messages are read from the datastore's own spam folder ID, while the delete at the end
		// uses the spamFolderID parameter, so callers must pass the same folder.
		List<PostmanMessage> postmanMessages = mPostmanDataStore.getMessages(sendersName, mPostmanDataStore.getSpamFolder().getFolderID());
		// show is posted to the UI thread, so this method can be called from a worker thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		});
		if (AndroidVersionDetector.isGreaterThanOrEqual_HONEYCOMB()) {
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressNumberFormat("%1d/%2d");
		}
		// Max equals the number of stored messages and each loop pass adds one, so 5 messages end
		// at 5/5.
		progressDialog.setMax(postmanMessages.size());
		for (PostmanMessage postmanMessage : postmanMessages) {
			// On KitKat and later, the sender's system messages are searched for each stored
			// message, so one already present is not written twice; older versions always write.
			if (AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()){
				DefaultSMSApplication.InboxMessages inboxMessages = DefaultSMSApplication.getMessages(activity.getContentResolver(), postmanMessage.getSender());
				boolean messageAlreadyExists = false;
				for (DefaultSMSApplication.InboxMessage inboxMessage : inboxMessages) {
					//a message is a duplicate if the inbox body is contained in it
					//and both were received at about the same time.
					if (postmanMessage.getEntireMessageBody().contains(inboxMessage.getBody()) &&
							DefaultSMSApplication.approxSameTime(postmanMessage.getReceivedTime(), inboxMessage.getDate())) {
						messageAlreadyExists = true;
						break;
					}
				}
				if (!messageAlreadyExists) {
					writeMessageToDefaultMessageStore(activity, postmanMessage);
				}
			}else {
				writeMessageToDefaultMessageStore(activity, postmanMessage);
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.setProgress(progressDialog.getProgress() + 1);
				}
			});
		}
		// Reached only if every write succeeded, because a throwing write leaves the method first,
		// so the spam copies are kept.
		mPostmanDataStore.deleteMessageThread(sendersName, spamFolderID);
		PostmanEventsBroadcaster.send_MESSAGE_MOVED_TO_INBOX(activity);
		// The recovered counter goes up by one per moved thread, not per message.
		updateTotalSMSRecovered(activity);
		progressDialog.dismiss();
	}

	/**
	 * Maps a stored message onto the SMS columns address, body and date; a failed save is rethrown
	 * unchanged, so moveThreadToInbox stops before deleting anything.
	 */
	public static void writeMessageToDefaultMessageStore(Context context, PostmanMessage postmanMessage) throws Exception {
		ContentValues values = new ContentValues();
		values.put("address", postmanMessage.getSender());
		values.put("body", postmanMessage.getEntireMessageBody());
		values.put("date", postmanMessage.getReceivedTime());
		try {
			DefaultSMSApplication.saveSms(values, context);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Adds one to the recovered-SMS total that StatsDialog reads.
	 */
	private static void updateTotalSMSRecovered(Context context) {
		context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE).edit().putInt(StatsDialog.TOTAL_SMS_RECOVERED, StatsDialog.getTotalSMSRecovered(context) + 1).commit();
	}

	/**
	 * Inflates a custom layout into a vertically centered toast; the context is cast to Activity,
	 * so it must be one.
	 */
	private static void showMessageMovedSuccessfullyToast(Context context) {
		Activity activity = (Activity) context;
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.message_moved_successfully_toast_view,
				(ViewGroup) activity.findViewById(R.id.message_moved_successfully_layout_root));
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(5000);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * For a move that threw: closes its progress dialog and tells the user. Callable from any
	 * thread.
	 */
	public static void showMessageNotMovedToast(final Activity activity, final ProgressDialog progressDialog) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				Toast.makeText(activity, "The messages could not be moved to the inbox", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Wraps the single sender in a one-element list for the datastore's bulk add.
	 */
	public static void addSenderToWhiteList(final String sendersName, PostmanDatastore mPostmanDataStore) {
		mPostmanDataStore.addTrustedSenders(new ArrayList<TrustedSender>(){
			{
				add(new TrustedSender(sendersName));
			}
		});
	}
}
