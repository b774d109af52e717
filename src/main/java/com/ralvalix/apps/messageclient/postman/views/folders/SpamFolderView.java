/*
 * Shows the message threads of one folder (the spam folder unless the launching intent names
 * another) and lets the user open, delete, mark as read or move threads back to the SMS inbox.
 * onCreate loads the datastore and folder id first, then builds the list, starts the background
 * service and runs a chain of launch prompts that share the isAnyPopUpShown flag so later prompts
 * can stand aside. The list is rebuilt from the datastore through updateView, which hops onto the
 * UI thread so background workers and the event subscription can call it. Menu actions mostly
 * confirm through a two-button dialog, change the datastore, then refresh.
 */
package com.ralvalix.apps.messageclient.postman.views.folders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.ActivityHelper;
import com.ralvalix.apps.messageclient.postman.AndroidVersionDetector;
import com.ralvalix.apps.messageclient.postman.AppRater;
import com.ralvalix.apps.messageclient.postman.BannerAdProvider;
import com.ralvalix.apps.messageclient.postman.Callback;
import com.ralvalix.apps.messageclient.postman.CustomDialog;
import com.ralvalix.apps.messageclient.postman.CustomDialogEvent;
import com.ralvalix.apps.messageclient.postman.DefaultSMSApp;
import com.ralvalix.apps.messageclient.postman.InHouseImageManager;
import com.ralvalix.apps.messageclient.postman.InboxCleaner;
import com.ralvalix.apps.messageclient.postman.InterstitialAdProvider;
import com.ralvalix.apps.messageclient.postman.MessageClassificationHelper;
import com.ralvalix.apps.messageclient.postman.PostmanApplication;
import com.ralvalix.apps.messageclient.postman.PostmanEventSubscriberHelper;
import com.ralvalix.apps.messageclient.postman.PostmanEvents;
import com.ralvalix.apps.messageclient.postman.PostmanEventsSubscriber;
import com.ralvalix.apps.messageclient.postman.PostmanPremium;
import com.ralvalix.apps.messageclient.postman.PostmanRatingInformation;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;
import com.ralvalix.apps.messageclient.postman.StatsDialog;
import com.ralvalix.apps.messageclient.postman.WelcomeScreenHelper;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.notifications.NotificationHelper;
import com.ralvalix.apps.messageclient.postman.service.PostmanService;
import com.ralvalix.apps.messageclient.postman.views.AboutView;
import com.ralvalix.apps.messageclient.postman.views.CleanInboxActivity;
import com.ralvalix.apps.messageclient.postman.views.HelpView;
import com.ralvalix.apps.messageclient.postman.views.PostmanView;
import com.ralvalix.apps.messageclient.postman.views.SettingsView;
import com.ralvalix.apps.messageclient.postman.views.UpgradeNotice;
import com.ralvalix.apps.messageclient.postman.views.UpgradeSuccessfulMessage;
import com.ralvalix.apps.messageclient.postman.views.WelcomeScreen;
import com.ralvalix.apps.messageclient.postman.views.messages.MessageThreadView;
import com.ralvalix.apps.messageclient.postman.views.trustedsenders.ManageTrustedSendersView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own event subscriber and PostmanView, so getActivity and getContext both return this
 * activity for helpers and for anonymous classes where this would mean the inner object.
 */
public class SpamFolderView extends Activity implements PostmanEventsSubscriber, PostmanView {

	/**
	 * Shared datastore obtained in variableInitialization; every folder query, rating record and
	 * thread change goes through it.
	 */
	private PostmanDatastore mPostmanDataStore;
	
    /**
     * Bound in initializeView; onCreate must call that before registerForContextMenu, which needs
     * this list view.
     */
    private ListView folderSummaryListView = null;
    /**
     * Holds the current folder summary rows; updateView swaps its data rather than building a new
     * adapter.
     */
    private SpamFolderRowAdapter folderSummaryRowAdapter;
    private String folderName = null;
    /**
     * Taken from the "folder_id" intent extra, falling back to the spam folder's id, and used by
     * every datastore call in this screen.
     */
    private int folderID;
    /**
     * Created in variableInitialization and unregistered then nulled in onDestroy, so events stop
     * reaching a destroyed activity.
     */
    private PostmanEventSubscriberHelper postmanEventSubscriberHelper = null;
    
    private BannerAdProvider bannerAdProvider;
    private InterstitialAdProvider interstitialAdProvider;
    private InHouseImageManager inHouseImageManager;
    
	/**
	 * Set by whichever launch prompt fires first; the upgrade notice and the rating prompt both
	 * check it, so at most one of them appears in a given onCreate.
	 */
	private boolean isAnyPopUpShown = false;
	/**
	 * Preference key for a counter that is reset to 0 each time the upgrade notice is shown; the
	 * notice needs it to reach 22 again.
	 */
	private static final String NUMBER_NEW_MESSAGE_MOVED_TO_SPAM_FOR_UPGRADE_SCREEN = "number-new-message-moved-to-spam-upgrade-screen";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: variableInitialization must run before initializeView, because the
        // adapter needs mPostmanDataStore and folderID.
        super.onCreate(savedInstanceState);
        
