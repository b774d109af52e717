package com.ralvalix.apps.messageclient.postman;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;

import dalvik.system.CloseGuard;

import com.ralvalix.apps.messageclient.postman.actions.executor.PostmanActionExecutor;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.notifications.SafeIncomingMessageNotification;
import com.ralvalix.apps.messageclient.postman.service.PostmanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;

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
        CloseGuard.setEnabled(false);
        SQLiteDatabase db = ReflectionHelpers.getStaticField(PostmanDatastore.class, "postmanDB");
        if (db != null) {
            db.close();
        }
        ReflectionHelpers.setStaticField(PostmanDatastore.class, "mPostmanDataStore", null);
        ReflectionHelpers.setStaticField(PostmanActionExecutor.class, "postmanActionExecutor", null);
        ReflectionHelpers.setStaticField(SafeIncomingMessageNotification.class, "safeIncomingMessageNotification", null);
        ReflectionHelpers.setStaticField(PostmanService.class, "handler", null);
        PostmanService.realDefaultSMSAppPackageName = "";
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
        app.getContentResolver().insert(box == SmsStore.SENT ? Telephony.Sms.Sent.CONTENT_URI : Telephony.Sms.Inbox.CONTENT_URI, sms);
    }

    public void receiveSms(String sender, String body) {
        Radio.deliver(app, sender, body);
        settle();
    }

    /** Runs the main looper and the app's action queue until both have nothing left to do. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        } while (!executorIdle() && System.currentTimeMillis() < deadline);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's delayed work (handlers, alarms' first firing) come due. */
    public void waitFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** The repeating alarm the app set for a receiver, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm comes due: its broadcast reaches the app. */
    public void fireAlarm(Class<?> receiver) throws PendingIntent.CanceledException {
        alarmFor(receiver).operation.send();
        settle();
    }

    public NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification posted under an id, or null. */
    public Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    public SharedPreferences preferences() {
        return app.getSharedPreferences("postman-pref-file", Context.MODE_PRIVATE);
    }

    /** The action thread waits for its next action, not for the main thread. */
    private static boolean executorIdle() {
        Thread executor = ReflectionHelpers.getStaticField(PostmanActionExecutor.class, "postmanActionExecutor");
        BlockingQueue<?> queue = ReflectionHelpers.getStaticField(PostmanActionExecutor.class, "actionQueue");
        if (executor == null) {
            return true;
        }
        for (StackTraceElement frame : executor.getStackTrace()) {
            if (frame.getMethodName().equals("take") && queue.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
