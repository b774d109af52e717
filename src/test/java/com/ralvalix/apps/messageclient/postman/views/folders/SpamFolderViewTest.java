/*
 * Drives SpamFolderView through Robolectric the way a user would. Each test prepares the shared
 * Phone (returning user, default SMS app, received SMS, preferences) and builds the activity. It
 * then acts through list clicks, context and options menu items and dialog buttons, and checks the
 * rows, dialogs and started intents. Started activities come off the application shadow's queue in
 * order, so each nextStartedActivity call consumes one intent, and checks must follow the order in
 * which activities were started.
 */
package com.ralvalix.apps.messageclient.postman.views.folders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.Phone;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.service.PostmanService;
import com.ralvalix.apps.messageclient.postman.views.UpgradeNotice;
import com.ralvalix.apps.messageclient.postman.views.WelcomeScreen;
import com.ralvalix.apps.messageclient.postman.views.messages.MessageThreadView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The spam folder screen and its menus. */
@RunWith(RobolectricTestRunner.class)
public class SpamFolderViewTest {
    /**
     * Market URI that every premium prompt must open; the statistics dialog, the upgrade menu item
     * and the upgrade picture are all compared against it.
     */
    private static final String PREMIUM_STORE = "market://details?id=com.ralvalix.apps.messageclient.postmanpremiumkey";
    /**
     * JUnit creates a new test instance for every test method, so every test starts with its own
     * Phone.
     */
    private final Phone phone = new Phone();

    private SpamFolderView open() {
        // setup runs create, start, post-create, resume and visible, so the activity has already
        // reacted to the prepared preferences and data when the test inspects it.
        return Robolectric.buildActivity(SpamFolderView.class).setup().get();
    }

    private static ListView list(SpamFolderView folder) {
        return folder.findViewById(R.id.spam_folder_listview);
    }

    private static View row(SpamFolderView folder, int position) {
        // Passing null as convertView makes the adapter build a new row, so the view always
        // reflects the adapter's current data rather than a recycled row.
        return list(folder).getAdapter().getView(position, null, list(folder));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        // Compares by identity with Typeface.DEFAULT_BOLD, so unread rows must use exactly that
        // instance; a row made bold any other way reads as not bold.
        return ((TextView) row.findViewById(R.id.spam_folder_row_sender_name)).getTypeface() == Typeface.DEFAULT_BOLD;
    }

    private String nextStartedActivity() {
        Intent started = shadowOf(phone.app).getNextStartedActivity();
        // Explicit intents are named by class; implicit ones, such as a store page, are named as
        // action, a space, then the data URI. Throws if nothing was started, because
        // getNextStartedActivity then gives null.
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getAction() + " " + started.getData();
    }

