/*
 * Runs queued actions one at a time on a single background thread. getInstance creates the only
 * instance, whose constructor builds a queue holding at most ten actions and starts the thread.
 * addAction puts actions onto that static queue, and run takes them in arrival order and executes
 * each with the stored context. It shows the action's notification only when the action reports
 * success.
 */
package com.ralvalix.apps.messageclient.postman.actions.executor;

import android.content.Context;

import com.ralvalix.apps.messageclient.postman.actions.PostmanAction;
import com.ralvalix.apps.messageclient.postman.notifications.Notification;
import com.ralvalix.apps.messageclient.postman.notifications.NotificationHelper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PostmanActionExecutor extends Thread {

	/**
	 * Static so addAction can reach it without an instance; it exists only after getInstance has
	 * built the executor.
	 */
	private static BlockingQueue<PostmanAction> actionQueue = null;

	private static PostmanActionExecutor postmanActionExecutor = null;

	private Context context;

	public static PostmanActionExecutor getInstance(final Context context) {
		if (postmanActionExecutor == null) {
			synchronized (PostmanActionExecutor.class) {
				if (postmanActionExecutor == null)
					postmanActionExecutor = new PostmanActionExecutor(context);
			}
		}
		return postmanActionExecutor;
	}

	private PostmanActionExecutor(final Context context) {
		this.context = context;
		actionQueue = new ArrayBlockingQueue<PostmanAction>(10);
		start();
	}

	public void run() {

		PostmanAction postmanAction = null;
		while (true) {
			try {
				// take blocks until an action arrives, so the loop waits instead of spinning.
				postmanAction = actionQueue.take();
				postmanAction.execute(context);
				if (postmanAction.isExecutedSuccessfully()) {
					showNotification(postmanAction.getNotification(context));
				}
			} catch (Exception e) {
				// A failing action is logged and the thread goes on with the next one.
				e.printStackTrace();
			}
		}
	}

	public static void addAction(final PostmanAction postmanAction) {
		try {
			actionQueue.put(postmanAction);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showNotification(Notification notification) {
		NotificationHelper.displayNotification(context, notification);
	}
}
