/*
 * Drives SMS arrival through Phone and reads posted notifications by id: 1 for spam, 999 for safe
 * messages and 811 for the default-app reminder. Whether a spam notification appears depends on
 * the smart_notification_duration setting and on Postman being the default SMS app. Counts of
 * waiting messages live in shared preferences, and each test expects a tap, a dismissal or opening
 * the spam folder to reset them. The reminder reads the static
 * PostmanService.realDefaultSMSAppPackageName, which a test sets directly.
 */
package com.ralvalix.apps.messageclient.postman.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Telephony;

import com.ralvalix.apps.messageclient.postman.Phone;
import com.ralvalix.apps.messageclient.postman.alarms.PostmanDefaultAppAlarm;
import com.ralvalix.apps.messageclient.postman.alarms.PostmanNotificationAlarm;
import com.ralvalix.apps.messageclient.postman.service.PostmanService;
import com.ralvalix.apps.messageclient.postman.views.RevertToDefaultSMSAppActivity;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Spam, safe-message and default-app notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * The package of another messaging app, set up by installMessagingApp and made the default in
     * some tests.
     */
    private static final String MESSAGING = "com.example.messaging";
    private final Phone phone = new Phone();

    private void smartSetting(String hours) {
        phone.preferences().edit().putString("smart_notification_duration_pref_key", hours).commit();
    }

    private int spamCounter() {
        // The default of -1 separates a counter that was never written from one reset to 0.
        return phone.preferences().getInt("number-new-message-moved-to-spam", -1);
    }

    @Test
    public void alwaysPostsTheSpamNotificationAtOnceAndOpeningTheFolderClearsIt() {
        // No duration is set here, and the spam notification is still expected to be posted
        // instantly.
        phone.setDefaultSmsApp(Phone.PACKAGE);
        phone.receiveSms("+15550199", "Cheap loans");

        Notification spam = phone.notification(1);
        assertNotNull(spam);
        assertEquals("Tap to open the spam folder", spam.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent reads the intent inside the PendingIntent without sending it, so the
        // folder screen can be built from exactly what a tap would deliver.
        Intent tap = shadowOf(spam.contentIntent).getSavedIntent();
        assertEquals(SpamFolderView.class.getName(), tap.getComponent().getClassName());

        // Opening the spam folder through that intent cancels notification 1 and zeroes the spam
        // counter.
        Robolectric.buildActivity(SpamFolderView.class, tap).setup();
        assertNull(phone.notification(1));
        assertEquals(0, spamCounter());
    }

    @Test
    public void aPausePostsNothingUntilTheNotificationAlarmFires() throws Exception {
        phone.setDefaultSmsApp(Phone.PACKAGE);
        smartSetting("2");
        phone.receiveSms("+15550199", "Cheap loans");
        assertNull(phone.notification(1));
        // A pause of "2" hours schedules the notification alarm every 7,200,000 ms instead of
        // posting now.
        assertEquals(2 * 60 * 60 * 1000L, phone.alarmFor(PostmanNotificationAlarm.class).interval);

        // When the alarm fires, the spam held back during the pause is posted as a count in the
        // title.
        phone.fireAlarm(PostmanNotificationAlarm.class);
        assertEquals("1 message sent to spam", phone.notification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void neverAndAnotherDefaultAppPostNoSpamNotification() {
        phone.setDefaultSmsApp(Phone.PACKAGE);
        // "-1" means never notify.
        smartSetting("-1");
        phone.receiveSms("+15550199", "Cheap loans");
        assertNull(phone.notification(1));

        // With "0" (instant) but another app as default, nothing is posted. Neither case adds to
        // the spam counter.
        smartSetting("0");
        phone.setDefaultSmsApp(MESSAGING);
        phone.receiveSms("+15550199", "Cheap loans again");
        assertNull(phone.notification(1));
        assertEquals(0, spamCounter());
    }

    private void installMessagingApp() {
        // Installs the package with a MAIN/LAUNCHER activity so the package manager can resolve a
        // launch target for it when the safe notification is tapped.
        PackageInfo messaging = new PackageInfo();
        messaging.packageName = MESSAGING;
        shadowOf(phone.app.getPackageManager()).installPackage(messaging);
        ComponentName launcher = new ComponentName(MESSAGING, MESSAGING + ".Main");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(launcher, main);
    }

    @Test
    public void safeMessagesAddUpUntilTappedAndTheTapOpensTheDefaultSmsApp() throws Exception {
        installMessagingApp();
        phone.setDefaultSmsApp(MESSAGING);
        // Being a contact makes the sender safe, and the notification lines show the contact name,
        // not the number.
        phone.addContact("Bob", "+15550100");
        phone.receiveSms("+15550100", "First");
        // Sending the delete intent acts like a swipe-away and resets the safe count. Because of
        // that reset, the next two messages start a fresh list.
        phone.notification(999).deleteIntent.send();
        phone.settle();

        phone.receiveSms("+15550100", "Second");
        phone.receiveSms("+15550100", "Third");
        Notification safe = phone.notification(999);
        CharSequence[] lines = safe.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        assertEquals("Bob : Second", lines[0].toString());
        // Only the two messages since the dismissal are counted; the first one is gone.
        assertEquals(2, safe.number);

        // The tap zeroes the safe counter and opens the default SMS app, not Postman.
        safe.contentIntent.send();
        phone.settle();
        assertEquals(0, phone.preferences().getInt("number-new-incoming-safe-message", -1));
        assertEquals(MESSAGING, shadowOf(phone.app).getNextStartedActivity().getComponent().getPackageName());
        phone.receiveSms("+15550100", "Fourth");
        // After the tap's reset, the next message starts the list again with one line.
        assertEquals(1, phone.notification(999).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
    }

    @Test
    public void theDefaultAppReminderFollowsTheRoleAndItsSwitch() throws Exception {
        phone.setDefaultSmsApp(Phone.PACKAGE);
        // The reminder and the revert request are expected to name this package as the app to
        // restore.
        PostmanService.realDefaultSMSAppPackageName = MESSAGING;
        phone.app.sendBroadcast(new Intent(phone.app, PostmanDefaultAppAlarm.class));
        phone.settle();
        Notification reminder = phone.notification(811);
        assertEquals("Default SMS App", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(RevertToDefaultSMSAppActivity.class.getName(), tap.getComponent().getClassName());
        // setup runs onCreate, and onCreate itself starts the change-default request read below.
        RevertToDefaultSMSAppActivity revert = Robolectric.buildActivity(RevertToDefaultSMSAppActivity.class, tap).setup().get();
        Intent request = shadowOf(revert).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        assertEquals(MESSAGING, request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // Once the other app holds the default role, defaultAppNotify posts no reminder.
        phone.setDefaultSmsApp(MESSAGING);
        PostmanService.defaultAppNotify(phone.app);
        assertNull(phone.notification(811));

        phone.setDefaultSmsApp(Phone.PACKAGE);
        // With the reminder switch off, nothing is posted even while Postman is the default.
        phone.preferences().edit().putBoolean("reminder_notification_default_sms_app_pref_key", false).commit();
        PostmanService.defaultAppNotify(phone.app);
        assertNull(phone.notification(811));
    }
}
