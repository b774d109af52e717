/*
 * Home-screen widget showing whether the inbox holds spam. onUpdate builds the widget views and
 * attaches two tap actions. The clean image opens the spam folder, and the dirty image opens the
 * inbox-cleaning screen flagged as coming from the widget. It then hands the views to
 * CleanInboxWidgetAsync, which counts spam off the main thread and pushes the finished views.
 * updateWidget triggers this whole cycle by broadcasting an update action to this provider.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralvalix.apps.messageclient.R;
import com.ralvalix.apps.messageclient.postman.views.CleanInboxActivity;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderView;

public class CleanInboxWidget extends AppWidgetProvider{

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The appWidgetIds argument is not used; the async task later updates every instance of
        // this provider through its ComponentName.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.clean_inbox_widget_layout);

        updateViews.setOnClickPendingIntent(R.id.inbox_clean_image, buildButtonPendingIntent(context));
        updateViews.setOnClickPendingIntent(R.id.inbox_dirty_image, buildCleanInboxPendingIntent(context));
        CleanInboxWidgetAsync widgetAsync = new CleanInboxWidgetAsync(updateViews, context);
        widgetAsync.execute();
    }

    public static PendingIntent buildButtonPendingIntent(Context context) {
        Intent intent = new Intent(context, SpamFolderView.class);
        // NEW_TASK is required to start an activity from outside an activity context, and
        // CLEAR_TASK drops any existing task so the target starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT cancels any matching pending intent before creating this one, so the
        // newest intent is always the one used.
        PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    public static PendingIntent buildCleanInboxPendingIntent(Context context) {
        Intent intent = new Intent(context, CleanInboxActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("from_widget", true);
        // Uses a different request code from buildButtonPendingIntent, and carries the from_widget
        // extra so the activity can tell it was launched from the widget.
        PendingIntent pendingIntent =  PendingIntent.getActivity(context, 210983, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    public static void updateWidget(Context context){
        Intent intent = new Intent(context, CleanInboxWidget.class);
        // The explicit update action makes the system call onUpdate on this provider.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = { R.xml.clean_inbox_widget };
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
