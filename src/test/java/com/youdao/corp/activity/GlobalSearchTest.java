/*
 * Checks the corp global search screen against a mock server that records each "multi" request
 * body and answers only target=file with one hit. The test logs in, stores group 41, starts the
 * server and the activity in global mode, then types "design" and taps search. It waits until five
 * requests arrive and the list settles. It then checks the request bodies, the list's section
 * types and the saved search history.
 */
package com.youdao.corp.activity;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.youdao.corp.R;
import com.youdao.corp.data.GlobalSearchData;
import com.youdao.corp.data.SearchSuggestionBox;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.ui.config.Consts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The corp global search job: a query searches the local groups and every server target. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    /**
     * Synchronized because the mock server's dispatch thread appends bodies while the test thread
     * polls the size and reads them.
     */
    private final List<String> mTargets = Collections.synchronizedList(new ArrayList<String>());

    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // Any request that isn't "multi" falls through to the shared server's own answers.
            if (!"multi".equals(GroupTestSupport.Server.key(request))) {
                return super.dispatch(request);
            }
            String body = request.getBody().readUtf8();
            mTargets.add(body);
            // Only the file target returns a hit, for groupId 41, the group inserted below. Every
            // other target gets an empty array.
            String value = body.contains("target=file")
                    ? "[{\"groupId\":41,\"content\":\"design.doc\",\"total\":2}]" : "[]";
            return new MockResponse().setBody("{\"value\":" + value + "}");
        }
    };

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void queryListsLocalGroupsAndServerHitsInOrder() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        app.getDataSource().insertOrUpdateGroup(GroupTestSupport.group(41L, "Design team"));
        mServer.start();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalSearchActivity.class);
        intent.putExtra("search_mode", Consts.SEARCH_MODE.GLOBAL);
        GlobalSearchActivity activity = GroupTestSupport.start(GlobalSearchActivity.class, intent);

        ((EditText) activity.findViewById(R.id.search_edit_view)).setText("design");
        StartJobsSupport.tap(activity.findViewById(R.id.search_button));
        // Polls in steps of 100 ms, up to 40 steps (4 s), until all five bodies are recorded. The
        // extra 1000 ms then lets the responses reach the list.
        for (int i = 0; i < 40 && mTargets.size() < 5; i++) {
            GroupTestSupport.settle(100);
        }
        GroupTestSupport.settle(1000);

        assertEquals(5, mTargets.size());
        // Each target must appear in some body together with the keyword, in any order.
        for (String target : new String[] {"member", "message", "task", "comment", "file"}) {
            boolean asked = false;
            for (String body : mTargets) {
                asked |= body.contains("target=" + target) && body.contains("keyword=design");
            }
            assertTrue(target, asked);
        }
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lv_activity_global_search_content);
        // Two sections are expected: type 1 first, then type 3.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, ((GlobalSearchData) list.getExpandableListAdapter().getGroup(0)).getSearchType());
        assertEquals(3, ((GlobalSearchData) list.getExpandableListAdapter().getGroup(1)).getSearchType());
        // The submitted query becomes the single entry in the search history.
        assertEquals(Collections.singletonList("design"), new SearchSuggestionBox(activity).getSearchHistory());
    }
}
