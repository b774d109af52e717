/*
 * Lists the senders stored in the shared PostmanDatastore and shows a banner ad. The user removes
 * one sender by long-pressing a row and using the context menu, or removes all of them from the
 * options menu, and either way confirms in a dialog. onCreate builds the adapter from the store's
 * current list. After each confirmed removal, and on every resume, updateView reads a fresh list
 * from the store into the adapter. The back key opens SpamFolderView instead of taking the default
 * path, and the ad provider is told to stop loading on pause and is destroyed with the activity.
 */
package com.ralvalix.apps.messageclient.postman.views.trustedsenders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.ActivityHelper;
import com.ralvalix.apps.messageclient.postman.BannerAdProvider;
import com.ralvalix.apps.messageclient.postman.CustomDialog;
import com.ralvalix.apps.messageclient.postman.CustomDialogEvent;
import com.ralvalix.apps.messageclient.postman.PostmanApplication;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.views.PostmanView;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

public class ManageTrustedSendersView extends Activity implements PostmanView {

    private ListView manageListView = null;

    private ManageTrustedSendersRowAdapter manageWhitelistRowAdapter = null;

    private PostmanDatastore mPostmanDataStore = null;
    private BannerAdProvider bannerAdProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((PostmanApplication) getApplication()).getTracker(PostmanApplication.TrackerName.APP_TRACKER);

        // The layout must be set before initializeView and showAds, since both look up views by id
        // in it.
        setContentView(R.layout.manage_trusted_senders_view);
        initializeView();
        showAds();
    }

    private void showAds() {
        bannerAdProvider  = new BannerAdProvider(this, R.id.ad_trustedsenders_view);
        bannerAdProvider.showAds();
    }


    private void initializeView() {
        setTitle("Postman > Trusted Senders");
        // Removals in the dialogs below go through this same store reference, and the list is read
        // back from it afterwards.
        mPostmanDataStore = PostmanDatastore.getInstance(this);
        manageWhitelistRowAdapter = new ManageTrustedSendersRowAdapter(this,
                mPostmanDataStore.getTrustedSenders());

        manageListView = (ListView) findViewById(R.id.manage_trusted_senders_listview);
        manageListView.setAdapter(manageWhitelistRowAdapter);
        // With no senders the ListView hides itself and shows this text view instead.
        manageListView.setEmptyView(findViewById(R.id.whitelist_empty_text));
        // Registering makes a long press on a row call onCreateContextMenu, and the chosen item
        // then reaches onContextItemSelected.
        registerForContextMenu(manageListView);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is the pressed row. The name is final so the dialog callback can still use
        // it after this method has returned.
        final String sender = manageWhitelistRowAdapter.getItem(info.position).getSendersName();
        if (item.getItemId() == R.id.manage_trusted_senders_context_menu_remove_sender) {

            CustomDialog.showDialogWithTwoButtons(this, "Trusted Senders",
                    "Remove " + sender + " from the trusted senders list?", "Yes", "Cancel",
                    new CustomDialogEvent() {
                        @Override
                        public void click() {
                            // Runs only when Yes is chosen. The store is changed first, then
                            // updateView reloads the adapter from it so the row disappears.
                            mPostmanDataStore.removeTrustedSender(sender);
                            updateView();
                        }
                    },
                    new CustomDialogEvent() {
                        // Cancel leaves the list unchanged.
                        @Override
                        public void click() {
                        }
                    }, getResources().getDrawable(
                            android.R.drawable.ic_dialog_alert));
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem removeAll = menu
                .findItem(R.id.manage_trusted_senders_view_menu_remove_all);
        // Hides Remove all whenever the adapter has no rows; BaseAdapter.isEmpty is true when
        // getCount returns zero.
        removeAll.setVisible(!this.manageWhitelistRowAdapter.isEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        inflater.inflate(R.menu.manage_trusted_senders_context_menu, menu);
        // The header names the sender whose row was long-pressed, found by the position in the
        // menu info.
        menu.setHeaderTitle(manageWhitelistRowAdapter.getItem(info.position)
                .getSendersName());
    }

    public void updateView() {
        // The adapter update is posted to the UI thread, so updateView may be called from any
        // thread; when called on the UI thread the Runnable runs at once.
        ManageTrustedSendersView.this.runOnUiThread(new Runnable() {
            public void run() {
                // A new list is fetched from the store each time rather than editing the old one,
                // then swapped into the adapter.
                manageWhitelistRowAdapter.notifyDataSetChanged(
                        mPostmanDataStore.getTrustedSenders());
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_trusted_senders_view_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The dialog does not block. break runs right after the dialog is shown, and the
            // removal happens later in the Yes callback.
            case R.id.manage_trusted_senders_view_menu_remove_all:
                CustomDialog.showDialogWithTwoButtons(this, "Trusted Senders",
                        "Remove all senders from the trusted senders list?", "Yes", "Cancel",
                        new CustomDialogEvent() {
                            @Override
                            public void click() {
                                removeAllTrustedSenders();
                                updateView();
                            }
                        },
                        new CustomDialogEvent() {
                            @Override
                            public void click() {
                            }
                        }, getResources().getDrawable(
                                android.R.drawable.ic_dialog_alert));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void removeAllTrustedSenders() {
        mPostmanDataStore.removeAllTrustedSenders();
    }

    @Override
    protected void onResume() {
        // Reloading on each resume picks up changes made to the store while another screen was in
        // front.
        updateView();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        bannerAdProvider.destroy();
        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        boolean handled = false;
        // Back opens SpamFolderView through ActivityHelper and reports the key as handled, so the
        // default back behaviour is skipped. Other keys report not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityHelper.startActivity(new Intent(this,
                    SpamFolderView.class), this);
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        // The null check covers a pause that comes before showAds has created the provider.
        if (bannerAdProvider != null) {
            bannerAdProvider.stopLoading();
        }
        super.onPause();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported to Google Analytics in pairs, each after the matching super
        // call.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
