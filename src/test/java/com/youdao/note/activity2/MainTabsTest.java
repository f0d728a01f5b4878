package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.DraftManager;
import com.youdao.note.data.GroupNoteDraft;
import com.youdao.note.data.TodoGroup;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ImageResourceMeta;
import com.youdao.note.fragment.CorpMineEntryFragment;
import com.youdao.note.fragment.group.GroupEntryFragment;
import com.youdao.note.fragment.group.GroupFileEntryFragment;
import com.youdao.note.fragment.group.NotificationFragment;
import com.youdao.note.ui.richeditor.YNoteRichEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * The logged-in user moves between the main screen's four tabs: each tap shows that tab's screen
 * and hides the one before; coming back to a tab shows the same screen again. Entries that bring
 * the app forward with an action (notification bar, shortcuts) open the tab that the action names.
 * A crashed group note draft whose group is gone and that fails to save is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @Before
    public void setUp() throws Exception {
        StartJobsSupport.login();
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void tabsSwitchTheirScreens() {
        YNoteApplication app = YNoteApplication.getInstance();
        MainActivity main = StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        Fragment corp = main.getCurrentFragment();
        assertTrue(corp instanceof GroupEntryFragment);

        Fragment doc = tap(main, R.id.tab_doc);
        assertTrue(doc instanceof GroupFileEntryFragment);
        assertTrue(corp.isHidden());
        Fragment notification = tap(main, R.id.tab_notification);
        assertTrue(notification instanceof NotificationFragment);
        Fragment mine = tap(main, R.id.tab_setting);
        assertTrue(doc.isHidden());
        assertTrue(mine instanceof CorpMineEntryFragment);
        assertEquals(corp, tap(main, R.id.tab_corp));
        assertFalse(corp.isHidden());
        assertTrue(mine.isHidden());
    }

    @Test
    public void entryActionsOpenTheirTab() {
        YNoteApplication app = YNoteApplication.getInstance();
        // e.g. the notification bar's settings entry, through the invisible entry screen
        StartJobsSupport.start(TransparetMainEntryActivity.class,
                new Intent(app, TransparetMainEntryActivity.class).setAction(MainActivity.ACTION_SETTING));
        Intent toMain = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        MainActivity main = StartJobsSupport.start(MainActivity.class, toMain).get();
        assertTrue(main.getCurrentFragment() instanceof CorpMineEntryFragment);

        main.onNewIntent(new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_VIEW_ALL_NOTE));
        StartJobsSupport.settle(100);
        assertTrue(main.getCurrentFragment() instanceof GroupFileEntryFragment);
    }

    @Test
    public void draftOfAGoneGroupIsKeptWhenSavingItFails() {
        YNoteApplication app = YNoteApplication.getInstance();
        // a group note draft left by a crash: its group is gone and its image file is missing
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GroupNoteDraft draft = new GroupNoteDraft();
        draft.setGroupId(404);
        draft.setTitle("Plan");
        draft.setBody("Meeting at noon");
        draft.setEditorMode(YNoteRichEditor.MODE_NATIVE_EDITOR);
        ImageResourceMeta image = new ImageResourceMeta();
        image.setResourceId("img-1");
        image.setFileName("img-1.jpg");
        draft.saveToFile(new ArrayList<BaseResourceMeta>(Collections.singletonList(image)),
                new ArrayList<BaseResourceMeta>(), new ArrayList<TodoGroup>(), new HashSet<TodoGroup>());

        StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.btn_ok) != null) {
                StartJobsSupport.tap(dialog.findViewById(R.id.btn_ok)); // save it to the default notebook
            }
        }
        StartJobsSupport.settle(500);
        assertTrue(DraftManager.groupNoteDraftExist());
    }

    private static Fragment tap(MainActivity main, int tab) {
        StartJobsSupport.tap(main.findViewById(tab));
        StartJobsSupport.settle(100);
        Fragment shown = main.getCurrentFragment();
        assertFalse(shown.isHidden());
        return shown;
    }
}
