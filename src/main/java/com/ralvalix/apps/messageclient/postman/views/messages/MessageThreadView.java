/*
 * Activity that lists every message from one sender in one folder. The sender, folder id and
 * folder name come from the launching intent. Messages are loaded from PostmanDatastore, the
 * thread is marked read, and the list reloads on resume and whenever a matching
 * MESSAGE_ADDED_TO_FOLDER event arrives. A MESSAGE_MOVED_TO_INBOX event or the Back key opens
 * SpamFolderView. The "not spam" menu item either asks the user to make the app the default SMS
 * app or moves the thread to the inbox on a worker thread, with or without whitelisting the
 * sender.
 */
package com.ralvalix.apps.messageclient.postman.views.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.ActivityHelper;
import com.ralvalix.apps.messageclient.postman.AndroidVersionDetector;
import com.ralvalix.apps.messageclient.postman.BannerAdProvider;
import com.ralvalix.apps.messageclient.postman.CustomDialogEvent;
import com.ralvalix.apps.messageclient.postman.DefaultSMSApp;
import com.ralvalix.apps.messageclient.postman.InHouseImageManager;
import com.ralvalix.apps.messageclient.postman.MessageClassificationHelper;
import com.ralvalix.apps.messageclient.postman.PostmanApplication;
import com.ralvalix.apps.messageclient.postman.PostmanEventSubscriberHelper;
import com.ralvalix.apps.messageclient.postman.PostmanEvents;
import com.ralvalix.apps.messageclient.postman.PostmanEventsSubscriber;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;
import com.ralvalix.apps.messageclient.postman.views.PostmanView;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

import java.util.ArrayList;
import java.util.List;

/**
 * View showing the set of messages in a thread
 *
 */
