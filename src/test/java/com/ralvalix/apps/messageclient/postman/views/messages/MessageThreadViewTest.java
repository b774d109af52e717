/*
 * Opens MessageThreadView for a spam sender and checks what it shows, then exercises the Not Spam
 * flow, both from the thread's menu and from SpamFolderView's context menu. A move to the inbox
 * needs this app to hold the default SMS role. An untrusted sender first gets a trust question and
 * is then moved off the main thread, which is why those tests poll with phone.waitUntil. Outcomes
 * are read back from PostmanDatastore, the inbox count, the recovered total and the started
 * intents. A store that refuses every write checks that a failed move keeps the thread and tells
 * the user.
 */
package com.ralvalix.apps.messageclient.postman.views.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.Phone;
import com.ralvalix.apps.messageclient.postman.StatsDialog;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.views.trustedsenders.TrustedSender;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import phone.SmsStore;

/** Reading a thread, and moving it back to the inbox as not spam. */
@RunWith(RobolectricTestRunner.class)
public class MessageThreadViewTest {
    /**
     * A fixed base time keeps message times the same in every run; the messages are placed after
     * it in seconds or minutes.
     */
    private static final long TIME = 1765000000000L;
    private final Phone phone = new Phone();

    private MessageThreadView openThread(String sender) {
        // A thread is addressed by sender plus the spam folder's id, both passed as extras.
        Intent intent = new Intent(phone.app, MessageThreadView.class).putExtra("sender", sender)
                .putExtra("folder_id", datastore().getSpamFolder().getFolderID());
        return Robolectric.buildActivity(MessageThreadView.class, intent).setup().get();
    }

    private PostmanDatastore datastore() {
        return PostmanDatastore.getInstance(phone.app);
    }

    private boolean inSpam(String sender) {
        // A sender counts as in spam while the datastore still holds any of their messages in the
        // spam folder.
        return !datastore().getMessages(sender, datastore().getSpamFolder().getFolderID()).isEmpty();
    }

