/*
 * Fills every placed widget from the app's shared current title and makes a tap on the widget root
 * open Activity_Main. The system's own widget updates and the app's custom broadcast both end in
 * onUpdate. onUpdate builds one RemoteViews and pushes it to all the given widget ids at once.
 */
package com.brivavan.mobile.android.nautilus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.brivavan.mobile.android.libby.R;
import com.brivavan.mobile.android.nautilus.data.TitleMetadata;
import com.brivavan.mobile.android.nautilus.ui.Activity_Main;

/**
 * The home-screen widget: shows the current title and its creator, or the app's name when there
 * is no current title, and opens Activity_Main (extra "widget") when tapped. NautilusApp's
 * updateWidgets() asks for a refresh with the broadcast "com.brivavan.widget.update".
 */
public class NautilusAppWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_UPDATE = "com.brivavan.widget.update";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive already handles the standard widget actions. The custom broadcast
        // carries no widget ids, so the ids of every instance of this provider are looked up
        // before onUpdate is reused.
        if (ACTION_UPDATE.equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, NautilusAppWidgetProvider.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Reads NautilusApp.instance directly, so the application object must exist before any
        // update runs. A null title shows the app name and blanks the creator line.
        TitleMetadata title = NautilusApp.instance.currentTitle;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (title != null) {
            views.setTextViewText(R.id.widget_title, title.title);
            views.setTextViewText(R.id.widget_creator, title.creator);
        } else {
            views.setTextViewText(R.id.widget_title, context.getString(R.string.app_name));
            views.setTextViewText(R.id.widget_creator, "");
        }
        Intent intent = new Intent(context, Activity_Main.class);
        intent.putExtra("widget", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each refresh reuse one PendingIntent and
        // replace its extras.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(appWidgetIds, views);
    }
}
