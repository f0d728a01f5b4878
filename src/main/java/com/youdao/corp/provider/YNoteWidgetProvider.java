/*
 * Builds the home-screen widget for each id it is given. The search button, three note-creation
 * buttons and the main-screen area each get a PendingIntent that opens an activity. The views are
 * then pushed with updateAppWidget. Every id gets identical views.
 */
package com.youdao.corp.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.youdao.corp.R;
import com.youdao.note.activity2.ActivityConsts;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.TextNoteActivity;
import com.youdao.note.activity2.YDocSearchActivity;
import com.youdao.note.config.PreferenceKeys;
import com.youdao.note.utils.note.YdocUtils;

public class YNoteWidgetProvider extends AppWidgetProvider implements ActivityConsts, PreferenceKeys {
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        
       // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);

	        Intent searchIntent = new Intent(context, YDocSearchActivity.class);

	        // Search opens in the directory id returned by YdocUtils.getRootDirID().
	        searchIntent.putExtra("directory", YdocUtils.getRootDirID());

            PendingIntent searchPendingIntent = PendingIntent.getActivity(context, 0, searchIntent, 0);
            views.setOnClickPendingIntent(R.id.button_search, searchPendingIntent);
            
            // The three note buttons share one Intent object. PendingIntent captures the intent
            // when getActivity is called, so changing the action afterwards only affects the
            // PendingIntents created later. The different actions also keep the three from
            // matching one another, which they otherwise would, since they share request code 0,
            // target and extras.
            Intent newTextNoteIntent = new Intent(context, TextNoteActivity.class);
            newTextNoteIntent.putExtra("entry_from", "WidgetAddTimes");
            newTextNoteIntent.setAction("com.youdao.note.action.CREATE_TEXT");
            PendingIntent newTextNoewPendingIntent = PendingIntent.getActivity(context, 0, newTextNoteIntent, 0);
            views.setOnClickPendingIntent(R.id.button_new, newTextNoewPendingIntent);
            
            newTextNoteIntent.setAction("com.youdao.note.action.CREATE_SNAPSHOT");
            PendingIntent newSnapshotPendingIntent = PendingIntent.getActivity(context, 0, newTextNoteIntent, 0);
            views.setOnClickPendingIntent(R.id.button_photo, newSnapshotPendingIntent);
            
            newTextNoteIntent.setAction("com.youdao.note.action.CREATE_RECORD");
            PendingIntent newRecordPendingIntent = PendingIntent.getActivity(context, 0, newTextNoteIntent, 0);
            views.setOnClickPendingIntent(R.id.button_record, newRecordPendingIntent);
            
            // The main-screen intent carries no extras and targets its own activity, so its
            // PendingIntent stays separate from the others.
            Intent mainIntent = new Intent(context, MainActivity.class);
            PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
            views.setOnClickPendingIntent(R.id.MainActivity, mainPendingIntent);
            
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
