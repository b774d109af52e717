/*
 * Background task that counts spam messages in the inbox and then refreshes the clean-inbox
 * widget. It switches between the clean and dirty views and shows the count when there is any
 * spam. The caller must have set up the RemoteViews already, because this task only changes
 * visibility and text.
 */
package com.ralvalix.apps.messageclient.postman;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.ralvalix.apps.messageclient.R;

public class CleanInboxWidgetAsync extends AsyncTask<Void, Void, Integer> {

    private final RemoteViews remoteViews;
    private final Context context;

    public CleanInboxWidgetAsync(RemoteViews remoteViews, Context context){
        this.remoteViews = remoteViews;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Runs off the main thread because scanning the inbox queries content providers.
        return InboxCleaner.getSpamMessagesInInbox(context).size();
    }

    @Override
    public void onPostExecute(Integer spamMessageCount){
        // A positive count shows the dirty view with the number padded by two spaces on each side;
        // for example, 3 displays as "  3  ".
        if(spamMessageCount > 0){
            remoteViews.setViewVisibility(R.id.inbox_clean, View.GONE);
            remoteViews.setViewVisibility(R.id.inbox_dirty, View.VISIBLE);
            remoteViews.setTextViewText(R.id.threats_message, "  " + spamMessageCount + "  ");
        }
        else {
            remoteViews.setViewVisibility(R.id.inbox_clean, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.inbox_dirty, View.GONE);
        }
        pushWidgetUpdate(context, remoteViews);
    }

    private static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
        ComponentName myWidget = new ComponentName(context, CleanInboxWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Updating by ComponentName applies these views to every placed instance of the widget.
        manager.updateAppWidget(myWidget, remoteViews);
    }
}
