/*
 * Keeps one analytics Tracker per TrackerName for the whole process and sends screen views through
 * it. sendScreenViewToAnalytics reaches the tracker through the application context, so any
 * Context of this app works as its argument. The first call for a name creates the tracker, and
 * later calls reuse it.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application class; it holds the analytics trackers the screens ask for.
 */
public class PostmanApplication extends Application {

    private static final String TRACKING_ID = "UA-00000000-0";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so that two threads asking at once cannot each create a tracker for the same
     * name; the map only ever grows.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID));
        }
        return trackers.get(trackerName);
    }

    public static void sendScreenViewToAnalytics(Context context, String screenName) {
        Tracker tracker = ((PostmanApplication) context.getApplicationContext()).getTracker(TrackerName.APP_TRACKER);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
