/*
 * Value holder for one spam-folder list row: sender name, message count, latest message body, time
 * of the latest message and an unread flag. All are set only in the constructor and read through
 * getters.
 */
package com.ralvalix.apps.messageclient.postman.views.folders;

/**
 * Holds a row summarizing a set of message threads from a certain sender
 */
public class SpamFolderRow {
	/**
	 * Milliseconds of the latest message. SpamFolderRowAdapter formats this against
	 * System.currentTimeMillis, so it is on the same epoch clock.
	 */
	private long milliseconds;
	private String latestMessageBody;
	private int numberOfMessages;
	private String sendersName;
	private boolean containsUnreadMessages;

	public String getSendersName() {
		return sendersName;
	}

	public int getNumberOfMessages() {
		return numberOfMessages;
	}

	public String getLatestMessageBody() {
		return latestMessageBody;
	}

	public long getTimeOfLastMessage() {
		return milliseconds;
	}

	public boolean containsUnreadMessages() {
		return containsUnreadMessages;
	}

	public SpamFolderRow(long time, String latestMessageBody,
			int numberOfMessages, String sender,
			boolean containsUnreadMessages) {
		this.milliseconds = time;
		this.latestMessageBody = latestMessageBody;
		this.numberOfMessages = numberOfMessages;
		this.sendersName = sender;
		this.containsUnreadMessages = containsUnreadMessages;
	}
}
