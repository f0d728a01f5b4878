/*
 * Five scenarios for a group's files, all run against a mock server on a logged-in account. They
 * cover listing fetched files, downloading one, a failed image thumbnail, a closed note viewer,
 * and a folder re-entered after edit mode. The file helper builds the server's JSON for each file.
 * The note helper reuses that JSON to store group notes, and the rows helper counts the file rows
 * a screen shows.
 */
package com.youdao.note.fragment.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupFileBrowserActivity;
import com.youdao.note.activity2.group.GroupFileViewerActivity;
import com.youdao.note.activity2.group.GroupFilesEditModeActivity;
import com.youdao.note.activity2.group.GroupNoteViewerActivity;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.group.Group;
import com.youdao.note.data.group.GroupFileMeta;
import com.youdao.note.task.IPullListener;
import com.youdao.note.task.group.LoadGroupImageFileThumbnailManager;
import com.youdao.note.data.group.GroupNote;
import com.youdao.note.data.group.GroupNoteMeta;
import com.youdao.note.data.resource.ImageResourceMeta;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

/** The group files job: the group's files are fetched from the server, stored and listed. */
@RunWith(RobolectricTestRunner.class)
public class GroupFilesBrowseTest {

    /**
     * A mock server per test instance, answering by request name.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        // Stopped after each test, so no answers carry over between tests.
        mServer.stop();
    }

    /**
     * Builds one file record for group 41 in the root folder (parentId 0), size 10 and version 1,
     * with both users the same. Tests adjust other fields by replacing text in the result.
     */
    private static String file(long id, String name, boolean deleted) {
        String user = "{\"userId\":\"bob@example.com\",\"name\":\"Bob\"}";
        return "{\"fileId\":" + id + ",\"groupId\":41,\"parentId\":0,\"name\":\"" + name + "\","
                + "\"createTime\":1,\"lastUpdateTime\":2,\"creator\":" + user + ",\"modifier\":" + user
                + ",\"version\":1,\"size\":10,\"deleted\":" + deleted + ",\"domain\":1}";
    }

