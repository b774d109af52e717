/*
 * Drives clean-inbox from the spam folder menu, from CleanInboxActivity and from the home screen
 * widget, and checks the sticky notification, all against the fake SMS store that a fresh Phone
 * installs. Each test fills the same inbox with fillInbox. In it, VM-SHOP's two messages and the
 * unknown +15550199 count as three threats, while Bob's message and the one from the number
 * written to stay, so a finished cleanup leaves 2 of 5 inbox messages. Work the app does on its
 * own threads is awaited with Phone.waitUntil or waitFor and never taken as done when a call
 * returns.
 */
package com.ralvalix.apps.messageclient.postman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;
import com.ralvalix.apps.messageclient.postman.service.PostmanService;
import com.ralvalix.apps.messageclient.postman.views.CleanInboxActivity;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import phone.SmsStore;

/** Clean inbox, its widget and the sticky notification. */
@RunWith(RobolectricTestRunner.class)
public class CleanInboxTest {
    private static final String MESSAGING = "com.example.messaging";
    private static final long TIME = 1765000000000L;
    /**
     * A new Phone per test instance resets the app's singletons and installs empty stores, so
     * tests never see each other's messages.
     */
    private final Phone phone = new Phone();

    /** Two SMS from VM-SHOP and one from an unknown number (spam), one from Bob and one from a number written to. */
    private void fillInbox() {
        phone.returningUser();
        phone.addContact("Bob", "+15550100");
        phone.putSms(SmsStore.INBOX, "VM-SHOP", "Sale", TIME);
        phone.putSms(SmsStore.INBOX, "VM-SHOP", "More sale", TIME + 1000);
        phone.putSms(SmsStore.INBOX, "+15550199", "Loan offer", TIME + 2000);
        phone.putSms(SmsStore.INBOX, "+15550100", "Hi, Bob here", TIME + 3000);
        phone.putSms(SmsStore.INBOX, "+15550177", "See you", TIME + 4000);
        // This sent message makes +15550177 a number written to; the tests expect its inbox
        // message to stay out of spam.
        phone.putSms(SmsStore.SENT, "+15550177", "Sure", TIME + 5000);
    }

    private List<PostmanMessage> spam(String sender) {
        PostmanDatastore datastore = PostmanDatastore.getInstance(phone.app);
        // Reads what the datastore holds for one sender in the spam folder, not what the SMS store
        // holds.
        return datastore.getMessages(sender, datastore.getSpamFolder().getFolderID());
    }

    @Test
    public void cleaningFromTheFolderMovesOnlyFlaggedThreadsAndCopiesNothingTwice() {
        fillInbox();
        phone.setDefaultSmsApp(Phone.PACKAGE);
        PostmanDatastore datastore = PostmanDatastore.getInstance(phone.app);
        // The folder already holds VM-SHOP's "Sale", stamped a minute later than the inbox copy.
        // After cleaning, VM-SHOP has 2 entries rather than 3, so the same sender and body is not
        // stored twice even though the time differs.
        datastore.putMessage(datastore.getSpamFolder().getFolderID(), "VM-SHOP", "Sale", TIME + 60000);
        SpamFolderView folder = Robolectric.buildActivity(SpamFolderView.class).setup().get();

        shadowOf(folder).clickMenuItem(R.id.clean_inbox);
        // Cleaning runs off the main thread; the inbox dropping from 5 to 2 is the sign that it
        // has finished.
        phone.waitUntil(() -> phone.inboxCount(null) == 2);
        assertEquals(2, spam("VM-SHOP").size());
        assertEquals(1, spam("+15550199").size());
        assertTrue(spam("+15550100").isEmpty());
        assertTrue(spam("+15550177").isEmpty());
        ListView list = folder.findViewById(R.id.spam_folder_listview);
        // Two rows, one per spam sender (VM-SHOP and +15550199), whatever number of messages each
        // holds.
        assertEquals(2, list.getAdapter().getCount());
    }