        ((PostmanApplication)getApplication())
        		.getTracker(PostmanApplication.TrackerName.APP_TRACKER);
        
        // Chooses between two layouts by platform version; both must contain the list, empty view
        // and ad view ids looked up later.
        if(AndroidVersionDetector.isGreaterThanOrEqual_2Point2())
        	setContentView(R.layout.spam_folder_view_2_2_above);
        else
        	setContentView(R.layout.spam_folder_view);
      	
        variableInitialization();
        initializeView();
        
        registerForContextMenu(folderSummaryListView);
        
        // Started on every creation; starting an already running service only delivers another
        // start request to it.
        startService(new Intent(this, PostmanService.class));
        
        // The upgrade notice needs premium to be absent and the success message needs it present,
        // so with a stable install state only one of the two can fire here.
        showUpgradeMessage();
        
        showUpgradeSuccessfulMessage();
        
        initMobileAds();
        
        // Runs after both upgrade prompts so it can see isAnyPopUpShown and stay quiet when one of
        // them was just launched.
        showAppRater();
        
        showAds();
        
        showInHouseImages();
        
        // Must exist before any row click, since viewMessageThread routes every thread opening
        // through it.
        interstitialAdProvider = new InterstitialAdProvider(this);
        
        // The welcome screen flag is written before launching the screen, so a quick recreation
        // does not launch it twice.
        if(WelcomeScreenHelper.show(this, false)) {
			
        	WelcomeScreenHelper.setAppPrefFlag(this, false);
        	
        	showWelcomeScreen();
		}
    }
    
    /**
     * Ad initialization only happens for users without the premium package.
     */
    private void initMobileAds() {
		if(!PostmanPremium.isInstalled(this)) {
			MobileAds.initialize(this);
		}
	}

	private void showInHouseImages() {
		
		// Kept in a field so the manager outlives this call; it shows its image straight away.
		inHouseImageManager = new InHouseImageManager(this);
		
		inHouseImageManager.showImage();
	}

	/**
	 * Shows the success screen once per premium install: the shown flag is committed before
	 * launching it, and while premium is absent the flag is reset to false so a later install
	 * shows the message again.
	 */
	private void showUpgradeSuccessfulMessage() {
	    
		 if(PostmanPremium.isInstalled(this)) {
	        	if(!getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE)
	        			.getBoolean(PostmanSharedPreference.UPGRADE_MESSAGE_SUCCESSFUL_SHOWN, false)) {
	        	
	        		getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE)
	        		.edit()
	        		.putBoolean(PostmanSharedPreference.UPGRADE_MESSAGE_SUCCESSFUL_SHOWN, true)
	        		.commit();
	        		
	        		isAnyPopUpShown = true;
	        		
	        		ActivityHelper.startActivity(new Intent(this, UpgradeSuccessfulMessage.class), this);
	        		
	        	}
			}else{
		
				getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE)
				.edit()
				.putBoolean(PostmanSharedPreference.UPGRADE_MESSAGE_SUCCESSFUL_SHOWN, false)
				.commit();
			}
		
	}

	/**
	 * When shown, stamps the last-checked time and resets the moved-message counter to 0, so the
	 * next notice needs another 22 counted messages.
	 */
	private void showUpgradeMessage() {
    	
        	if(postmanUpgradeMessageNeedsToBeShown() && !isAnyPopUpShown) {
        	
	    		getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE).edit()
	    		.putLong(PostmanSharedPreference.POSTMAN_UPGRADE_LAST_CHECKED, System.currentTimeMillis())
	    		.commit();
        
	    		getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE).edit()
	    		.putInt(NUMBER_NEW_MESSAGE_MOVED_TO_SPAM_FOR_UPGRADE_SCREEN, 0)
	    		.commit();
	    		
	    		isAnyPopUpShown = true;
	    		
	    		ActivityHelper.startActivity(new Intent(this, UpgradeNotice.class), this);
        	}
    	
    }

    private void showWelcomeScreen(){
    	ActivityHelper.startActivity(new Intent(this, WelcomeScreen.class), this);
    }
    
    /**
     * Analytics activity tracking starts here and is paired with reportActivityStop in onStop.
     */
    @Override
  	protected void onStart() {
  		super.onStart();
  				
  		GoogleAnalytics.getInstance(this).reportActivityStart(this);
  		
  		// The screen-view label is this name plus " v" and the installed versionName; if the
  		// package lookup throws, the exception is logged and no screen view is sent.
  		String appName = "Postman (Free)";
  		
  		if(PostmanPremium.isInstalled(this))
  			appName = "Postman (Premium)";
  		
  		try {
  			PostmanApplication.sendScreenViewToAnalytics(this, appName+" v"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
  		} catch (PackageManager.NameNotFoundException e) {
  			e.printStackTrace();
  		}
  	}
      	
  	@Override
  	protected void onStop() {
  		super.onStop();
  		
  		GoogleAnalytics.getInstance(this).reportActivityStop(this);
  	}
    
    /**
     * The banner is tied to the ad view id in the layout; it is stopped in onPause and destroyed
     * in onDestroy.
     */
    private void showAds() {
		
    	bannerAdProvider = new BannerAdProvider(this, R.id.ad_folder_view);
    	
		bannerAdProvider.showAds();
	}

	/**
	 * Shows the rating dialog only when postmanNeedsToBeRated agrees and no other launch prompt
	 * was shown in this onCreate.
	 */
	private void showAppRater() {
	
		if(postmanNeedsToBeRated() && !isAnyPopUpShown) {
			
			// Captured because inside the dialog callbacks this refers to the CustomDialogEvent,
			// not the activity.
			final SpamFolderView spamFolderView = this;
		
			CustomDialog.showDialogWithTwoButtons(this, 
					"Like Postman?", 
					"Please help make Postman popular on Google Play by providing your valuable rating", 
					"Rate", 
					"Later", 
					new CustomDialogEvent() {
						@Override
						public void click() {
							
							// Premium state is read again at click time and only picks which
							// analytics label is sent and which store listing the rater opens.
							boolean isPostmanPremiumInstalled = PostmanPremium.isInstalled(spamFolderView);
							
							if(isPostmanPremiumInstalled) {
								
								try {
									PostmanApplication.sendScreenViewToAnalytics(getActivity(), "AppRater-Premium Rate Clicked "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
							}else{
								try {
									PostmanApplication.sendScreenViewToAnalytics(getActivity(), "AppRater-Free Rate Clicked "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
							}
							
							AppRater.openApplicationRaterOnTheMarket(spamFolderView, isPostmanPremiumInstalled);
							// Marking the app as rated makes isRated true, so
							// postmanNeedsToBeRated returns false from then on.
							mPostmanDataStore.setTheApplicationAsRated();
						}
					}, 
					new CustomDialogEvent() {
						@Override
						public void click() {
							
							boolean isPostmanPremiumInstalled = PostmanPremium.isInstalled(spamFolderView);
		
							if(isPostmanPremiumInstalled) {
								
								try {
									PostmanApplication.sendScreenViewToAnalytics(getActivity(), "AppRater-(Premium) Later Clicked "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
							}else{
								try {
									PostmanApplication.sendScreenViewToAnalytics(getActivity(), "AppRater-(Free) Later Clicked "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
							}
							
							
							// Restarts the waiting period from now and lengthens it, so the prompt
							// returns only after the new number of days.
							mPostmanDataStore.updateLastModifiedTimeOfTheApplicationRater();
							setNumberOfDaysToAskUserToRatePostman();
						}
					}, 
					getResources().getDrawable(android.R.drawable.ic_popup_reminder));
			
			// The dialog does not block, so the flag is set right after it is requested rather
			// than after the user answers.
			isAnyPopUpShown = true;
		}
		
	}

	/**
	 * Each "Later" adds a day while the stored wait is under 5; with the default of 4 the first
	 * Later stores 5, and after that the wait stays at 5 days.
	 */
	protected void setNumberOfDaysToAskUserToRatePostman() {
		
		int numberOfDaysToAskUserToRatePostman = getNumberOfDaysToAskUserToRatePostman();
		
		if(numberOfDaysToAskUserToRatePostman < 5){
			getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE).edit()
    		.putInt(PostmanSharedPreference.NUMBER_OF_DAYS_TO_ASK_FOR_RATING, ++numberOfDaysToAskUserToRatePostman)
    		.commit();
		}
	}
	
	/**
	 * Falls back to 4 days when nothing has been stored yet.
	 */
	private int getNumberOfDaysToAskUserToRatePostman() {
		
		return getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE)
	   			.getInt(PostmanSharedPreference.NUMBER_OF_DAYS_TO_ASK_FOR_RATING, 4);
	}

	/**
	 * All three must hold: not yet rated, the folder summary has more than 4 threads (5 or more),
	 * and more days than the stored wait have passed since the rater's last modified time.
	 */
	private boolean postmanNeedsToBeRated() {
    	
    	PostmanRatingInformation applicationRatingInformation = 
    			mPostmanDataStore.getApplicationRatingInformation();
    	
    	if( !applicationRatingInformation.isRated() 
    			&& mPostmanDataStore.getFolderSummary(folderID).size() > 4
    			&& daysHavePassed(getNumberOfDaysToAskUserToRatePostman(), applicationRatingInformation.getLastModifiedTime()))
    		return true;
    	
    	return false;
    }
    
    /**
     * True only for users without premium whose moved-to-spam counter has reached at least 22; the
     * stored last-checked time is read here but does not take part in the decision.
     */
    private boolean postmanUpgradeMessageNeedsToBeShown() {
    	
    	long lastCallForUpgrade = getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE)
    			.getLong(PostmanSharedPreference.POSTMAN_UPGRADE_LAST_CHECKED, 1319019720000L);
    	
    	if(!PostmanPremium.isInstalled(this) 
    			&& getNumberOfNewMessagesMovedToSpamForUpgradeScreen() >= 22
    			)
    		return true;
    	
    	return false;
    }

	/**
	 * The gap is taken as an absolute value, so a last modified time in the future also counts;
	 * with daysQueued 4 the limit is 86,400,000 ms times 4 = 345,600,000 ms, computed as a double
	 * so no int overflow occurs.
	 */
	private boolean daysHavePassed(double daysQueued, long lastModifiedTime){
		 	
    	double lastTimeInterval = Math.abs(System.currentTimeMillis() - lastModifiedTime);
    	    	
    	if(lastTimeInterval > ((1000 * 60 * 60 * 24) * daysQueued))
    		return true;
    	
    	return false;
	}
    
	/**
	 * Datastore first, because the folder id default and the folder name both come from it.
	 */
	private void variableInitialization() {
		
		mPostmanDataStore = PostmanDatastore.getInstance(this);
        folderID = getIntent().getIntExtra("folder_id", mPostmanDataStore.getSpamFolder().getFolderID());
        folderName = mPostmanDataStore.getFolderName(folderID);
        // Subscribes to a single event type; onPostmanEvent then filters by folder id.
        postmanEventSubscriberHelper = new PostmanEventSubscriberHelper(this, new ArrayList<PostmanEvents>() {{
        	add(PostmanEvents.MESSAGE_ADDED_TO_FOLDER);
        }});
	}
    
    @Override
    protected void onPause() {
    	
    	// Stops banner loading while the screen is hidden; the null check covers a pause that
    	// follows a failed onCreate.
    	if(bannerAdProvider != null)
    		bannerAdProvider.stopLoading();
    	
    	super.onPause();
    }
    
	/**
	 * The empty view set at the end is displayed by the list in place of rows whenever the adapter
	 * reports no items.
	 */
	private void initializeView() {
		
		this.setTitle("Postman");
		
		folderSummaryListView = (ListView) findViewById(R.id.spam_folder_listview);
		initializeFolderSummaryRowAdapter();
		folderSummaryListView.setAdapter(folderSummaryRowAdapter);
		folderSummaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Opens the thread by the sender name stored in the clicked row, not by its
				// position or id.
				viewMessageThread(((SpamFolderRow) folderSummaryListView.getItemAtPosition(position)).getSendersName());
			}
		});
		
		folderSummaryListView.setEmptyView(findViewById(R.id.spam_folder_no_message_threads));
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	
    	// Picks the menu file by platform version; onPrepareOptionsMenu only looks up the
    	// default-app toggle on KitKat and above, where the kitkat menu file is used.
    	if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT())
    		inflater.inflate(R.menu.spam_folder_view_menu_kitkat, menu);
    	else
    		inflater.inflate(R.menu.spam_folder_view_menu, menu);
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
   	public boolean onPrepareOptionsMenu(Menu menu) {
       	
       	// Bulk delete and mark-read are hidden when the folder has no threads, and the upgrade
       	// item is hidden once premium is installed.
       	menu.findItem(R.id.spam_folder_menu_delete_all_threads)
       	.setVisible(!folderSummaryRowAdapter.isEmpty());
       	
       	menu.findItem(R.id.spam_folder_menu_mark_all_threads_read)
       	.setVisible(!folderSummaryRowAdapter.isEmpty());
       	
       	menu.findItem(R.id.upgrade_premium)
       	.setVisible(!PostmanPremium.isInstalled(this));
       	
       	if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()) {
       		
       		MenuItem defaultAppItem = menu.findItem(R.id.spam_folder_menu_default_app_toggle);
       		
       		// The toggle title is recomputed on every menu preparation, so it follows changes made
       		// in the system default-app prompt.
       		if(new DefaultSMSApp(this).isPostman())
       			defaultAppItem.setTitle("Default App: ON");
	   		else
	   			defaultAppItem.setTitle("Default App: OFF");
       	}
       	
       	
       return super.onPrepareOptionsMenu(menu);
       }

	/**
	 * Builds the adapter from a snapshot of the folder summary; later changes arrive only through
	 * updateView.
	 */
	private void initializeFolderSummaryRowAdapter() {
    	
    	folderSummaryRowAdapter = new SpamFolderRowAdapter(this, mPostmanDataStore.getFolderSummary(folderID));
    }
	
	@Override
	protected void onDestroy() {

		// Unregistering before super.onDestroy keeps events from calling updateView on this
		// activity after it is gone.
		postmanEventSubscriberHelper.unRegister();
		postmanEventSubscriberHelper = null;
		
		if(bannerAdProvider != null)
			bannerAdProvider.destroy();
		
		super.onDestroy();
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The context menu info's id is cast to int and used as the adapter index to find the
		// chosen row's sender.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		final String sendersName = ((SpamFolderRow) folderSummaryRowAdapter.getItem((int) info.id)).getSendersName();
		
		if (item.getItemId() == R.id.spam_folder_context_menu_viewthread) {
			
			viewMessageThread(sendersName);
		}
		else if (item.getItemId() == R.id.spam_folder_context_menu_delete_thread) { 
														
			// The delete runs only from the confirm callback; the cancel callback does nothing.
			CustomDialog.showDialogWithTwoButtons(this, "Delete", "The entire thread will be deleted", 
					"Delete", "Cancel", 
					new CustomDialogEvent() {
						
						@Override
						public void click() {

							deleteMessageThread(sendersName);
							// Refreshes right after the datastore delete so the removed thread
							// leaves the list.
							updateView();
						}
					}, 
					new CustomDialogEvent() {
						@Override
						public void click() {
						}
					}, 
					getResources().getDrawable(android.R.drawable.ic_dialog_alert));
			
		}
		else if(item.getItemId() == R.id.spam_folder_context_menu_mark_not_spam){
			
			classifyThreadAsNotSpam(sendersName);
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * On KitKat and above only the default SMS app can write to the SMS provider, so when this app
	 * is not the default a toast asks the user to change that and nothing is moved.
	 */
	private void classifyThreadAsNotSpam(final String sendersName) {
		
		if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()
        		&& !new DefaultSMSApp(this).isPostman())
        	showPostmanShouldBeDefaultAppMessage();
		else{
			
			// The progress dialog is created here but handed to the helper, which receives it
			// together with both callbacks.
			final ProgressDialog progressDialog = initMovingToInboxProgressDialog();
			
			// The helper is given two callbacks: the first also adds the sender to the whitelist
			// before moving the thread, the second only moves it.
			MessageClassificationHelper.classifyThreadAsNotSpam(
					sendersName, 
					this, 
					new CustomDialogEvent() {
							
						@Override
						public void click() {
							
							try{
								
								// The whitelist write and the move run off the UI thread; the
								// helper gets the progress dialog to report on.
								Thread mThread = new Thread(){
									public void run(){
										
										MessageClassificationHelper
										.addSenderToWhiteList(sendersName, mPostmanDataStore);
										
										try {
											MessageClassificationHelper
											.moveThreadToInbox(sendersName, 
													mPostmanDataStore, 
													getActivity(),
													folderID,
													progressDialog);
										} catch (Exception e) {
											// Any failure in the move is turned into the helper's
											// not-moved toast, which also receives the progress
											// dialog.
											MessageClassificationHelper.showMessageNotMovedToast(getActivity(), progressDialog);
										}
							
										// Refreshes whether or not the move succeeded; updateView
										// posts to the UI thread, so calling it from this worker
										// is fine.
										updateView();
									}
								};
								
					        	mThread.start();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}, 
					new CustomDialogEvent() {
						
						@Override
						public void click() {
							
							try{
								
								// Same background move as the first callback, without adding the
								// sender to the whitelist.
								Thread mThread = new Thread(){
									public void run(){
										
										try {
											MessageClassificationHelper
											.moveThreadToInbox(sendersName, 
													mPostmanDataStore, 
													getActivity(),
													folderID,
													progressDialog);
										} catch (Exception e) {
											MessageClassificationHelper.showMessageNotMovedToast(getActivity(), progressDialog);
										}
										
										updateView();
									}
								};
								
					        	mThread.start();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}, 
					mPostmanDataStore,
					folderID,
					progressDialog);
		}
	}

	/**
	 * On Honeycomb and above the dialog is indeterminate with its number text removed; it cannot
	 * be cancelled, so it stays up until the move code closes it.
	 */
	private ProgressDialog initMovingToInboxProgressDialog() {
		
		ProgressDialog progress = new ProgressDialog (this);
	  	   
	    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
	    if(AndroidVersionDetector.isGreaterThanOrEqual_HONEYCOMB()){
			progress.setProgressNumberFormat(null);
			progress.setIndeterminate(true);
	    }
	    
		progress.setTitle("Moving to your SMS inbox");    
		progress.setMessage("Please wait ...");      
		progress.setCancelable(false);

		return progress;
	}

	/**
	 * Builds a long, vertically centred toast from a custom layout rather than a plain text toast.
	 */
	private void showPostmanShouldBeDefaultAppMessage() {
			
		LayoutInflater inflater = getLayoutInflater();
        
		View layout = inflater.inflate(R.layout.not_default_app_toast,
		                               (ViewGroup) findViewById(R.id.not_default_app_layout_root));

		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * The thread screen is opened from the callback handed to the interstitial provider, so the
	 * provider decides when the launch runs; the sender, folder id and folder name travel as
	 * extras.
	 */
	private void viewMessageThread(final String sender) {
		
		final SpamFolderView spamFolderView = this;
		
		interstitialAdProvider.showAd(new Callback(){

			@Override
			public void execute() {
				
				Intent intent = new Intent(spamFolderView, MessageThreadView.class);
        		intent.putExtra("sender", sender);
        		intent.putExtra("folder_id", folderID);
        		intent.putExtra("folder_name", folderName);
        		
        		ActivityHelper.startActivity(intent, spamFolderView);
			}
		});
	}
    
    @Override
    protected void onResume() {
    	
    	// Reloading on every resume picks up changes made in screens opened from here, such as a
    	// deleted or moved thread.
    	updateView();
    	
    	// Spam notifications are cleared whenever this folder comes to the front.
    	cancelPostmanNotifications();
    	
    	if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT())
    	{
    		
    		// On KitKat and above at most one notice is shown per resume: the KitKat notice until
    		// it is marked seen, and only then the clean inbox notice.
    		PostmanService.defaultAppNotify(this);
    		
    		if(!hasSeenKitKatMessage())
    			showKitKatMessage();
    		else if(!hasSeenCleanInboxMessage())
    			showCleanInboxMessage();
    			
    	}
    	
        super.onResume();
    }

    /**
     * Both buttons mark the notice as seen; dismissing it with back sets no flag, so it appears
     * again on the next resume.
     */
    private void showKitKatMessage() {
		
    	new AlertDialog.Builder(this)        
    		.setTitle("Important Notice")
    		.setMessage("In order for Postman to be compatible on Android 4.4+ devices the following changes have been made: \n\n" +
    				"1) Postman displays all SMS notifications including those from safe senders.\n" +
    				"Kindly permanently disable SMS notifications in your current SMS app (i.e Messaging or Hangouts) to prevent " +
    				"getting notified twice for a new message. This can be done from the Settings Screen of your SMS app.\n\n" +
    				"2) To perform certain actions, Postman temporarily needs to be set as the Default SMS app. Setting Postman as the Default SMS app " +
    				"has no side effects whatsoever. Once the action has completed you will be prompted to revert back to your SMS app.\n\n" +
    				"3) The Clean Inbox feature will smartly detect spam in your inbox and move them to Postman. Don't worry, your messages will never be deleted " +
    				"without your confirmation.\n\n" +
    				"4) Please go through the step by step tutorial prior to using Postman. This tutorial can also be found under the Help Screen.\n\n" +
    				"Thank you")        	
    		.setPositiveButton("View tutorial", new DialogInterface.OnClickListener() {        
    				public void onClick(DialogInterface dialog, int which) {         
    						// The flag is saved before starting the browser intent, so it stays
    						// set even if no app can open the link and the exception is only
    						// logged.
    						try{
    							setSeenKitKatMessage();
    							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://tutorial-site.example/tutorial")));
    							dialog.dismiss();
    						}catch(Exception e){
    							e.printStackTrace();
    						}
    				}
			})
    		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {        
    				public void onClick(DialogInterface dialog, int which) {         
    					setSeenKitKatMessage();
    				}
    		})
    		.setIcon(android.R.drawable.ic_dialog_alert)        
    		.show();
	}
    
    /**
     * Same pattern as the KitKat notice, with its own seen flag.
     */
    private void showCleanInboxMessage() {
		
    	new AlertDialog.Builder(this)        
    		.setTitle("Whats new?")
    		.setMessage("1) Clean your inbox right from the home screen with Postman's all new widget. This can be added from the Widget section.\n\n" +
    				"2) Tired of the sticky spam notification? Now you can turn if off from the settings screen\n\n" +
    				"Tip: If you don't like to be notified of spam via a notification, turn off smart spam notifications from Postman's settings screen and start using the Clean Inbox widget to quickly clean your inbox")
    		.setPositiveButton("View tutorial", new DialogInterface.OnClickListener() {        
    				public void onClick(DialogInterface dialog, int which) {         
    						try{
    							setSeenCleanInboxMessage();
    							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=uQKKI3kWL4A")));
    							dialog.dismiss();
    						}catch(Exception e){
    							e.printStackTrace();
    						}
    				}
			})
    		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {        
    				public void onClick(DialogInterface dialog, int which) {         
    					setSeenCleanInboxMessage();
    				}
    		})
    		.setIcon(android.R.drawable.ic_dialog_alert)        
    		.show();
	}

	/**
	 * Deletes only this sender's thread within the current folder id.
	 */
	private void deleteMessageThread(final String sender) {
		
		mPostmanDataStore.deleteMessageThread(sender, folderID);
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.spam_folder_context_menu, menu);
                
        menu.setHeaderTitle(((SpamFolderRow) folderSummaryRowAdapter.getItem((int) info.id)).getSendersName());
    }
    
    /**
     * Safe to call from any thread: the reload and adapter update are posted to the UI thread, and
     * each call reads a fresh summary for folderID.
     */
    public void updateView(){
    	
    	runOnUiThread(new Runnable() {
        	public void run() {
        		List<SpamFolderRow> newFolderSummary = mPostmanDataStore.getFolderSummary(folderID);
            	folderSummaryRowAdapter.notifyDataSetChanged(newFolderSummary);
        	}
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	// Every case breaks and falls through to super, so the return value always comes from the
    	// framework.
    	switch (item.getItemId()) {
    	
    	case R.id.spam_folder_menu_manage_trusted_senders:
			showManageTrustedSendersView();
    		break;
    		
    	case R.id.spam_folder_menu_mark_all_threads_read:
			
    		markAllMessageThreadsAsRead();
			break;
			
    	case R.id.upgrade_premium:
    		showUpgradeToPremiumView();
    		break;
			
		case R.id.spam_folder_menu_delete_all_threads:
			deleteAllMessageThreads();
	        break;      
	           
		case R.id.spam_folder_menu_postman_stats:
			showStatsView();
	        break;
	        
		case R.id.spam_folder_menu_filter_settings:
			showFilterSettingsView();
			break;
			
	    case R.id.spam_folder_menu_help:
			showHelpView();
			break;
			
		case R.id.spam_folder_menu_about:
			showAboutView();
	        break;
	        
		case R.id.spam_folder_menu_default_app_toggle:
			toggleDefaultApp();
			break;
			
		case R.id.clean_inbox:
			cleanInbox();
			break;
			
		default:
			break;
    	}
    	
        return super.onOptionsItemSelected(item);
    }

    /**
     * When this app is the default SMS app the clean runs on a background thread behind a progress
     * dialog that is dismissed when it ends; otherwise CleanInboxActivity is started on top to
     * handle it.
     */
    private void cleanInbox() {
    	
    	if(new DefaultSMSApp(this).isPostman()){
    		
    		final ProgressDialog progressDialog = initProgressDialog();
    		
    		progressDialog.show();
			
			try{
				Thread mThread = new Thread(){
					public void run(){
						
						InboxCleaner.clean(getActivity(), progressDialog);
						
						progressDialog.dismiss();
					}
				};
				
	        	mThread.start();
			}catch(Exception e){
				e.printStackTrace();
			}
    	}
    	else
    		ActivityHelper.startActivityOnTop(new Intent(this, CleanInboxActivity.class), this);
		
	}

	@Override
	public Activity getActivity() {
    	return this;
    }
    
    /**
     * Same setup as the moving dialog, differing only in its title.
     */
    private ProgressDialog initProgressDialog() {
		
		ProgressDialog progress = new ProgressDialog (this);
  	    	   
	    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
	    if(AndroidVersionDetector.isGreaterThanOrEqual_HONEYCOMB()){
			progress.setProgressNumberFormat(null);
			progress.setIndeterminate(true);
	    }
	    
		progress.setTitle("Cleaning your SMS inbox");    
		progress.setMessage("Please wait ...");      
		progress.setCancelable(false);

		return progress;
	}

	/**
	 * If this app is currently the default it asks to switch back to the recorded real default,
	 * otherwise it asks to become the default; an empty package name leads to the wireless
	 * settings screen instead of the system change-default prompt.
	 */
	private void toggleDefaultApp() {

		String packageName = "";
		
		if(new DefaultSMSApp(this).isPostman())
			packageName = PostmanService.getRealDefaultSMSAppPackageName();
		else
			packageName = getPackageName();
		
		if(!"".equals(packageName)) {
			
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
	        startActivity(intent);
		}
		else {
			
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
			startActivity(intent);
		}
		
	}

	/**
	 * Statistics are premium only; free users get an upgrade dialog whose upgrade button is
	 * tracked and opens the store listing.
	 */
	private void showStatsView() {
		
    	PostmanApplication.sendScreenViewToAnalytics(this, "Menu-Statistics-Click");
		
		if(!PostmanPremium.isInstalled(this)) {
			
			CustomDialog.showDialogWithTwoButtons(this, "Statistics", "This is a premium feature", "Upgrade Now", "Cancel", 
					new CustomDialogEvent() {
						@Override
						public void click() {	
							PostmanApplication.sendScreenViewToAnalytics(getActivity(), "Menu-Statistics-UpgradePremiumClick");
							openPostmanPremiumOnGooglePlay();						
						}
					}, 
					new CustomDialogEvent() {
						@Override
						public void click() {
						}
					}
					, null);
			
		}else{
			new StatsDialog(this).showStatsDialog();
		}
		
	}
	
	private void showUpgradeToPremiumView() {
		
		PostmanApplication.sendScreenViewToAnalytics(this, "Menu-UpgradeOptionClicked");
		openPostmanPremiumOnGooglePlay();
	}

	/**
	 * Tries the store app's link first; if starting that activity throws, it falls back to the web
	 * listing.
	 */
	private void openPostmanPremiumOnGooglePlay() {
		
		try{
			openMarketPlaceApp("market://details?id=com.ralvalix.apps.messageclient.postmanpremiumkey");
		}catch(Exception e){
			openMarketPlaceInBrowser("http://market.android.com/details?id=com.ralvalix.apps.messageclient.postmanpremiumkey");
		}
	}

	/**
	 * Both openers just fire an ACTION_VIEW intent; they differ only in the URL the caller passes.
	 */
	protected void openMarketPlaceApp(String url) {
		
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	protected void openMarketPlaceInBrowser(String url) {
		
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private void showAboutView() {
		
		ActivityHelper.startActivity(new Intent(this, AboutView.class), this);
	}

	private void showFilterSettingsView() {

		ActivityHelper.startActivity(new Intent(this, SettingsView.class), this);
	}

	private void showHelpView() {
		
		ActivityHelper.startActivity(new Intent(this, HelpView.class), this);
	}
	
	private void showManageTrustedSendersView() {
		
		ActivityHelper.startActivity(new Intent(this, ManageTrustedSendersView.class), this);
	}
	
	/**
	 * Marks every thread in this folder as read only after confirmation, then refreshes.
	 */
	private void markAllMessageThreadsAsRead() {
		
		CustomDialog.showDialogWithTwoButtons(this, 
				"Mark all as Read", 
				"All threads will be marked as Read." , 
				"Continue", 
				"Cancel", 
				new CustomDialogEvent() {
					@Override
					public void click() {
						
						mPostmanDataStore.markAllMessageThreadsAsRead(folderID);
						updateView();
					}
				},
				new CustomDialogEvent() {	
					@Override
					public void click() {
						
					}
				},
				getResources().getDrawable(android.R.drawable.ic_dialog_alert));
    }
	
	/**
	 * Deletes every thread in this folder only after confirmation, then refreshes.
	 */
	private void deleteAllMessageThreads() {
		
		CustomDialog.showDialogWithTwoButtons(this, 
				"Delete", 
				"All threads will be deleted" , "Delete", "Cancel", 
				new CustomDialogEvent() {
					
					@Override
					public void click() {
						
						mPostmanDataStore.deleteAllMessageThreads(folderID);
						updateView();
					}
				}, 
				new CustomDialogEvent() {
					
					@Override
					public void click() {
						
					}
				},
				getResources().getDrawable(android.R.drawable.ic_dialog_alert));
	}

	/**
	 * Only MESSAGE_ADDED_TO_FOLDER is handled; a missing "folder_id" extra reads as -1, and the
	 * list refreshes only when the id equals this screen's folderID.
	 */
	@Override
	public void onPostmanEvent(Intent intent) {
		
		if(intent.getAction().equals(PostmanEvents.MESSAGE_ADDED_TO_FOLDER.toString())) {
			
			// This local shadows the field, which is why the comparison uses this.folderID.
			int folderID = intent.getIntExtra("folder_id", -1);
			
			if(folderID == this.folderID)
				updateView();
		}	
	}

	@Override
	public Context getContext() {
		return this;
	}
	
	/**
	 * Cleared on every resume, since the user is now looking at the spam list.
	 */
	public void cancelPostmanNotifications() {

		NotificationHelper.cancelAllSpamNotifications(this);
	}
	
	/**
	 * Back finishes the activity and reports the key as consumed; other keys return false without
	 * calling super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean eventConsumed = false;
			
		switch (keyCode) {
		
			case KeyEvent.KEYCODE_BACK:{
				finish();
				eventConsumed = true;
				break;
			}
	
			default:
				break;
		}
	
		return eventConsumed;
	}
	
	/**
	 * Defaults to 0 when the key was never written.
	 */
	private int getNumberOfNewMessagesMovedToSpamForUpgradeScreen() {
		return getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE)
				.getInt(NUMBER_NEW_MESSAGE_MOVED_TO_SPAM_FOR_UPGRADE_SCREEN,0);
	}
	
	/**
	 * Flag written by setSeenKitKatMessage; false until either button of the KitKat notice is
	 * pressed.
	 */
	private boolean hasSeenKitKatMessage(){
		return getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE)
				.getBoolean("kitkat-message", false);
	}
	
	/**
	 * Flag written by setSeenCleanInboxMessage; false until either button of that notice is
	 * pressed.
	 */
	private boolean hasSeenCleanInboxMessage(){
		return getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE)
				.getBoolean("clean-inbox-message", false);
	}
	
	/**
	 * Committed synchronously, so the flag is stored before the browser intent is started.
	 */
	private void setSeenKitKatMessage(){
		getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE).edit()
		.putBoolean("kitkat-message", true)
		.commit();
	}
	
	/**
	 * Committed synchronously, in the same way as the KitKat flag.
	 */
	private void setSeenCleanInboxMessage(){
		getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, MODE_PRIVATE).edit()
		.putBoolean("clean-inbox-message", true)
		.commit();
	}
	
}
