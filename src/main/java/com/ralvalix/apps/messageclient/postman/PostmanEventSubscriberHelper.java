/*
 * Connects a subscriber to the app's event broadcasts. The constructor registers a receiver for
 * the given events on the subscriber's context, and each matching intent is forwarded to
 * onPostmanEvent. unRegister unregisters the receiver and clears both references. It must be
 * called once, while the subscriber's context is still alive.
 */
package com.ralvalix.apps.messageclient.postman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

public class PostmanEventSubscriberHelper {
	private BroadcastReceiver mBroadCastReceiever;
	private PostmanEventsSubscriber postmanEventsSubscriber;
	private final List<PostmanEvents> postmanEvents;

	public PostmanEventSubscriberHelper(PostmanEventsSubscriber postmanEventsSubscriber, List<PostmanEvents> postmanEvents) {
		this.postmanEventsSubscriber = postmanEventsSubscriber;
		this.postmanEvents = postmanEvents;
		registerBroadcastReciever();
	}

	private void registerBroadcastReciever() {
		mBroadCastReceiever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				notiftySubscriber(intent);
			}
		};

		registerToRecievePostmanEvent();
	}

	private void notiftySubscriber(Intent intent) {
		// The null check drops events that arrive after unRegister has cleared the subscriber.
		if(postmanEventsSubscriber != null) {
			postmanEventsSubscriber.onPostmanEvent(intent);
		}
	}

	private void registerToRecievePostmanEvent() {
		postmanEventsSubscriber.getContext().registerReceiver(mBroadCastReceiever, new IntentFilter() {
			{
				for(PostmanEvents postmanEvent : postmanEvents) {
					// Each action string comes from the event's toString override, the same value
					// the broadcaster sets.
					addAction(postmanEvent.toString());
				}

			}
		});
	}

	public void unRegister() {
		postmanEventsSubscriber.getContext().unregisterReceiver(mBroadCastReceiever);
		mBroadCastReceiever = null;
		postmanEventsSubscriber = null;
	}
}