public class MessageThreadView extends Activity implements
        PostmanEventsSubscriber, PostmanView {
    /**
     * Taken from the "folder_id" extra, or -1 when that extra is absent. onPostmanEvent compares
     * it with the folder id carried by each event.
     */
    private int folderID;
    private ListView messageThreadListView = null;
    private String sender;
    private String folderName;
    private PostmanEventSubscriberHelper postmanEventSubscriberHelper = null;
    private PostmanDatastore mPostmanDatastore = null;
    private MessageThreadRowAdapter messageThreadRowAdapter;
    private BannerAdProvider bannerAdProvider;
    private InHouseImageManager inHouseImageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((PostmanApplication) getApplication()).getTracker(
                PostmanApplication.TrackerName.APP_TRACKER);
        // Devices at FROYO or later get a separate layout. Both layouts must contain
        // message_thread_listview and ad_message_view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            setContentView(R.layout.message_thread_view_2_2_above);
        } else {
            setContentView(R.layout.message_thread_view);
        }
        // initializeView reads sender, folderID and the datastore, so initializeVariables must run
        // first. showAds looks up ad_message_view, so it must run after setContentView.
        initializeVariables();
        initializeView();
        showAds();
    }

    /**
     * Called only from initializeView, and only when the thread has more than two messages.
     */
    private void showInHouseImages() {
        inHouseImageManager = new InHouseImageManager(this);
        this.inHouseImageManager.showImage();
    }

    private void showAds() {
        this.bannerAdProvider = new BannerAdProvider(this,
                R.id.ad_message_view);
        this.bannerAdProvider.showAds();
    }


    private void initializeVariables() {
        sender = getIntent().getStringExtra("sender");
        folderID = getIntent().getIntExtra("folder_id", -1);
        folderName = getIntent().getStringExtra("folder_name");
        // Subscribes this activity to exactly the two event kinds that onPostmanEvent handles.
        // onDestroy unregisters it.
        postmanEventSubscriberHelper = new PostmanEventSubscriberHelper(this, new ArrayList<PostmanEvents>() {
            {
                add(PostmanEvents.MESSAGE_ADDED_TO_FOLDER);
                add(PostmanEvents.MESSAGE_MOVED_TO_INBOX);
            }
        });
        mPostmanDatastore = PostmanDatastore.getInstance(this);
    }

    private void initializeView() {
        setTitle("Postman > " + sender);
        messageThreadListView = (ListView) findViewById(R.id.message_thread_listview);
        List<PostmanMessage> messages = mPostmanDatastore.getMessages(sender,
                folderID);
        messageThreadRowAdapter = new MessageThreadRowAdapter(messages, this);
        // The read mark is applied by sender alone, not by folder.
        mPostmanDatastore.markMessageThreadAsRead(sender);
        messageThreadListView.setAdapter(messageThreadRowAdapter);
        // A thread of 3 messages shows the in-house images; a thread of 2 does not.
        if (messages.size() > 2) {
            showInHouseImages();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onResume() {
        // The list is reloaded every time the activity returns to the front, so messages stored
        // while it was paused appear.
        updateView();
        super.onResume();
    }

    /* (non-Javadoc)
     * @see com.ralvalix.apps.messageclient.postman.views.PostmanView#updateView()
     */
    @Override
	public void updateView() {
        // The reload and the read mark are posted to the UI thread, so the adapter changes there
        // wherever updateView is called from. The datastore query therefore also runs on the UI
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageThreadRowAdapter
                        .notifyDataSetChanged(mPostmanDatastore.getMessages(
                                sender, folderID));
                mPostmanDatastore.markMessageThreadAsRead(sender);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The helper is unregistered before the reference is dropped, so no further events reach
        // this finishing activity.
        postmanEventSubscriberHelper.unRegister();
        postmanEventSubscriberHelper = null;
        if (this.bannerAdProvider != null) {
            this.bannerAdProvider.destroy();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see com.ralvalix.apps.messageclient.postman.views.PostmanView#getContext()
     */
    @Override
	public Context getContext() {
        return this;
    }

    /* (non-Javadoc)
     * @see com.ralvalix.apps.messageclient.postman.views.PostmanView#getActivity()
     */
    @Override
	public Activity getActivity() {
        return this;
    }

    /* (non-Javadoc)
     * @see com.ralvalix.apps.messageclient.postman.PostmanEventsSubscriber#onPostmanEvent(android.content.Intent)
     */
    @Override
    public void onPostmanEvent(Intent intent) {
        // Actions are matched against the enum constants' string forms.
        if (intent.getAction().equals(
                PostmanEvents.MESSAGE_ADDED_TO_FOLDER.toString())) {
            int folderID = intent.getIntExtra("folder_id", -1);
            // This local shadows the field. Both default to -1, so an event without "folder_id"
            // still refreshes a view that was opened without one.
            if (folderID == this.folderID) {
                updateView();
            }
        } else if (intent.getAction().equals(
                PostmanEvents.MESSAGE_MOVED_TO_INBOX.toString())) {

            // Any move to the inbox sends the user to the spam folder view, whatever the moved
            // thread's sender.
            ActivityHelper.startActivity(new Intent(this.getContext(),
                    SpamFolderView.class), this.getActivity());
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.message_thread_view_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Only the not-spam item is handled here; every item is still passed to super afterwards.
        switch (item.getItemId()) {
            case R.id.message_thread_view_menu_mark_not_spam:
                this.classifyThreadAsNotSpam(sender);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing is moved while the version check fails on KitKat or later. In that case only the
     * custom toast is shown. Otherwise the two callbacks, the datastore, the folder id and the
     * progress dialog are all handed to MessageClassificationHelper.
     */
    private void classifyThreadAsNotSpam(final String sendersName) {
        // for Kitkat, we need to ask the user to make Postman the default app
        // before it can classify messages from this sender as not-spam
        if (AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()
                && !new DefaultSMSApp(MessageThreadView.this).isPostman()) {
            LayoutInflater inflater = getLayoutInflater();
            // The toast layout is inflated with the view found by not_default_app_layout_root as
            // its parent.
            View layout = inflater.inflate(R.layout.not_default_app_toast,
                    (ViewGroup) findViewById(R.id.not_default_app_layout_root));
            Toast toast = new Toast(MessageThreadView.this);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        } else {
            // The dialog is created here on the UI thread. The worker threads below only receive
            // it and pass it to the helper.
            final ProgressDialog progressDialog = initMovingToInboxProgressDialog();
            MessageClassificationHelper.classifyThreadAsNotSpam(sendersName,
                    this,

                    // whitelists the sender and moves the thread to the inbox
                    // if user clicks yes
                    new CustomDialogEvent() {
                        @Override
                        public void click() {
                            try {
                                // The whitelist and the move run on a new thread, off the UI
                                // thread. The sender is whitelisted before the move, and the
                                // navigation to the spam folder runs after both.
                                Thread mThread = new Thread() {
                                    public void run() {
                                        // add the sender to the white list so that
                                        // future messages from this sender aren't
                                        // treated as spam
                                        MessageClassificationHelper.addSenderToWhiteList(
                                                sendersName, mPostmanDatastore);
                                        try {
                                            MessageClassificationHelper
                                                    .moveThreadToInbox(
                                                            sendersName,
                                                            mPostmanDatastore,
                                                            MessageThreadView.this
                                                                    .getActivity(),
                                                            folderID,
                                                            progressDialog);

                                        } catch (Exception e) {
                                            // After a failed move the helper shows the not-moved
                                            // toast with the dialog. Execution still falls through
                                            // to the navigation below.
                                            MessageClassificationHelper.showMessageNotMovedToast(getActivity(), progressDialog);
                                        }
                                        // Runs whether the move succeeded or failed.
                                        ActivityHelper
                                                .startActivity(
                                                        new Intent(
                                                                getContext(),
                                                                SpamFolderView.class),
                                                        getActivity());
                                    }
                                };
                                mThread.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },

                    // moves the thread to the inbox without whitelisting the
                    // sender if user clicks no
                    new CustomDialogEvent() {
                        @Override
                        public void click() {
                            try {
                                // Same sequence as the yes path but without the whitelist step.
                                Thread mThread = new Thread() {
                                    public void run() {
                                        try {
                                            MessageClassificationHelper
                                                    .moveThreadToInbox(
                                                            sendersName,
                                                            mPostmanDatastore,
                                                            MessageThreadView.this
                                                                    .getActivity(),
                                                            folderID, progressDialog);
                                        } catch (Exception e) {
                                            MessageClassificationHelper.showMessageNotMovedToast(getActivity(), progressDialog);
                                        }
                                        ActivityHelper
                                                .startActivity(
                                                        new Intent(
                                                                getContext(),
                                                                SpamFolderView.class),
                                                        getActivity());
                                    }
                                };
                                mThread.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, mPostmanDatastore, folderID, progressDialog);
        }
    }

    /**
     * On Honeycomb or later the count text is hidden and the bar is indeterminate; earlier
     * versions keep the plain horizontal bar. The dialog cannot be cancelled, so the user cannot
     * dismiss it while the move runs.
     */
    private ProgressDialog initMovingToInboxProgressDialog() {
        ProgressDialog progress = new ProgressDialog(MessageThreadView.this);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        if (AndroidVersionDetector.isGreaterThanOrEqual_HONEYCOMB()) {
            progress.setProgressNumberFormat(null);
            progress.setIndeterminate(true);
        }
        progress.setTitle("Moving to your SMS inbox");
        progress.setMessage("Please wait ...");
        progress.setCancelable(false);
        return progress;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // Back opens SpamFolderView instead of the default back behaviour, and returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityHelper.startActivity(new Intent(this,
                    SpamFolderView.class), this);
            return true;
        }
        // Every other key returns false without calling super, reporting it as not handled here.
        return false;
    }

    @Override
    protected void onPause() {
        if (this.bannerAdProvider != null) {
            // Ad loading stops while the activity is paused.
            this.bannerAdProvider.stopLoading();
        }
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so Google Analytics sees each visible period
        // of this activity.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
