/*
 * Receives SMS-received, SMS-deliver and boot broadcasts, and acts only when PostmanService is not
 * already running. In that case it handles the message itself, because the service's own receiver
 * is not registered. It creates the action executor, runs the spam check, and queues either a
 * spam-folder move or an inbox save, then starts the service. Alarms are ensured for every
 * accepted broadcast, whether or not the service was running.
 */
package com.ralvalix.apps.messageclient.postman.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvalix.apps.messageclient.postman.AndroidVersionDetector;
import com.ralvalix.apps.messageclient.postman.SpamMessageDetector;
import com.ralvalix.apps.messageclient.postman.actions.MoveToFolder;
import com.ralvalix.apps.messageclient.postman.actions.SaveIncomingSafeMessageToInbox;
import com.ralvalix.apps.messageclient.postman.actions.executor.PostmanActionExecutor;
import com.ralvalix.apps.messageclient.postman.alarms.PostmanAlarmManager;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;
import com.ralvalix.apps.messageclient.postman.messages.SMSHelper;

import java.util.List;

/**
 * Watches the {@link PostmanService}
 */
public class PostmanServiceWatcher extends BroadcastReceiver{

	private final String SMS_RECEIVED_INTENT_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private final String SMS_DELIVERED_INTENT_ACTION = "android.provider.Telephony.SMS_DELIVER";
	private final String BOOT_COMPLETED_INTENT_ACTION = "android.intent.action.BOOT_COMPLETED";
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if(SMS_RECEIVED_INTENT_ACTION.equals(intent.getAction()) || BOOT_COMPLETED_INTENT_ACTION.equals(intent.getAction()) || SMS_DELIVERED_INTENT_ACTION.equals(intent.getAction())){
			
			// When the service is running, its registered receiver processes the SMS, so skipping
			// here keeps the message from being handled twice.
			if(!isPostmanServiceAlreadyRunning(context)){
				//restart Postman service if not running
				if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()){
					PostmanService.defaultAppNotify(context);
				}
				// A boot broadcast carries no message, so it only goes on to start the service.
				if(intent.getAction().equals(SMS_RECEIVED_INTENT_ACTION) || intent.getAction().equals(SMS_DELIVERED_INTENT_ACTION)){
					// The executor singleton is obtained before any action is added to its queue.
					startPostmanActionQueue(context);
					PostmanDatastore postmanDatastore = PostmanDatastore.getInstance(context);
					PostmanMessage message = SMSHelper.getPostmanMessage(intent.getExtras());
					if(SpamMessageDetector.detect(message, postmanDatastore, context.getContentResolver())){
						new MoveToFolder(message,postmanDatastore.getSpamFolder().getFolderID()).addToActionQueue();
						// This aborts the ordered broadcast so that lower-priority receivers do
						// not get the spam message.
						abortBroadcast();
					}
					else{
						try{
							if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()){
								//Copy the message to inbox
								new SaveIncomingSafeMessageToInbox(message).addToActionQueue();
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				// Starting the service runs its onCreate, which registers the receiver that
				// handles later messages.
				startPostmanService(context);
			}
			PostmanAlarmManager.ensurePostmanAlarmsAreRunning(context);
		}
	}

	/**
	 * Starts Postman Service
	 * @param context
	 */
	private void startPostmanService(Context context) {
		Intent serviceCheck = new Intent( context, PostmanService.class);
		serviceCheck.putExtra("service_watcher_check", true );
		context.startService(serviceCheck);
	}

	/**
	 * Starts executing Postman Queue
	 * @param context
	 */
	private void startPostmanActionQueue(Context context) {
		PostmanActionExecutor.getInstance(context);
	}

	/**
	 * Used to check if the {@link PostmanService} is already running or not.
	 * @param context
	 * @return true if running else false
	 */
	private boolean isPostmanServiceAlreadyRunning(Context context){
		boolean isPostmanServiceAlreadyRunnig = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The running services are matched by the literal fully qualified class name, so moving or
		// renaming PostmanService makes this check always return false.
		List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningService : runningServices) {
            if ("com.ralvalix.apps.messageclient.postman.service.PostmanService".equals(runningService.service.getClassName())) {
            	isPostmanServiceAlreadyRunnig =true;
            	break;
            }
        }
        return isPostmanServiceAlreadyRunnig;
	}
}
