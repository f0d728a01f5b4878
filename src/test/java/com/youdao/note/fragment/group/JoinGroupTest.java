/*
 * Drives the join-group screen under Robolectric against a local HTTP server from
 * GroupTestSupport. One test answers the group lookup and the join request, taps through search
 * and join, and then checks the request paths, the join broadcast and that the screen closes. The
 * other test types an id too long to parse and checks for the refusal toast. Each test logs in
 * before starting the activity, and the server is started only in the test that needs it but
 * stopped after every test.
 */
package com.youdao.note.fragment.group;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.activity2.group.CreateOrJoinGroupActivity;
import com.youdao.note.activity2.group.GroupTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

/** The join-group job: the user looks a group up by its id and joins it. */
@RunWith(RobolectricTestRunner.class)
public class JoinGroupTest {

    /**
     * JUnit builds a new test instance for each test, so answers queued in one test cannot reach
     * another.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void foundGroupIsJoined() throws Exception {
        GroupTestSupport.login();
        // answer queues a canned body under a name that the test later passes to take. The group
        // id 88 in this body matches the id typed into the search box below. The empty "request"
        // body answers the join.
        mServer.start().answer("get", "{\"groupId\":88,\"ownerId\":\"bob\",\"groupName\":\"Open\","
                + "\"description\":\"\",\"acl\":1,\"createTime\":5,\"memberCount\":3}")
                .answer("request", "");
        // Holds the action of each received broadcast. The final assert expects exactly one, so a
        // repeated join broadcast would fail the test.
        final List<String> joined = new ArrayList<String>();
        // Registered before the activity starts, so a broadcast sent at any point in the flow is
        // caught.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        joined.add(intent.getAction());
                    }
                }, new IntentFilter("com.youdao.note.action.GROUP_JOINED"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateOrJoinGroupActivity.class);
        // The action picks the join mode of the shared create-or-join activity.
        intent.setAction(CreateOrJoinGroupActivity.ACTION_JOIN_GROUP);
        Activity activity = GroupTestSupport.start(CreateOrJoinGroupActivity.class, intent);

        // The search box is the action view of a menu item, so it is reached through the shadow's
        // options menu and not the activity layout.
        View search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        ((EditText) search.findViewById(R.id.search_edit_view)).setText("88");
        StartJobsSupport.tap(search.findViewById(R.id.search_button));
        // A null here means the search tap sent no lookup.
        RecordedRequest lookUp = mServer.take("get");
        assertNotNull(lookUp);
        assertTrue(GroupTestSupport.Server.url(lookUp).encodedPath().endsWith("/group/88"));
        // Gives the lookup's background work and main-thread posts time to finish before the join
        // button is read.
        GroupTestSupport.settle(1000);

        Button join = (Button) activity.findViewById(R.id.join_or_open);
        // The button's id names both joining and opening; for the group answered above it must
        // show the join label.
        assertEquals(activity.getString(R.string.join_group), join.getText().toString());
        StartJobsSupport.tap(join);
        RecordedRequest request = mServer.take("request");
        assertNotNull(request);
        assertTrue(GroupTestSupport.Server.url(request).encodedPath().endsWith("/group/88/applicant"));
        GroupTestSupport.settle(1000);

        assertEquals(1, joined.size());
        assertTrue(activity.isFinishing());
    }

    /** An id past the 64-bit range, typed into the number field, is refused with a toast. */
    @Test
    public void tooLongIdIsRefused() throws Exception {
        GroupTestSupport.login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateOrJoinGroupActivity.class);
        intent.setAction(CreateOrJoinGroupActivity.ACTION_JOIN_GROUP);
        Activity activity = GroupTestSupport.start(CreateOrJoinGroupActivity.class, intent);

        View search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        ((EditText) search.findViewById(R.id.search_edit_view)).setText("123456789012345678901");
        StartJobsSupport.tap(search.findViewById(R.id.search_button));

        assertEquals(activity.getString(R.string.group_search_failed), ShadowToast.getTextOfLatestToast());
    }
}
