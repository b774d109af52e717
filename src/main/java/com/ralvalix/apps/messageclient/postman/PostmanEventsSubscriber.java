/*
 * Contract for receivers of app events: the helper registers on getContext and passes each
 * matching intent to onPostmanEvent.
 */
package com.ralvalix.apps.messageclient.postman;

import android.content.Context;
import android.content.Intent;

public interface PostmanEventsSubscriber {
	void onPostmanEvent(Intent intent);

	Context getContext();
}
