/*
 * Defines the two broadcast actions; each constant's toString supplies the intent action that the
 * broadcaster sends and subscribers filter on.
 */
package com.ralvalix.apps.messageclient.postman;

public enum  PostmanEvents {
	MESSAGE_ADDED_TO_FOLDER{
		public String toString() {
			return "ralvalix.apps.messageclient.postman.MESSAGE_ADDED_TO_FOLDER";
		}
	}, MESSAGE_MOVED_TO_INBOX{
		public String toString() {
			return "ralvalix.apps.messageclient.postman.MESSAGE_MOVED_TO_INBOX";
		}
	}
}
