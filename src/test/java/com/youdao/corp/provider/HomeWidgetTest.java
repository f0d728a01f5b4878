package com.youdao.corp.provider;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.TextNoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget: once placed, its buttons open a new text note, a snapshot note, a record
 * note, and the app's main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {

    @Test
    public void widgetButtonsOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(YNoteWidgetProvider.class, R.layout.app_widget);
        View widget = widgets.getViewFor(id);
        // the home screen shows the placed widget
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(widget);

        // The three note buttons share one Intent whose action the provider changes in turn.
        assertNote("com.youdao.note.action.CREATE_TEXT", opens(app, widget, R.id.button_new));
        assertNote("com.youdao.note.action.CREATE_SNAPSHOT", opens(app, widget, R.id.button_photo));
        assertNote("com.youdao.note.action.CREATE_RECORD", opens(app, widget, R.id.button_record));
        assertEquals(MainActivity.class.getName(), opens(app, widget, R.id.MainActivity).getComponent().getClassName());
    }

    private static void assertNote(String action, Intent intent) {
        assertEquals(TextNoteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }

    private static Intent opens(Application app, View widget, int button) {
        StartJobsSupport.tap(widget.findViewById(button));
        return shadowOf(app).getNextStartedActivity();
    }
}
