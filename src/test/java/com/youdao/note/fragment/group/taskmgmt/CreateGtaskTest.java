/*
 * Covers three group-task flows under Robolectric against a local HTTP server. In the first, a
 * task typed into a single task list is posted and the server's reply is stored locally. In the
 * second, the screen is rotated while the user's own comment menu is open, and delete still
 * targets that comment. In the third, the my-tasks entry for a user with no organisation opens the
 * apply screen. Group 41 is inserted locally before the task screens open so they can find it, and
 * the JSON constants are shared by the local store and the server answers.
 */
package com.youdao.note.fragment.group.taskmgmt;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.ApplyGroupTaskActivity;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.activity2.group.taskmgmt.GroupTaskActivity;
import com.youdao.note.activity2.group.taskmgmt.GroupTasklistActivity;
import com.youdao.note.data.group.taskmgmt.GtaskMeta;
import com.youdao.note.data.group.taskmgmt.GtasklistMeta;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import okhttp3.mockwebserver.RecordedRequest;

/** The group task job: the user types a task into a task list and completes it; it is created. */
@RunWith(RobolectricTestRunner.class)
public class CreateGtaskTest {

    /**
     * Task list 5 in group 41, with no tasks yet. It is stored locally and also served by
     * "getList".
     */
    private static final String LIST = "{\"id\":5,\"groupId\":41,\"title\":\"Launch\",\"deleted\":false,"
            + "\"createTime\":1,\"modifyTime\":1,\"lastUpdateTime\":1,\"lastUpdater\":\"bob\",\"version\":1,"
            + "\"status\":0,\"tags\":\"\",\"priority\":0,\"creator\":\"bob\",\"modifier\":\"bob\","
            + "\"commentsNum\":0,\"taskNum\":0}";

    /**
     * Task 77 in list 5. It is the server's reply to the create request and the answer to
     * "getTask" in the comment test.
     */
    private static final String TASK = "{\"id\":77,\"groupId\":41,\"title\":\"Write copy\",\"deleted\":false,"
            + "\"createTime\":2,\"modifyTime\":2,\"lastUpdateTime\":2,\"lastUpdater\":\"alice\",\"version\":1,"
            + "\"status\":0,\"tags\":\"\",\"priority\":0,\"creator\":\"alice\",\"modifier\":\"alice\","
            + "\"commentsNum\":0,\"tasklistId\":5}";

    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void typedTaskIsCreatedInTheList() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        app.getDataSource().insertOrUpdateGroup(GroupTestSupport.group(41L, "Design team"));
        app.getDataSource().insertOrUpdateGtasklistMeta(GtasklistMeta.fromJsonObject(new JSONObject(LIST)));
        // The empty array for "getTasks" keeps the list empty, so the only task that can appear is
        // the one created here.
        mServer.start().answer("getList", LIST).answer("getTasks", "[]").answer("task", TASK);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupTasklistActivity.class);
        intent.setAction(GroupTasklistActivity.ACTION_SINGLE_TASKLIST);
        // Together with the next extra, these name the group and the list that the single-list
        // action shows.
        intent.putExtra(GroupTasklistActivity.PARAM_GROUP_ID, 41L);
        intent.putExtra(GroupTasklistActivity.PARAM_GTASKLIST_ID, 5L);
        Activity activity = GroupTestSupport.start(GroupTasklistActivity.class, intent);

        EditText edit = (EditText) activity.findViewById(R.id.edit);
        // Focus is taken before typing, as a user would do, so the screen treats the field as the
        // one being edited.
        edit.requestFocus();
        edit.setText("Write copy");
        // The complete control is a menu item's action view, and the tap goes to its title view
        // inside it.
        StartJobsSupport.tap(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_complete).getActionView()
                .findViewById(R.id.title));

        RecordedRequest request = mServer.take("task");
        assertNotNull(request);
        assertTrue(GroupTestSupport.Server.url(request).encodedPath().endsWith("/group/41/tasks/task"));
        String body = request.getBody().readUtf8();
        // The title's space is expected as %20, and listId ties the new task to list 5.
        assertTrue(body, body.contains("listId=5") && body.contains("title=Write%20copy"));
        GroupTestSupport.settle(1000);

        // Looked up by the id 77 that the server returned, so a task stored only under a local id
        // would not be found.
        GtaskMeta stored = app.getDataSource().getGtaskMetaById(41L, 77L);
        assertNotNull(stored);
        assertEquals("Write copy", stored.getTitle());
        // An empty field shows the screen cleared the typed text after creating the task.
        assertEquals("", edit.getText().toString());
    }

    /** The screen turns while the user's own comment's menu is open; its delete still removes that comment. */
    @Test
    public void commentMenuSurvivesTurningTheScreen() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        app.getDataSource().insertOrUpdateGroup(GroupTestSupport.group(41L, "Design team"));
        // The commenter's userId is the logged-in test user, so the app treats the comment as the
        // user's own.
        String comment = "{\"id\":9,\"taskId\":77,\"groupId\":41,\"replyId\":0,\"createTime\":3,"
                + "\"content\":\"Done soon\",\"commenter\":{\"userId\":\"" + GroupTestSupport.USER
                + "\",\"name\":\"alice\",\"photo\":\"\"}}";
        mServer.start().answer("getTask", TASK).answer("list", "[" + comment + "]");
        // A controller is built here instead of using the class-and-intent start, so that recreate
        // can be called on the same activity below.
        ActivityController<GroupTaskActivity> controller = Robolectric.buildActivity(GroupTaskActivity.class,
                new Intent(app, GroupTaskActivity.class).putExtra("group_id", 41L).putExtra("gtask_id", 77L));
        GroupTestSupport.start(controller);
        ArrayList<View> rows = new ArrayList<View>();
        // The text match finds the inner text view. The loop climbs to the child of the ListView,
        // which is the row the list handles taps on.
        controller.get().getWindow().getDecorView().findViewsWithText(rows, "Done soon", View.FIND_VIEWS_WITH_TEXT);
        View row = rows.get(0);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        StartJobsSupport.tap(row);
        GroupTestSupport.settle(100);
        // Recreate rebuilds the activity as a screen turn does. The menu must then come back in
        // the new activity's fragment manager under its tag.
        controller.recreate();
        GroupTestSupport.settle(300);
        DialogFragment menu = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("GtaskOperationDialog");
        // operation is the menu's delete entry for a comment.
        StartJobsSupport.tap(menu.getDialog().findViewById(R.id.operation));

        // No answer is queued under "remove". The test only checks that the request went to
        // comment 9 of task 77.
        RecordedRequest request = mServer.take("remove");
        assertNotNull(request);
        assertTrue(GroupTestSupport.Server.url(request).encodedPath().endsWith("/task/77/comment/9"));
    }

    /** 我的 → 我的任务 for a user in no organisation opens the screen that tells how to get tasks. */
    @Test
    public void myTasksWithoutAnOrganisationOpensTheApplyScreen() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        // Started with no answers, because only the next activity started is checked.
        mServer.start();
        MainActivity main = StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        // Opens the settings tab first, since the my-task entry lives on that tab.
        StartJobsSupport.tap(main.findViewById(R.id.tab_setting));
        GroupTestSupport.settle(100);
        StartJobsSupport.tap(main.findViewById(R.id.my_task));

        // Only the recorded start intent is checked, and the apply screen itself is not launched.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplyGroupTaskActivity.class.getName(), next.getComponent().getClassName());
    }
}
