/*
 * Follows an incoming SMS as Phone delivers it: Postman judges it with SpamMessageDetector and
 * acts through actions queued on PostmanActionExecutor. Spam is stored in the spam folder, counted
 * by StatsDialog and announced with MESSAGE_ADDED_TO_FOLDER, and the SMS broadcast does not go on
 * to the lower-priority receiver. A safe SMS goes on to that receiver, raises the safe counter,
 * and is written to the inbox only while Postman is the default app. The receivers from listen
 * append each action they get to seen, so a test can compare what arrived and in what order.
 */
package com.ralvalix.apps.messageclient.postman.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.provider.Telephony;

import com.ralvalix.apps.messageclient.postman.Phone;
import com.ralvalix.apps.messageclient.postman.PostmanEvents;
import com.ralvalix.apps.messageclient.postman.SpamFilterLevel;
import com.ralvalix.apps.messageclient.postman.SpamMessageDetector;
import com.ralvalix.apps.messageclient.postman.StatsDialog;
import com.ralvalix.apps.messageclient.postman.actions.MoveToFolder;
import com.ralvalix.apps.messageclient.postman.actions.executor.PostmanActionExecutor;
import com.ralvalix.apps.messageclient.postman.alarms.PostmanDefaultAppAlarm;
import com.ralvalix.apps.messageclient.postman.alarms.PostmanNotificationAlarm;
import com.ralvalix.apps.messageclient.postman.alarms.PostmanOldMessagesCleanUpAlarm;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;
import com.ralvalix.apps.messageclient.postman.views.trustedsenders.TrustedSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import phone.SmsStore;