    @Test
    public void aThreadShowsEachMessageWithItsTimeAndAnUpgradePictureWhenLong() {
        phone.returningUser();
        phone.preferences().edit().putInt("total-sms-blocked", 7).commit();
        for (int i = 1; i <= 3; i++) {
            // Messages are a second apart, oldest first; row 0 below is Sale 1, so a thread lists
            // oldest first, unlike the folder's newest-first rows.
            phone.receiveSms("VM-SHOP", "Sale " + i, TIME + i * 1000);
        }
        MessageThreadView thread = openThread("VM-SHOP");

        assertEquals("Postman > VM-SHOP", thread.getTitle().toString());
        ListView list = thread.findViewById(R.id.message_thread_listview);
        View first = list.getAdapter().getView(0, null, list);
        // Each row shows the sender, a colon and the body, with a separate date line that starts
        // with "Received: ".
        assertEquals("VM-SHOP: Sale 1", ((TextView) first.findViewById(R.id.message_thread_contents)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.message_thread_date)).getText().toString().startsWith("Received: "));
        assertEquals(View.VISIBLE, thread.findViewById(R.id.in_house_images_container).getVisibility());
    }

    @Test
    public void notSpamNeedsTheDefaultSmsApp() {
        phone.returningUser();
        // Another app holds the default SMS role, so Not Spam must only show a warning and move
        // nothing.
        phone.setDefaultSmsApp("com.example.messaging");
        phone.receiveSms("VM-SHOP", "Sale");
        MessageThreadView thread = openThread("VM-SHOP");

        shadowOf(thread).clickMenuItem(R.id.message_thread_view_menu_mark_not_spam);
        // The toast uses a custom layout, so its text is read from the view instead of through
        // getTextOfLatestToast.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.not_default_app_text);
        assertTrue(toast.getText().toString().startsWith("Postman must be the Default SMS App"));
        assertTrue(inSpam("VM-SHOP"));
    }

    @Test
    public void yesTrustsTheSenderAndMovesTheThreadIntoTheInbox() {
        phone.returningUser();
        phone.setDefaultSmsApp(Phone.PACKAGE);
        phone.receiveSms("VM-SHOP", "Sale", TIME);
        MessageThreadView thread = openThread("VM-SHOP");

        shadowOf(thread).clickMenuItem(R.id.message_thread_view_menu_mark_not_spam);
        // For a sender who is not yet trusted, the trust question comes first; yes trusts the
        // sender and moves the thread.
        assertEquals("Trusted Sender", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        phone.press(DialogInterface.BUTTON_POSITIVE);
        // The move finishes off the main thread, so the test polls until the spam folder no longer
        // holds the sender.
        phone.waitUntil(() -> !inSpam("VM-SHOP"));

        assertTrue(datastore().isSenderTrusted("VM-SHOP"));
        assertEquals(1, phone.inboxCount("Sale"));
        // Each message recovered from spam adds to the recovered total; this single message gives
        // 1.
        assertEquals(1, StatsDialog.getTotalSMSRecovered(phone.app));
        // peekNextStartedActivity leaves the intent queued, so the poll can keep checking until
        // SpamFolderView has been started after the move.
        phone.waitUntil(() -> {
            Intent next = shadowOf(phone.app).peekNextStartedActivity();
            return next != null && SpamFolderView.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void noFromTheFolderMovesWithoutTrustingAndWritesNoMessageTwice() {
        phone.returningUser();
        phone.setDefaultSmsApp(Phone.PACKAGE);
        // The inbox already holds an "Old news" from this sender, so after the move each body must
        // be there exactly once: the existing copy is not written again.
        phone.receiveSms("+15550199", "Old news", TIME);
        phone.receiveSms("+15550199", "New news", TIME + 60000);
        phone.putSms(SmsStore.INBOX, "+15550199", "Old news", TIME + 60000);
        SpamFolderView folder = Robolectric.buildActivity(SpamFolderView.class).setup().get();

        // No in the trust question still moves the thread, but it leaves the sender untrusted.
        folder.onContextItemSelected(Phone.contextItem(R.id.spam_folder_context_menu_mark_not_spam, 0));
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        phone.waitUntil(() -> !inSpam("+15550199"));

        assertFalse(datastore().isSenderTrusted("+15550199"));
        assertEquals(1, phone.inboxCount("Old news"));
        assertEquals(1, phone.inboxCount("New news"));
        ListView list = folder.findViewById(R.id.spam_folder_listview);
        // The open folder's list empties only once the move completes, so this is polled as well.
        phone.waitUntil(() -> list.getAdapter().getCount() == 0);
    }

    /** The SMS store refusing every write, as it does for an app not allowed to write SMS. */
    public static class RefusingSmsStore extends SmsStore {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert throws, so any attempt to write moved messages into the SMS store fails
            // and the move must cope with the SecurityException.
            throw new SecurityException("not allowed to write SMS");
        }
    }

    @Test
    public void aMoveTheStoreRefusesClosesItsDialogTellsTheUserAndKeepsTheThread() {
        phone.returningUser();
        phone.setDefaultSmsApp(Phone.PACKAGE);
        // Registered under authority "sms", this store takes the place of the SMS store for this
        // test, so both moves below hit the refused insert.
        Robolectric.setupContentProvider(RefusingSmsStore.class, "sms");
        phone.receiveSms("+15550199", "Loan", TIME);
        phone.receiveSms("VM-SHOP", "Sale", TIME + 60000);

        // A trusted sender's thread moves at once, on the screen's own thread.
        datastore().addTrustedSenders(Collections.singletonList(new TrustedSender("VM-SHOP")));
        SpamFolderView folder = Robolectric.buildActivity(SpamFolderView.class).setup().get();
        // Position 0 is VM-SHOP, a minute newer than the other thread and already trusted, so no
        // question is asked; after the failure the progress dialog must be closed, a toast shown
        // and the thread kept.
        folder.onContextItemSelected(Phone.contextItem(R.id.spam_folder_context_menu_mark_not_spam, 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The messages could not be moved to the inbox", ShadowToast.getTextOfLatestToast());
        assertTrue(inSpam("VM-SHOP"));

        // An untrusted one moves on a worker thread after the question.
        ShadowToast.reset();
        MessageThreadView thread = openThread("+15550199");
        shadowOf(thread).clickMenuItem(R.id.message_thread_view_menu_mark_not_spam);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        // On the worker-thread path the toast comes later, so the test waits for it before
        // checking that the dialog has closed.
        phone.waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("The messages could not be moved to the inbox", ShadowToast.getTextOfLatestToast());
        assertTrue(inSpam("+15550199"));
    }
}
