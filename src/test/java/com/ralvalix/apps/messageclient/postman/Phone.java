/*
 * Stands in for the phone around the app. Its constructor resets the app's static singletons and
 * registers fresh SMS and contacts stores. Its helpers put data in, deliver SMS through Radio, and
 * read back notifications, alarms, preferences and dialogs. Most helpers end in settle, which runs
 * the main looper and waits for the app's action thread until neither has work, so a test can
 * check results right after a call; waitUntil and waitFor build on settle for work on other
 * threads or work delayed on the looper.
 */
package com.ralvalix.apps.messageclient.postman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;

import dalvik.system.CloseGuard;

import com.ralvalix.apps.messageclient.postman.actions.executor.PostmanActionExecutor;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.notifications.SafeIncomingMessageNotification;
import com.ralvalix.apps.messageclient.postman.service.PostmanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import phone.ContactsStore;
import phone.Radio;
import phone.SmsStore;

/**
 * The phone around the app in a test: the SMS and contacts stores and the radio of stubs/, and the
 * app's process-wide singletons started afresh, as a new process would have them.
 */
public class Phone {
    public static final String PACKAGE = "com.ralvalix.apps.messageclient";

    public final Application app = RuntimeEnvironment.getApplication();

    public Phone() {
        // The databases of the app and the stores stay open, as on the phone; that is not reported here.
        CloseGuard.setEnabled(false);
        // An empty reporter as well, so nothing is logged even where a report still comes through.
        CloseGuard.setReporter(new CloseGuard.Reporter() {
            @Override
            public void report(String message, Throwable allocationSite) {
            }

            @Override
            public void report(String message) {
            }
        });
        // The previous test's database is closed and the instance dropped, so the next getInstance
        // opens the datastore in this test's application.
        SQLiteDatabase db = ReflectionHelpers.getStaticField(PostmanDatastore.class, "postmanDB");
        if (db != null) {
            db.close();
        }
        ReflectionHelpers.setStaticField(PostmanDatastore.class, "mPostmanDataStore", null);
        // The action thread stays, as one thread of the process; it now works in this test's app.
        PostmanActionExecutor executor = ReflectionHelpers.getStaticField(PostmanActionExecutor.class, "postmanActionExecutor");
        if (executor != null) {
            // Settling first lets actions queued by the previous test finish in their own context
            // before the context is swapped.
            settle();
            ReflectionHelpers.setField(executor, "context", app);
        }
        // Reset as well so they are built again with this test's app; realDefaultSMSAppPackageName
        // is emptied so that no previous default app is recorded.
        ReflectionHelpers.setStaticField(SafeIncomingMessageNotification.class, "safeIncomingMessageNotification", null);
        ReflectionHelpers.setStaticField(PostmanService.class, "handler", null);
        PostmanService.realDefaultSMSAppPackageName = "";
        // Registering the stores here replaces the previous test's stores, so each test starts
        // with no SMS and no contacts.
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        Robolectric.setupContentProvider(ContactsStore.class, "com.android.contacts");
    }

    public void setDefaultSmsApp(String packageName) {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(packageName);
    }

