/*
 * Runs as a long-lived service that registers a highest-priority receiver for incoming SMS
 * broadcasts. Each message is checked for spam. Spam is queued for a move to the spam folder and
 * the broadcast is aborted, while on KitKat and later a clean message is queued to be saved to the
 * inbox. On KitKat and later it also records the other default SMS app and shows a sticky
 * notification. A static Handler created in onCreate lets the static defaultAppNotify schedule a
 * delayed recheck of whether Postman is the default app.
 */
package com.ralvalix.apps.messageclient.postman.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ralvalix.apps.messageclient.postman.AndroidVersionDetector;
import com.ralvalix.apps.messageclient.postman.DefaultSMSApp;
import com.ralvalix.apps.messageclient.postman.SpamMessageDetector;
import com.ralvalix.apps.messageclient.postman.actions.MoveToFolder;
import com.ralvalix.apps.messageclient.postman.actions.SaveIncomingSafeMessageToInbox;
import com.ralvalix.apps.messageclient.postman.actions.executor.PostmanActionExecutor;
import com.ralvalix.apps.messageclient.postman.alarms.PostmanAlarmManager;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;
import com.ralvalix.apps.messageclient.postman.messages.SMSHelper;
import com.ralvalix.apps.messageclient.postman.notifications.PostmanDefaultAppNotification;
import com.ralvalix.apps.messageclient.postman.notifications.PostmanStickyNotification;

public class PostmanService extends Service {
	
	private final String SMS_RECEIVED_INTENT_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private final String SMS_DELIVERED_INTENT_ACTION = "android.provider.Telephony.SMS_DELIVER";
	
	/**
	 * This is only assigned on KitKat and later, and only when Postman is not the default app, so
	 * otherwise it keeps its previous value.
	 */
	public static String realDefaultSMSAppPackageName="";
	
	private BroadcastReceiver mBroadCastReceiever = null;
	private PostmanDatastore mPostmanDatastore= null;
	
	private PostmanActionExecutor postmanActionExecutor = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialization comes first, so the receiver is registered before the handler exists. The
		// handler binds to the looper of the thread running onCreate. If creating it throws, the
		// handler stays null and the delayed notification path falls back to showing at once.
		initializePostmanService();
		try{
			handler=new Handler();
		}
		catch(Throwable throwable){
			
		}
		// Alarms are checked again every time the service is created.
		PostmanAlarmManager.ensurePostmanAlarmsAreRunning(getApplicationContext());
	}
	
	private static Handler handler;
	/**
	 * @return the handler
	 */
	public static Handler getHandler() {
		return handler;
	}
	
	private void initializePostmanService() {
		// The datastore must be set before the receiver is registered, because onReceive reads
		// mPostmanDatastore.
		mPostmanDatastore = PostmanDatastore.getInstance(this);
		registerBroadcastRecievers();
		startExecutorQueue();
		
		if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()){
			DefaultSMSApp defaultSMSApp = new DefaultSMSApp(PostmanService.this);
			if(!defaultSMSApp.isPostman()){
				realDefaultSMSAppPackageName = defaultSMSApp.getPackageName();
			}
			
			showPostmanGlobalNotification();
		}
	}

	/**
	 * Starts the executor queue
	 */
	private void startExecutorQueue() {
		postmanActionExecutor = PostmanActionExecutor.getInstance(PostmanService.this);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopActionExecutorQueue();
		// This unregisters the receiver created in onCreate. The static handler is left in place.
		unregisterReceiver(mBroadCastReceiever);
	}
	
	private void stopActionExecutorQueue() {
		// This only drops this service's reference to the executor obtained from getInstance.
		postmanActionExecutor = null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("POSTMAN", "~~~~~~~~~~~~~~~~~ POSTMAN SERVICE STARTED ~~~~~~~~~~~~~~~~~~~~~~~~");
	}

	/**
	 * Registers to receive broadcast messages for
	 * 1. Incoming SMS (SMS_RECEIVED_INTENT_ACTION)
	 * 2. Delivered SMS on KitKat and later (SMS_DELIVERED_INTENT_ACTION)
	 */
	private void registerBroadcastRecievers() {
		mBroadCastReceiever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(SMS_RECEIVED_INTENT_ACTION.equals(intent.getAction()) || SMS_DELIVERED_INTENT_ACTION.equals(intent.getAction())){
					if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()){
						defaultAppNotify(context);
					}
					
					// The message is built from the broadcast extras before the spam check.
					PostmanMessage message = SMSHelper.getPostmanMessage(intent.getExtras());
					
					if(SpamMessageDetector.detect(message, mPostmanDatastore, context.getContentResolver())){
						// Aborting only affects ordered broadcasts. It stops lower-priority
						// receivers from getting the spam message.
						new MoveToFolder(message,mPostmanDatastore.getSpamFolder().getFolderID()).addToActionQueue();
						abortBroadcast();
					}
					else{
						//Copy the message to inbox
						if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()){
							// Below KitKat a non-spam message gets no queued action here.
							new SaveIncomingSafeMessageToInbox(message).addToActionQueue();
						}
					}
					PostmanAlarmManager.ensurePostmanAlarmsAreRunning(context);
				}
			}
		};
		registerToRecieveSmsRecievedBroadcastMessage();
	}
	
	private void registerToRecieveSmsRecievedBroadcastMessage(){
		registerReceiver(mBroadCastReceiever, new IntentFilter(){
			{
				addAction(SMS_RECEIVED_INTENT_ACTION);
				if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()) {
					addAction(SMS_DELIVERED_INTENT_ACTION);
				}
				// The maximum priority places this receiver ahead of others for ordered SMS
				// broadcasts, so an abort can take effect.
				setPriority(Integer.MAX_VALUE);
			}
		});
	}

	/**
	 * @return the realDefaultSMSAppPackageName
	 */
	public static String getRealDefaultSMSAppPackageName() {
		return realDefaultSMSAppPackageName;
	}
	
	public static void defaultAppNotify(Context context) {

		try{
			DefaultSMSApp smsApp = new DefaultSMSApp(context);
			// When Postman is the default app, the notification is deferred. Otherwise any
			// existing one is closed at once.
			if(smsApp.isPostman()){
				showDefaultAppNotificationAfterSomeDelay(context);
			}
			else{
				PostmanDefaultAppNotification.close(context);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Posts the Postman Default App notification after some delay
	 * @param context
	 */
	private static void showDefaultAppNotificationAfterSomeDelay(final Context context) {
		Handler handler = getHandler();
		if(handler != null){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DefaultSMSApp smsApp = new DefaultSMSApp(context);
					if(smsApp.isPostman()){
						PostmanDefaultAppNotification.show(context);
					}
					else{
						PostmanDefaultAppNotification.close(context);
					}
				}
			}, 240000);
		}
		else{
			// Without a handler, the notification is shown immediately with no second check.
			PostmanDefaultAppNotification.show(context);
		}
	}
	
	/**
	 * Posts the Postman sticky notification
	 */
	public void showPostmanGlobalNotification(){
		PostmanStickyNotification.showStickyNotification(this);
	}
}