    private String dialogMessage() {
        // Reads the newest alert dialog, so it must be called after the action that opened the
        // dialog being checked.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launcherOpensTheEmptySpamFolder() {
        // A returning user skips the first-run flow that the next test exercises.
        phone.returningUser();
        SpamFolderView folder = open();

        assertEquals("Postman", folder.getTitle().toString());
        TextView empty = folder.findViewById(R.id.spam_folder_no_message_threads);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Your spam folder is empty", empty.getText().toString());
        // Opening the folder also starts PostmanService, and it is the first service started.
        assertEquals(PostmanService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theFirstRunShowsTheWelcomePageThenEachNoticeOnce() {
        // Without returningUser, the first open finishes at once and starts WelcomeScreen instead
        // of showing the folder.
        SpamFolderView first = open();
        assertTrue(first.isFinishing());
        assertEquals(WelcomeScreen.class.getName(), nextStartedActivity());

        // A second open, as if back from the welcome page, shows the first notice; the controller
        // is kept so that pause and resume can bring up the next one.
        ActivityController<SpamFolderView> folder = Robolectric.buildActivity(SpamFolderView.class).setup();
        assertEquals("Important Notice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Each notice is dismissed with its negative button; the next resume shows the following
        // notice, and after both have been seen no dialog appears.
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        folder.pause().resume();
        assertEquals("Whats new?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        // Reset clears the record of the latest dialog, so the null check below proves that the
        // last resume opened nothing, instead of finding the old notice.
        ShadowAlertDialog.reset();
        folder.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aRowPerSenderNewestFirstWithCountBodyDateAndUnreadInBold() {
        phone.returningUser();
        // Messages are a second apart so newest-first order is fixed: the +15550111 thread's
        // latest is at now - 1000, newer than VM-SHOP's at now - 2000, so it is row 0 with count
        // (2) and its newest body.
        long now = System.currentTimeMillis();
        phone.receiveSms("+15550111", "First offer", now - 3000);
        phone.receiveSms("VM-SHOP", "Sale", now - 2000);
        phone.receiveSms("+15550111", "Second offer", now - 1000);
        SpamFolderView folder = open();

        assertEquals(2, list(folder).getAdapter().getCount());
        View newest = row(folder, 0);
        assertEquals("+15550111", text(newest, R.id.spam_folder_row_sender_name));
        assertEquals("(2)", text(newest, R.id.spam_folder_row_number_of_messages));
        assertEquals("Second offer", text(newest, R.id.spam_folder_row_message_body));
        // The date format is not pinned by this test, so only the presence of a date is checked.
        assertFalse(text(newest, R.id.spam_folder_row_date).isEmpty());
        assertTrue(bold(newest));
        assertEquals("(1)", text(row(folder, 1), R.id.spam_folder_row_number_of_messages));

        // A message arriving while the folder is open must add a third row without reopening, so
        // the folder has to refresh its adapter when new spam comes in.
        phone.receiveSms("VM-BANK", "Loan");
        assertEquals(3, list(folder).getAdapter().getCount());
    }

    @Test
    public void tappingARowOpensItsThreadWhichBecomesRead() {
        phone.returningUser();
        phone.receiveSms("VM-SHOP", "Sale");
        SpamFolderView folder = open();
        // Clicking position 0 must start MessageThreadView with the row's sender in the "sender"
        // extra.
        shadowOf(list(folder)).performItemClick(0);

        Intent thread = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(MessageThreadView.class.getName(), thread.getComponent().getClassName());
        assertEquals("VM-SHOP", thread.getStringExtra("sender"));
        // Opening the thread activity is what marks it read; the folder is then reopened so that
        // the row is rebuilt from fresh data.
        Robolectric.buildActivity(MessageThreadView.class, thread).setup();
        assertFalse(bold(row(open(), 0)));
    }

    @Test
    public void deletingAndMarkingReadHappenOnlyAfterConfirming() {
        phone.returningUser();
        long now = System.currentTimeMillis();
        phone.receiveSms("VM-SHOP", "Sale", now - 2000);
        phone.receiveSms("VM-BANK", "Loan", now - 1000);
        SpamFolderView folder = open();

        // Position 0 is VM-BANK, whose message is a second newer than VM-SHOP's; the negative
        // button must leave both threads.
        folder.onContextItemSelected(Phone.contextItem(R.id.spam_folder_context_menu_delete_thread, 0));
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list(folder).getAdapter().getCount());
        // Asked again, the positive button deletes VM-BANK, leaving VM-SHOP as the only row.
        folder.onContextItemSelected(Phone.contextItem(R.id.spam_folder_context_menu_delete_thread, 0));
        assertEquals("The entire thread will be deleted", dialogMessage());
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list(folder).getAdapter().getCount());
        assertEquals("VM-SHOP", text(row(folder, 0), R.id.spam_folder_row_sender_name));

        // Mark-all-read also waits for confirmation: negative keeps the row bold, positive clears
        // the bold.
        shadowOf(folder).clickMenuItem(R.id.spam_folder_menu_mark_all_threads_read);
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(bold(row(folder, 0)));
        shadowOf(folder).clickMenuItem(R.id.spam_folder_menu_mark_all_threads_read);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(bold(row(folder, 0)));

        // After delete-all empties the list, the rebuilt options menu must hide both bulk items.
        shadowOf(folder).clickMenuItem(R.id.spam_folder_menu_delete_all_threads);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list(folder).getAdapter().getCount());
        Menu menu = Phone.optionsMenu(folder);
        assertFalse(menu.findItem(R.id.spam_folder_menu_delete_all_threads).isVisible());
        assertFalse(menu.findItem(R.id.spam_folder_menu_mark_all_threads_read).isVisible());
    }

    @Test
    public void statisticsAndUpgradeAskForThePremiumKeysStorePage() {
        phone.returningUser();
        SpamFolderView folder = open();
        // For a user without the premium key, statistics only shows a premium prompt, whose
        // positive button opens the premium key's store page.
        shadowOf(folder).clickMenuItem(R.id.spam_folder_menu_postman_stats);
        assertEquals("This is a premium feature", dialogMessage());
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW + " " + PREMIUM_STORE, nextStartedActivity());

        // The upgrade item goes straight to the same store page without a dialog.
        shadowOf(folder).clickMenuItem(R.id.upgrade_premium);
        assertEquals(Intent.ACTION_VIEW + " " + PREMIUM_STORE, nextStartedActivity());
    }

    @Test
    public void theDefaultAppItemShowsTheRoleAndAsksToChangeIt() {
        phone.returningUser();
        // Another package holds the default SMS role, so the toggle's title reads OFF.
        phone.setDefaultSmsApp("com.example.messaging");
        SpamFolderView folder = open();
        assertEquals("Default App: OFF", Phone.optionsMenu(folder).findItem(R.id.spam_folder_menu_default_app_toggle).getTitle().toString());
        // Clicking asks the system to change the default SMS app to this app's package through
        // ACTION_CHANGE_DEFAULT.
        shadowOf(folder).clickMenuItem(R.id.spam_folder_menu_default_app_toggle);
        Intent request = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("android.provider.Telephony.ACTION_CHANGE_DEFAULT", request.getAction());
        assertEquals(Phone.PACKAGE, request.getStringExtra("package"));

        // Once this app holds the role, the rebuilt menu reads ON, and clicking asks to hand the
        // role to com.example.messaging, the package that held it before.
        phone.setDefaultSmsApp(Phone.PACKAGE);
        assertEquals("Default App: ON", Phone.optionsMenu(folder).findItem(R.id.spam_folder_menu_default_app_toggle).getTitle().toString());
        shadowOf(folder).clickMenuItem(R.id.spam_folder_menu_default_app_toggle);
        assertEquals("com.example.messaging", shadowOf(phone.app).getNextStartedActivity().getStringExtra("package"));
    }

    @Test
    public void after22SpamMovesTheUpgradeNoticeOpensOnceAndTheCountRestarts() {
        phone.returningUser();
        // Twenty-two spam messages for one sender bring the moved-to-spam count to the point where
        // the next open shows the upgrade notice instead of the folder.
        for (int i = 0; i < 22; i++) {
            phone.receiveSms("VM-SHOP", "Sale " + i);
        }
        assertTrue(open().isFinishing());
        assertEquals(UpgradeNotice.class.getName(), nextStartedActivity());
        // The counter must be reset to 0 once the notice has shown; the -1 default tells a missing
        // key apart from a stored 0. The next open then shows the folder.
        assertEquals(0, phone.preferences().getInt("number-new-message-moved-to-spam-upgrade-screen", -1));
        assertFalse(open().isFinishing());
    }

    @Test
    public void theRatePromptComesWithMoreThanFourThreadsAndLaterWaitsLonger() {
        phone.returningUser();
        // Five distinct senders make five threads, one more than the four the prompt needs.
        for (int i = 0; i < 5; i++) {
            phone.receiveSms("VM-SHOP" + i, "Sale");
        }
        open();
        assertEquals("Like Postman?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        // Declining stores 5 under number_of_days_to_ask_for_rating, and an immediate reopen must
        // show no prompt.
        assertEquals(5, phone.preferences().getInt("number_of_days_to_ask_for_rating", -1));
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Writing -1 back makes the next open ask again; accepting opens the app's own store page
        // and records the app as rated in the datastore.
        phone.preferences().edit().putInt("number_of_days_to_ask_for_rating", -1).commit();
        open();
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.ralvalix.apps.messageclient", nextStartedActivity());
        assertTrue(PostmanDatastore.getInstance(phone.app).getApplicationRatingInformation().isRated());
    }

    @Test
    public void withTenSmsBlockedAnUpgradePictureShowsAndOpensTheStore() {
        phone.returningUser();
        // At 9 blocked the picture stays hidden; after one more received spam the count reaches
        // 10, and a newly opened folder shows it.
        phone.preferences().edit().putInt("total-sms-blocked", 9).commit();
        assertEquals(View.GONE, open().findViewById(R.id.in_house_images_container).getVisibility());

        phone.receiveSms("VM-SHOP", "Sale");
        ImageView picture = open().findViewById(R.id.in_house_images_container);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // The tag names which of six upgrade pictures was chosen; any of the six is accepted, so
        // only the pattern is checked.
        assertTrue(((String) picture.getTag()).matches("upgrade_[1-6]"));
        picture.performClick();
        assertEquals(Intent.ACTION_VIEW + " " + PREMIUM_STORE, nextStartedActivity());
    }
}