    public void addContact(String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("number", number);
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), contact);
    }

    public void putSms(int box, String address, String body, long time) {
        ContentValues sms = new ContentValues();
        sms.put("address", address);
        sms.put("body", body);
        sms.put("date", time);
        sms.put("date_sent", time);
        // Only SmsStore.SENT selects the Sent URI; any other box value stores the message in the
        // inbox.
        app.getContentResolver().insert(box == SmsStore.SENT ? Telephony.Sms.Sent.CONTENT_URI : Telephony.Sms.Inbox.CONTENT_URI, sms);
    }

    /** How many SMS the inbox holds, all of them or those with a body. */
    public int inboxCount(String body) {
        // With a null body the selection is null and every inbox row counts; otherwise only rows
        // whose body equals it exactly are counted.
        Cursor inbox = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null,
                body == null ? null : "body = ?", body == null ? null : new String[] { body }, null);
        // The cursor is closed even if counting throws, so this helper never leaves open a cursor
        // that the cursor checks in CleanInboxTest would catch.
        try {
            return inbox.getCount();
        } finally {
            inbox.close();
        }
    }

    public void receiveSms(String sender, String body) {
        receiveSms(sender, body, System.currentTimeMillis());
    }

    /** An SMS whose service centre time stamp (whole seconds) is the given time. */
    public void receiveSms(String sender, String body, long time) {
        Radio.deliver(app, sender, body, time);
        // Settled so that the app has handled the SMS by the time this returns.
        settle();
    }

    /** Runs the main looper and the app's action queue until both have nothing left to do. */
    public void settle() {
        // At most 10 s of wall time; if the app is still busy then, settle returns anyway and the
        // caller's assertions decide.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!(executorIdle() && executorIdle()) && System.currentTimeMillis() < deadline);
        // One last run picks up what the action thread posted to the main looper while it was
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's delayed work (handlers, alarms' first firing) come due. */
    public void waitFor(Duration duration) {
        // Moves the looper clock forward by the duration and runs whatever comes due, then
        // settles.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** A user who has opened the app before: the welcome page and the notices were seen. */
    public void returningUser() {
        PostmanDatastore.getInstance(app);
        // The welcome screen is marked as not to be shown and both notices as already seen.
        preferences().edit().putBoolean("SHOW_WELCOME_SCREEN", false).putBoolean("kitkat-message", true)
                .putBoolean("clean-inbox-message", true).commit();
    }

    /** Waits for the app's worker threads, running the main looper meanwhile. */
    public void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before each settle, so a condition that is already true returns
        // at once without settling.
        while (!condition.getAsBoolean()) {
            // The 10 s deadline is wall time and is checked only between settles, and each settle
            // can itself run up to 10 s, so a stuck wait can last about 20 s before it fails.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            settle();
        }
    }

    /** Presses a button of the dialog shown last. */
    public void press(int button) {
        // Clicks the real button view, so its listener runs as it would on a user's tap; settling
        // then lets the work it starts finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /** A context menu item chosen on a list row. */
    public static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // No target view; position serves as the row id as well.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** The options menu as the activity builds and prepares it. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // Both calls, in the order the framework makes them, so items that onPrepareOptionsMenu
        // hides or disables appear as the user would see them.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The repeating alarm the app set for a receiver, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Matched on the receiver class that the alarm's PendingIntent targets; the first
            // match is returned.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm comes due: its broadcast reaches the app. */
    public void fireAlarm(Class<?> receiver) throws PendingIntent.CanceledException {
        // Sending the PendingIntent delivers the broadcast the way the alarm firing would, then
        // the app's handling of it is settled.
        alarmFor(receiver).operation.send();
        settle();
    }

    /** The notification posted under an id, or null. */
    public Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    public SharedPreferences preferences() {
        return app.getSharedPreferences("postman-pref-file", Context.MODE_PRIVATE);
    }

    /** The action thread is parked waiting for its next action, looked at over a few milliseconds. */
    private static boolean executorIdle() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Read on every look, since the constructor shows the field can still be null when a Phone
        // is built.
        Thread executor = ReflectionHelpers.getStaticField(PostmanActionExecutor.class, "postmanActionExecutor");
        BlockingQueue<?> queue = ReflectionHelpers.getStaticField(PostmanActionExecutor.class, "actionQueue");
        if (executor == null) {
            // No action thread means no queued actions to wait for.
            return true;
        }
        for (StackTraceElement frame : executor.getStackTrace()) {
            // Counts as idle only if some frame is in take, the queue is empty and the thread is
            // WAITING, that is, parked for its next action.
            if (frame.getMethodName().equals("take") && queue.isEmpty() && executor.getState() == Thread.State.WAITING) {
                return true;
            }
        }
        return false;
    }
}