    /** The SMS store, keeping each cursor it hands out. */
    public static class WatchedSmsStore extends SmsStore {
        /**
         * Static because Robolectric creates the provider instance itself; synchronized because
         * the app queries from worker threads while the test thread reads the list.
         */
        static final List<Cursor> cursors = Collections.synchronizedList(new ArrayList<Cursor>());

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void cleaningAndMovingBackCloseEveryCursorOfTheSmsStore() {
        WatchedSmsStore.cursors.clear();
        // Replaces the plain SmsStore that Phone's constructor registered under the same
        // authority, so every query the app makes goes through the watched store.
        Robolectric.setupContentProvider(WatchedSmsStore.class, "sms");
        fillInbox();
        phone.setDefaultSmsApp(Phone.PACKAGE);
        SpamFolderView folder = Robolectric.buildActivity(SpamFolderView.class).setup().get();
        shadowOf(folder).clickMenuItem(R.id.clean_inbox);
        phone.waitUntil(() -> phone.inboxCount(null) == 2);
        // Marks the row at position 0 as not spam and answers the dialog that follows with its
        // negative button; the wait below for +15550199 to leave spam shows that the row was that
        // sender's.
        folder.onContextItemSelected(Phone.contextItem(R.id.spam_folder_context_menu_mark_not_spam, 0));
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        phone.waitUntil(() -> spam("+15550199").isEmpty());
        // One more second lets any late work of the move close its cursors before they are
        // checked.
        phone.waitFor(Duration.ofSeconds(1));

        // More than 3 cursors shows that the cleanup and the move back really queried the store,
        // so the loop below has something to check.
        assertTrue(WatchedSmsStore.cursors.size() > 3);
        for (Cursor cursor : WatchedSmsStore.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    private ActivityController<CleanInboxActivity> cleanInboxActivity() {
        // The from_widget extra opens the activity the way the widget's tap does, as the widget
        // test checks through buildCleanInboxPendingIntent.
        return Robolectric.buildActivity(CleanInboxActivity.class, new Intent().putExtra("from_widget", true)).setup();
    }

    /** The request the activity makes from its worker thread, after its pauses of 500 ms. */
    private ShadowActivity.IntentForResult request(Activity activity) {
        // Up to 100 looks, each advancing the looper clock 600 ms (longer than one 500 ms pause),
        // give the request at most 60 s of simulated time to appear; the result is null if it
        // never does.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            phone.waitFor(Duration.ofMillis(600));
        }
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void theActivityExplainsAsksForTheRoleCleansAndHandsItBack() {
        fillInbox();
        phone.setDefaultSmsApp(MESSAGING);
        CleanInboxActivity cancelled = cleanInboxActivity().get();
        // MESSAGING is the default app, so the activity first explains itself in this dialog;
        // declining the dialog finishes the activity without asking for the role.
        assertEquals("Clean SMS Inbox", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());

        ActivityController<CleanInboxActivity> controller = cleanInboxActivity();
        phone.press(DialogInterface.BUTTON_POSITIVE);
        // Accepting leads to a request that the system make this app the default SMS app.
        ShadowActivity.IntentForResult becomeDefault = request(controller.get());
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, becomeDefault.intent.getAction());
        assertEquals(Phone.PACKAGE, becomeDefault.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // The role is granted before the result is delivered, as the system would do it, and the
        // pause and resume around receiveResult follow the lifecycle of an activity coming back
        // from the system's dialog.
        phone.setDefaultSmsApp(Phone.PACKAGE);
        controller.pause();
        shadowOf(controller.get()).receiveResult(becomeDefault.intent, Activity.RESULT_OK, null);
        controller.resume();
        // With the role held, the cleanup runs and ends in a second request that hands the role
        // back to MESSAGING, the app that held it before.
        ShadowActivity.IntentForResult handBack = request(controller.get());
        // 5 inbox messages less the 3 threats leave 2.
        assertEquals(2, phone.inboxCount(null));
        assertEquals(MESSAGING, handBack.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // Once MESSAGING is the default again, the result sends the user to the spam folder and
        // the activity finishes.
        phone.setDefaultSmsApp(MESSAGING);
        shadowOf(controller.get()).receiveResult(handBack.intent, Activity.RESULT_OK, null);
        assertEquals(SpamFolderView.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void resumingWhileTheCleanupRunsStartsNoSecondOne() {
        fillInbox();
        phone.setDefaultSmsApp(Phone.PACKAGE);
        // The app is already the default and the previous app is set by hand. With the
        // kitkat-message-clean-activity flag set, these tests expect the activity's request
        // without any dialog being pressed.
        PostmanService.realDefaultSMSAppPackageName = MESSAGING;
        phone.preferences().edit().putBoolean("kitkat-message-clean-activity", true).commit();
        ActivityController<CleanInboxActivity> controller = cleanInboxActivity();
        // A pause and resume right after the start is the moment a second cleanup could begin.
        controller.pause().resume();

        assertEquals(MESSAGING, request(controller.get()).intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // Three more seconds pass with no new request, and VM-SHOP still has 2 spam entries rather
        // than 4, so only one cleanup ran.
        phone.waitFor(Duration.ofSeconds(3));
        assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult());
        assertEquals(2, spam("VM-SHOP").size());
    }

    @Test
    public void aRefusedRoleShowsTheNoticeAndFinishes() {
        fillInbox();
        phone.setDefaultSmsApp(MESSAGING);
        phone.preferences().edit().putBoolean("kitkat-message-clean-activity", true).commit();
        CleanInboxActivity activity = cleanInboxActivity().get();

        // The role request is refused: the toast explains why, the activity finishes, and all 5
        // inbox messages stay.
        shadowOf(activity).receiveResult(request(activity).intent, Activity.RESULT_CANCELED, null);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.not_default_app_text);
        assertTrue(toast.getText().toString().startsWith("Postman must be the Default SMS App"));
        assertTrue(activity.isFinishing());
        assertEquals(5, phone.inboxCount(null));
    }

    /** The widget's views after its background count, as the home screen shows them. */
    private View widget() {
        RemoteViews views = new RemoteViews(Phone.PACKAGE, R.layout.clean_inbox_widget_layout);
        // Runs the widget's count the way its provider would and waits for the AsyncTask to finish
        // before the views are applied.
        CleanInboxWidgetAsync count = new CleanInboxWidgetAsync(views, phone.app);
        count.execute();
        phone.waitUntil(() -> count.getStatus() == AsyncTask.Status.FINISHED);
        // Applying the RemoteViews inflates real views, so visibility and text can be read as the
        // home screen would show them.
        return views.apply(phone.app, null);
    }

    @Test
    public void theWidgetShowsTheThreatCountOrACleanInboxAndItsTapsOpenTheScreens() throws Exception {
        // With an empty inbox the clean state is visible and the dirty state is gone.
        phone.returningUser();
        View clean = widget();
        assertEquals(View.VISIBLE, clean.findViewById(R.id.inbox_clean).getVisibility());
        assertEquals(View.GONE, clean.findViewById(R.id.inbox_dirty).getVisibility());

        fillInbox();
        View dirty = widget();
        assertEquals(View.GONE, dirty.findViewById(R.id.inbox_clean).getVisibility());
        assertEquals(View.VISIBLE, dirty.findViewById(R.id.inbox_dirty).getVisibility());
        // The 3 threats, padded with two spaces on each side.
        assertEquals("  3  ", ((TextView) dirty.findViewById(R.id.threats_message)).getText().toString());

        // Sending the pending intents stands in for taps: the widget's main area opens
        // CleanInboxActivity with from_widget set, and its button opens the spam folder.
        CleanInboxWidget.buildCleanInboxPendingIntent(phone.app).send();
        Intent cleanInbox = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(CleanInboxActivity.class.getName(), cleanInbox.getComponent().getClassName());
        assertTrue(cleanInbox.getBooleanExtra("from_widget", false));
        CleanInboxWidget.buildButtonPendingIntent(phone.app).send();
        assertEquals(SpamFolderView.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theStickyNotificationListsInboxSpamUntilCleanedOrSilenced() throws Exception {
        fillInbox();
        phone.receiveSms("+15550100", "Dinner?");
        // After an SMS from a contact arrives, notification 911 lists the 3 spam messages still in
        // the inbox.
        Notification sticky = phone.notification(911);
        assertEquals("Spam in your Inbox", sticky.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] lines = sticky.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(3, lines.length);
        assertEquals("VM-SHOP : Sale", lines[0].toString());
        assertEquals("3 threats detected. Tap to clean", sticky.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(CleanInboxActivity.class.getName(), shadowOf(sticky.contentIntent).getSavedIntent().getComponent().getClassName());

        // A duration of -1 leaves no notification after the next SMS; 0 lets it come back.
        phone.preferences().edit().putString("smart_notification_duration_pref_key", "-1").commit();
        phone.receiveSms("+15550100", "Lunch?");
        assertNull(phone.notification(911));

        phone.preferences().edit().putString("smart_notification_duration_pref_key", "0").commit();
        phone.receiveSms("+15550100", "Tea?");
        assertNotNull(phone.notification(911));
        phone.setDefaultSmsApp(Phone.PACKAGE);
        // Cleaning from the folder menu and then allowing 5 s of delayed work clears the
        // notification once the inbox has no spam left.
        shadowOf(Robolectric.buildActivity(SpamFolderView.class).setup().get()).clickMenuItem(R.id.clean_inbox);
        phone.waitUntil(() -> phone.inboxCount(null) == 2);
        phone.waitFor(Duration.ofSeconds(5));
        assertNull(phone.notification(911));
    }
}