/** An incoming SMS is judged and routed; after boot the app is set going. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
    private final Phone phone = new Phone();
    /**
     * Actions of every broadcast the recorders receive, in arrival order.
     */
    private final List<String> seen = new ArrayList<String>();

    /** An app behind Postman in the SMS broadcast's order, and a listener for Postman's events. */
    private void listen() {
        IntentFilter sms = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // At priority 0 this receiver hears the SMS only if Postman lets the ordered broadcast
        // continue.
        sms.setPriority(0);
        phone.app.registerReceiver(recorder(), sms);
        // A receiver of its own: Robolectric keeps one pending result per receiver, and Postman's
        // event, sent from the action thread, could take the place of the ordered SMS broadcast's.
        phone.app.registerReceiver(recorder(), new IntentFilter(PostmanEvents.MESSAGE_ADDED_TO_FOLDER.toString()));
    }

    private BroadcastReceiver recorder() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction());
            }
        };
    }

    private PostmanDatastore datastore() {
        return PostmanDatastore.getInstance(phone.app);
    }

    @Test
    public void spamIsStoredCountedAnnouncedAndKeptFromOtherApps() {
        listen();
        // A sender id containing letters is spam at the first run's HIGH level.
        phone.receiveSms("VM-SHOP", "Sale today");

        List<PostmanMessage> stored = datastore().getMessages("VM-SHOP", datastore().getSpamFolder().getFolderID());
        assertEquals(1, stored.size());
        assertEquals("Sale today", stored.get(0).getEntireMessageBody());
        assertEquals(1, StatsDialog.getTotalSMSBlocked(phone.app));
        // Only the event arrived, which shows the SMS broadcast never reached the priority-0
        // receiver.
        assertEquals(Collections.singletonList(PostmanEvents.MESSAGE_ADDED_TO_FOLDER.toString()), seen);
    }

    @Test
    public void safeSmsIsCountedAndWrittenToTheInboxOnlyByTheDefaultApp() {
        listen();
        phone.addContact("Bob", "+15550100");
        phone.receiveSms("+15550100", "Hi");

        // For a contact's message the SMS goes on to the next receiver, and no event is sent.
        assertEquals(Collections.singletonList(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), seen);
        assertTrue(datastore().getFolderSummary(datastore().getSpamFolder().getFolderID()).isEmpty());
        assertEquals(1, phone.preferences().getInt("number-new-incoming-safe-message", 0));
        // The inbox stays empty while another app holds the default role.
        assertEquals(0, phone.inboxCount(null));

        phone.setDefaultSmsApp(Phone.PACKAGE);
        phone.receiveSms("+15550100", "Hi again");
        assertEquals(1, phone.inboxCount(null));
    }

    @Test
    public void anActionThatFailsLeavesTheActionThreadWorkingForTheNextSms() {
        // The failing action is queued before the SMS arrives, so the SMS's own move runs after
        // the SQLiteException on the same executor. The stored spam shows the executor kept
        // working.
        PostmanActionExecutor.getInstance(phone.app);
        new MoveToFolder(new PostmanMessage("VM-SHOP", "Sale", 0), datastore().getSpamFolder().getFolderID()) {
            @Override
            public void execute(Context context) {
                throw new SQLiteException("disk I/O error");
            }
        }.addToActionQueue();
        phone.receiveSms("+15550199", "Cheap loans");

        assertEquals(1, datastore().getMessages("+15550199", datastore().getSpamFolder().getFolderID()).size());
    }

    @Test
    public void theRunningServiceJudgesTheSmsInsteadOfTheWatcher() {
        // The service is created and listed as running through ActivityManager, so the app sees it
        // as active and hands it the SMS.
        Robolectric.buildService(PostmanService.class).create();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(phone.app, PostmanService.class);
        shadowOf((ActivityManager) phone.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        listen();

        phone.receiveSms("+15550199", "Cheap loans");

        // The outcome matches the path without the service: stored, counted once and announced
        // once.
        assertEquals(1, datastore().getMessages("+15550199", datastore().getSpamFolder().getFolderID()).size());
        assertEquals(1, StatsDialog.getTotalSMSBlocked(phone.app));
        assertEquals(Collections.singletonList(PostmanEvents.MESSAGE_ADDED_TO_FOLDER.toString()), seen);
    }

    private boolean isSpam(String sender) {
        // Only the sender varies here. The body is fixed, so each verdict comes from the sender
        // rules and the level.
        return SpamMessageDetector.detect(new PostmanMessage(sender, "text", 0), datastore(), phone.app.getContentResolver());
    }

    @Test
    public void eachRuleDecidesInTheCodesOrder() {
        phone.addContact("Bob", "+15550100");
        // A sent message makes that number a written-to sender.
        phone.putSms(SmsStore.SENT, "+15550177", "See you", System.currentTimeMillis());
        datastore().addTrustedSenders(Collections.singletonList(new TrustedSender("VM-BANK")));

        // HIGH, the first run's level: only contacts, written-to and trusted senders are safe.
        assertEquals(SpamFilterLevel.HIGH, datastore().getSpamFilterLevelSetting());
        assertTrue(isSpam("+15550199"));
        assertTrue(isSpam("VM-SHOP"));
        assertFalse(isSpam("+15550100"));
        assertFalse(isSpam("+15550177"));
        assertFalse(isSpam("VM-BANK"));

        // LOW: only sender ids with a letter are spam, unless trusted.
        datastore().saveSpamFilterLevelSetting(SpamFilterLevel.LOW);
        assertTrue(isSpam("VM-SHOP"));
        // At LOW an unknown number passes, because it has no letter.
        assertFalse(isSpam("+15550199"));
        assertFalse(isSpam("VM-BANK"));
    }

    @Test
    public void afterBootTheAlarmsAreSetAndTheServiceStarts() {
        // The notification alarm is needed only while spam notifications pause, here for 2 hours.
        phone.preferences().edit().putString("smart_notification_duration_pref_key", "2").commit();
        // The package restriction delivers the boot broadcast only to this app's receivers.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Phone.PACKAGE));
        phone.settle();

        assertNotNull(phone.alarmFor(PostmanNotificationAlarm.class));
        assertNotNull(phone.alarmFor(PostmanOldMessagesCleanUpAlarm.class));
        assertNotNull(phone.alarmFor(PostmanDefaultAppAlarm.class));
        // Boot is also expected to start PostmanService.
        Intent started = shadowOf(phone.app).getNextStartedService();
        assertEquals(PostmanService.class.getName(), started.getComponent().getClassName());
    }
}
