/*
 * Follows the path from note settings to the font screen. It logs in, opens SettingActivity with
 * the note-setting action, taps the font row inside basic_setting and checks that the started
 * intent carries the font-setting action. It then starts PreferenceActivity with that same intent.
 * Each laid-out row of font_list must show a name and a bitmap picture, the names must match the
 * expected five in order, and the first row's button must read the in-use string.
 */
package com.youdao.note.fragment.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.PreferenceActivity;
import com.youdao.note.activity2.SettingActivity;
import com.youdao.note.activity2.StartJobsSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Settings → note settings → 字体设置: the font screen lists the fonts of font/fonts.plist with their pictures. */
@RunWith(RobolectricTestRunner.class)
public class FontSettingTest {

    @Test
    public void fontScreenListsItsFonts() {
        YNoteApplication app = StartJobsSupport.login();
        Intent open = new Intent(app, SettingActivity.class).setAction(SettingActivity.ACTION_NOTE_SETTING);
        SettingActivity settings = StartJobsSupport.start(SettingActivity.class, open).get();
        StartJobsSupport.tap(settings.findViewById(R.id.basic_setting).findViewById(R.id.font_setting));
        // The tap only records the intent it asked to start; Robolectric does not launch it, so
        // the font screen is started from this captured intent by hand.
        Intent font = shadowOf(settings).getNextStartedActivity();
        assertEquals(PreferenceActivity.ACTION_FONT_SETTING, font.getAction());

        PreferenceActivity screen = StartJobsSupport.start(PreferenceActivity.class, font).get();
        ListView list = (ListView) screen.findViewById(R.id.font_list);
        List<String> names = new ArrayList<String>();
        // Only rows the ListView has laid out are its children, so expecting five names assumes
        // every row fits. A row whose image has no drawable, or a non-bitmap one, stops the test
        // with an exception here rather than an assertion.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.font_name)).getText().toString());
            assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap());
        }
        assertEquals("[标准字体, 篆体, 瘦金体, 南宫体, 兰亭体]", names.toString());
        // the standard font is the one in use; the others are offered for download
        assertEquals(screen.getString(R.string.using),
                ((TextView) list.getChildAt(0).findViewById(R.id.font_button)).getText().toString());
    }
}
