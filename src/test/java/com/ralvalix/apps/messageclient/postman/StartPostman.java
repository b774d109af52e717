/*
 * Runs the app end to end on Robolectric and prints what a person would see. Contacts and SMS from
 * system properties go in first. A loop then builds each activity of the app's own package from
 * the intent that started it, settles, prints its views and dialogs, and asks followStarts for the
 * next one; services started along the way are created and run, and intents for other apps are
 * only printed. When no activity of the app's own package is started, the loop ends, the
 * notifications are printed and the last screen is drawn to a PNG.
 */
package com.ralvalix.apps.messageclient.postman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on Robolectric as the phone would, for a person to follow (see the README):
 * -Dcontacts="Bob=+15550100;..." fills the contacts, -Dsms="sender:body;..." arrives through the
 * radio, then the launcher activity opens and each screen, service and request the app starts is
 * followed and printed. The last screen is saved as target/postman-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPostman {
    private final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        // Entries are split on ';' and then at the first '=', so "Bob=+15550100" adds Bob with
        // +15550100; entries without '=' are skipped, including the empty default.
        for (String contact : System.getProperty("contacts", "").split(";")) {
            if (contact.contains("=")) {
                phone.addContact(contact.substring(0, contact.indexOf('=')), contact.substring(contact.indexOf('=') + 1));
            }
        }
        for (String sms : System.getProperty("sms", "").split(";")) {
            // Only the first ':' separates sender from body, so "VM-SHOP:Sale: 50% off" arrives
            // from VM-SHOP with the body "Sale: 50% off".
            if (sms.contains(":")) {
                System.out.println("SMS arrives from " + sms.substring(0, sms.indexOf(':')));
                phone.receiveSms(sms.substring(0, sms.indexOf(':')), sms.substring(sms.indexOf(':') + 1));
            }
        }
        Activity last = null;
        // The loop starts from the launcher intent, as a tap on the app's icon would.
        Intent next = phone.app.getPackageManager().getLaunchIntentForPackage(Phone.PACKAGE);
        while (next != null) {
            Class<?> started = Class.forName(next.getComponent().getClassName());
            // The activity is built with the intent that started it, so its extras reach it as
            // they would on the phone.
            Activity activity = (Activity) Robolectric.buildActivity(started.asSubclass(Activity.class), next).setup().get();
            // Settling lets the screen's background work finish before the screen is printed.
            phone.settle();
            last = activity;
            printScreen(activity);
            next = followStarts();
        }
        printNotifications();
        saveScreenshot(last);
    }

    /** Starts the app's own services, prints requests to other apps, returns the next own screen. */
    private Intent followStarts() {
        Intent service;
        // Services are drained first, so activities they start are also seen in the loop below.
        while ((service = shadowOf(phone.app).getNextStartedService()) != null) {
            System.out.println("Service started: " + service.getComponent().getShortClassName());
            try {
                Class<? extends Service> serviceClass = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // Created and given a single start command with startId 1, as for a first start.
                Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        Intent activity;
        while ((activity = shadowOf(phone.app).getNextStartedActivity()) != null) {
            // An explicit intent into this package is the next screen, and the first one found
            // ends the search.
            if (activity.getComponent() != null && Phone.PACKAGE.equals(activity.getComponent().getPackageName())) {
                return activity;
            }
            // Intents with no component, or with a component in another package, are printed with
            // their action and data and are not followed.
            System.out.println("Asks the system: " + activity.getAction() + " " + (activity.getData() == null ? "" : activity.getData()));
        }
        return null;
    }

    private static void printScreen(Activity activity) {
        System.out.println();
        System.out.println("=== Screen " + activity.getClass().getSimpleName() + ": " + activity.getTitle()
                + (activity.isFinishing() ? " (finishing)" : ""));
        // Pages are finished first, so whatever their client does on finish shows in the printed
        // views.
        finishLoadingPages(activity.getWindow().getDecorView());
        printViews(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only alert dialogs that are still showing and owned by this activity are printed,
            // because the shown-dialogs list also keeps dialogs from earlier screens.
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity && dialog instanceof android.app.AlertDialog) {
                System.out.println("  Dialog: " + shadowOf((android.app.AlertDialog) dialog).getTitle()
                        + " | " + shadowOf((android.app.AlertDialog) dialog).getMessage());
            }
        }
    }

    /** The phone's WebView tells the page's client when the page it loads has finished. */
    private static void finishLoadingPages(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            WebView page = (WebView) view;
            // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the
            // last loaded URL.
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishLoadingPages(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printViews(View view, String indent) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // ListView and WebView are both ViewGroups, so they are checked before the generic
        // ViewGroup branch.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "Row " + (i + 1) + ":");
                // Rows are built from the adapter rather than taken from laid-out children, so
                // rows beyond the screen are printed too, numbered from 1.
                printViews(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof WebView) {
            System.out.println(indent + "Page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Buttons are TextViews as well and print their labels; views with empty text print
            // nothing.
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private void printNotifications() {
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
            CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            // Only inbox-style notifications carry text lines; the null check covers all the
            // others.
            for (int i = 0; lines != null && i < lines.length; i++) {
                System.out.println("  " + lines[i]);
            }
        }
    }

    private static void saveScreenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measured and laid out at exactly 480 by 800 so the screen can be drawn without a real
        // window; the native graphics mode on the class is what makes the drawing produce real
        // pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/postman-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