    @Test
    public void fetchedFilesAreListed() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        Group group = GroupTestSupport.group(41L, "Design team");
        app.getDataSource().insertOrUpdateGroup(group);
        // Three files, one of them deleted. truncated is false, so this single page is the whole
        // list.
        mServer.start().answer("syncFileByPage", "{\"values\":[" + file(11, "plan.doc", false) + ","
                + file(12, "budget.xls", false) + "," + file(13, "old.txt", true) + "],\"truncated\":false,"
                + "\"lastUpdateTime\":2}");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupFileBrowserActivity.class);
        intent.putExtra("group", group);
        Activity activity = GroupTestSupport.start(GroupFileBrowserActivity.class, intent);
        RecordedRequest request = mServer.take("syncFileByPage");
        assertNotNull(request);
        // The request path names group 41.
        assertTrue(GroupTestSupport.Server.url(request).encodedPath().endsWith("/group/41/file"));
        GroupTestSupport.settle(1500);

        // The fetched file 11 is stored in the data source, not only shown.
        assertNotNull(app.getDataSource().getGroupFileMetaById(11L));
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        List<String> names = new ArrayList<String>();
        // Only GroupFileMeta items are counted; items of other types in the adapter are skipped.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof GroupFileMeta) {
                names.add(((GroupFileMeta) item).getFileName());
            }
        }
        // File 13 came back deleted, so only two of the three names are listed.
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains("plan.doc") && names.contains("budget.xls"));
    }

    /** The file's screen downloads it; once done it offers to open it. */
    @Test
    public void downloadedFileOffersToOpen() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        app.getDataSource().insertOrUpdateGroup(GroupTestSupport.group(41L, "Design team"));
        // The meta is built from the same JSON the server would send and stored first, so the
        // viewer starts from a known row.
        GroupFileMeta meta = GroupFileMeta.fromJsonObject(new JSONObject(file(11, "plan.doc", false)));
        app.getDataSource().insertOrUpdateGroupFileMeta(meta);
        // The ten-byte body matches the size 10 in the file record.
        mServer.start().answer("download", "0123456789");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupFileViewerActivity.class);
        intent.putExtra("BUNDLE_GROUP_FILE_META", meta);
        Activity activity = GroupTestSupport.start(GroupFileViewerActivity.class, intent);
        Button action = (Button) activity.findViewById(R.id.btn_action);
        // Before the download, the button shows the download label.
        assertEquals(activity.getString(R.string.groupfile_download), action.getText().toString());
        StartJobsSupport.tap(action);
        assertNotNull(mServer.take("download"));
        GroupTestSupport.settle(1000);

        // After the download, the same button shows the view label.
        assertEquals(activity.getString(R.string.groupfile_view), action.getText().toString());
    }

    /** The server can't give an image's thumbnail: the image viewer's loader reports a failure, not a ready thumbnail. */
    @Test
    public void failedImageThumbnailIsNotReportedReady() throws Exception {
        GroupTestSupport.login();
        GroupFileMeta meta = GroupFileMeta.fromJsonObject(new JSONObject(file(14, "photo.jpg", false)));
        // The server starts with no answer set for "getImage", so the thumbnail request cannot
        // succeed.
        mServer.start();
        final List<String> outcomes = new ArrayList<String>();
        // Records each outcome as a word, so the final check sees both the kind and the number of
        // callbacks.
        LoadGroupImageFileThumbnailManager.getInstance().registerListener(new IPullListener<GroupFileMeta>() {
            public void onSucceed(GroupFileMeta result) {
                outcomes.add("ready");
            }

            public void onFailed(GroupFileMeta result, Exception exception) {
                outcomes.add("failed");
            }

            public void onProgress(GroupFileMeta result, int progress) {
            }
        });

        // Asks for a 720 by 1280 thumbnail of file 14.
        LoadGroupImageFileThumbnailManager.getInstance().load(meta, 720, 1280);
        assertNotNull(mServer.take("getImage"));
        GroupTestSupport.settle(1000);

        // Exactly one callback arrives, and it is a failure.
        assertEquals("[failed]", outcomes.toString());
    }

    /** The user reads a note, goes back, then opens a note with a picture: the closed one is left alone. */
    @Test
    public void closedNoteViewerIsNotCalledBack() throws Exception {
        YNoteApplication app = GroupTestSupport.login();
        app.getDataSource().insertOrUpdateGroup(GroupTestSupport.group(41L, "Design team"));
        mServer.start();
        // Note 21 opens in a viewer built by hand, so the test can drive its lifecycle to destroy.
        Intent first = viewerOf(note(app, 21L));
        ActivityController<GroupNoteViewerActivity> closed =
                Robolectric.buildActivity(GroupNoteViewerActivity.class, first);
        GroupTestSupport.start(closed);
        // The page view is kept, so it can still be read after its activity is destroyed.
        WebView closedPage = (WebView) closed.get().findViewById(R.id.plain_viewer);
        closed.pause().stop().destroy(); // the user goes back
        // The URL shown at close is the baseline that must not change.
        String lastShown = shadowOf(closedPage).getLastLoadedUrl();

        // Note 22 gets an image resource, and an empty file is created at the picture's thumbnail
        // path, so its viewer finds the thumbnail on disk.
        GroupNoteMeta pictured = note(app, 22L);
        ImageResourceMeta picture = new ImageResourceMeta();
        picture.setResourceId("pic22");
        picture.setFileName("pic22.jpg");
        picture.setNoteId(pictured.getNoteId());
        app.getDataSource().insertOrUpdateResourceMeta(picture);
        File thumbnail = new File(app.getDataSource().getThumbnailPath(picture));
        thumbnail.getParentFile().mkdirs();
        thumbnail.createNewFile();
        GroupTestSupport.start(GroupNoteViewerActivity.class, viewerOf(pictured));

        // Opening the second note must not load anything more into the destroyed viewer's page.
        assertEquals(lastShown, shadowOf(closedPage).getLastLoadedUrl());
    }

    /** Offline, the user opens a file's folder from the chat, goes into edit mode and back: the folder keeps its rows. */
    @Test
    public void folderKeepsItsRowsAfterEditMode() throws Exception {
        // External storage is reported as mounted, so file paths on it are usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        YNoteApplication app = GroupTestSupport.login();
        // A null active network makes the app see itself as offline, so the folder's rows come
        // only from stored data.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Group group = GroupTestSupport.group(41L, "Design team");
        app.getDataSource().insertOrUpdateGroup(group);
        // A folder with id 100, made by adding "dir": true to a normal file record.
        GroupFileMeta folder = GroupFileMeta.fromJsonObject(new JSONObject(file(100, "Plans", false)
                .replace("\"domain\":1", "\"domain\":1,\"dir\":true")));
        app.getDataSource().insertOrUpdateGroupFileMeta(folder);
        // Thirty files in folder 100 with lastUpdateTime 11 through 40, so file 201 (time 11) is
        // the oldest.
        for (int i = 1; i <= 30; i++) {
            app.getDataSource().insertOrUpdateGroupFileMeta(GroupFileMeta.fromJsonObject(new JSONObject(
                    file(200 + i, "f" + i + ".txt", false).replace("\"parentId\":0", "\"parentId\":100")
                            .replace("\"lastUpdateTime\":2", "\"lastUpdateTime\":" + (10 + i)))));
        }
        mServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupFileBrowserActivity.class)
                .setAction(GroupFileBrowserFragment.INTENT_ACTION_GO_TO_DIR).putExtra("group", group)
                .putExtra(GroupFileBrowserFragment.EXTRA_GO_TO_DIR_META, folder)
                .putExtra(GroupFileBrowserFragment.EXTRA_GO_TO_DIR_FILE_ID, 201L) // the oldest, in the last row
                .putExtra(GroupFileBrowserFragment.EXTRA_GO_TO_DIR_FULL_PATH, false);
        Activity browse = GroupTestSupport.start(GroupFileBrowserActivity.class, intent);
        GroupTestSupport.settle(1000);
        // All thirty files are listed on entry.
        assertEquals(30, rows(browse));

        StartJobsSupport.tap(browse.findViewById(R.id.menu_edit));
        // Tapping edit starts the edit-mode screen for a result; its intent is captured here and
        // started by hand.
        ShadowActivity.IntentForResult edit = shadowOf(browse).getNextStartedActivityForResult();
        ActivityController<GroupFilesEditModeActivity> editMode =
                Robolectric.buildActivity(GroupFilesEditModeActivity.class, edit.intent);
        GroupTestSupport.start(editMode);
        // Edit mode must stay open once started, or the back press would test nothing.
        assertFalse(editMode.get().isFinishing());
        editMode.get().onBackPressed();
        editMode.pause().stop().destroy();
        // Hands the browse screen the cancelled result the edit-mode screen would return.
        shadowOf(browse).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
        GroupTestSupport.settle(1000);

        // The folder still lists all thirty rows after returning.
        assertEquals(30, rows(browse));
    }

    /**
     * Counts only the GroupFileMeta items in the list's adapter.
     */
    private static int rows(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        int rows = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof GroupFileMeta) {
                rows++;
            }
        }
        return rows;
    }

    /**
     * Reuses the file record with domain 0 and a title added, marks the note downloaded and stores
     * it with a short body, so a viewer can show it without the server.
     */
    private static GroupNoteMeta note(YNoteApplication app, long id) throws Exception {
        GroupNoteMeta meta = GroupNoteMeta.fromJsonObject(new JSONObject(file(id, "minutes", false)
                .replace("\"domain\":1", "\"domain\":0,\"title\":\"minutes\"")));
        meta.setDownloaded(true);
        app.getDataSource().insertOrUpdateGroupNote(new GroupNote(meta, "<p>minutes</p>"));
        return meta;
    }

    /**
     * The viewer reads its note from the "BUNDLE_GROUP_NOTE_META" extra.
     */
    private static Intent viewerOf(GroupNoteMeta meta) {
        return new Intent(RuntimeEnvironment.getApplication(), GroupNoteViewerActivity.class)
                .putExtra("BUNDLE_GROUP_NOTE_META", meta);
    }
}
