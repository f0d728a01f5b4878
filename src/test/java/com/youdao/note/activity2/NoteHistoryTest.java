/*
 * Checks NoteDiffActivity against a MockWebServer that lists three versions of one note and serves
 * a body per download. A download asking for version 2 gets that body, and any other gets version
 * one. A note at version 3 with its own body is stored locally in a folder made for it, and the
 * activity is opened for it. The test reads what was sent to the page from the WebView's last
 * loaded javascript: URL, whose single argument is Base64 of a JSON array. The first view compares
 * versions 2 and 3; picking the third entry of the version list shows version 1 alone.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.note.YdocUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Note history: the current version is compared with the one before; picking an older entry compares that. */
@RunWith(RobolectricTestRunner.class)
public class NoteHistoryTest {

    private final MockWebServer mServer = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    /**
     * Builds one history entry: version 3 gives
     * {"version":3,"checksum":"c3","modifyTime":3,"title":"plan.note"}, so the entries differ only
     * by their number.
     */
    private static String entry(int version) {
        return "{\"version\":" + version + ",\"checksum\":\"c" + version + "\",\"modifyTime\":" + version
                + ",\"title\":\"plan.note\"}";
    }

    /** The bodies the page is asked to show, decoded from the last script the activity loaded. */
    private static JSONArray shown(WebView page, String function) throws Exception {
        // Robolectric's shadow records the loaded URLs instead of running them, so the script call
        // can be read back as a string.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:" + function + "('"));
        // Takes the text between the first (' and the last '), so javascript:setHTML('abc') gives
        // abc; that text is then decoded as Base64 without line wraps, read as UTF-8 and parsed as
        // a JSON array.
        String param = url.substring(url.indexOf("('") + 2, url.lastIndexOf("')"));
        return new JSONArray(new String(Base64.decode(param, Base64.NO_WRAP), "utf-8"));
    }

    @Test
    public void compareVersions() throws Exception {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String line = request.getRequestLine();
                // The body is read for every request, including the history call, whose form is
                // simply not used.
                String form = request.getBody().readUtf8();
                if (line.contains("personal/history?method=mobile")) {
                    return new MockResponse().setBody("[" + entry(3) + "," + entry(2) + "," + entry(1) + "]");
                } else if (line.contains("personal/sync?method=download")) {
                    // Any download whose form lacks version=2 gets version one's body; in this
                    // test that is the request for version 1.
                    return new MockResponse().setBody(form.contains("version=2") ? "version two" : "version one");
                }
                return new MockResponse().setResponseCode(404).setBody("{}");
            }
        });
        StartJobsSupport.serveAsAppServers(mServer);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        YNoteApplication app = YNoteApplication.getInstance();
        app.setUserId("notes-user", 0);
        app.setYNoteSession("session");
        DataSource dataSource = app.getDataSource();
        // The folder is created first and then looked up by title, to get the entry id the note is
        // filed under.
        YdocUtils.createYDocDir("", "work");
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        meta.setTitle("plan.note");
        meta.setNoteBook(dataSource.getYDocEntryByTitle("", "work").getEntryId());
        // The local note is version 3, the newest history entry. The check below expects its local
        // body, version three, because a download of version 3 would return version one from this
        // dispatcher.
        meta.setVersion(3);
        note.setBody("version three");
        dataSource.insertOrUpdateNote(note);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteDiffActivity.class);
        intent.putExtra(NoteDiffActivity.BUNDLE_META, meta);
        NoteDiffActivity activity = NotesTestSupport.start(NoteDiffActivity.class, intent).get();
        // The WebView is the first child of the webview container, not the container itself.
        WebView page = (WebView) ((android.view.ViewGroup) activity.findViewById(R.id.webview)).getChildAt(0);
        // the bundled diff page finishes loading (the host tells the page's client, as a device does)
        for (int i = 0; i < 30 && !shadowOf(page).getLastLoadedUrl().startsWith("javascript:setHTMLDiff"); i++) {
            NotesTestSupport.settle();
        }
        // Two bodies come in order: the previous version first, then the current one.
        JSONArray bodies = shown(page, "setHTMLDiff");
        assertEquals(2, bodies.length());
        assertTrue(bodies.getString(0), bodies.getString(0).contains("version two"));
        assertTrue(bodies.getString(1), bodies.getString(1).contains("version three"));

        // the oldest version has nothing before it: it is shown alone
        StartJobsSupport.tap(activity.findViewById(R.id.version_board));
        // Tapping the version board opens a dialog whose list holds the history entries in the
        // order served, 3, 2, 1.
        ListView versions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Position 2 is version 1, the third entry of [3, 2, 1].
        versions.performItemClick(versions.getAdapter().getView(2, null, versions), 2, 2);
        // The prefix includes the opening parenthesis, so the earlier setHTMLDiff URL does not
        // already satisfy the wait for setHTML.
        for (int i = 0; i < 30 && !shadowOf(page).getLastLoadedUrl().startsWith("javascript:setHTML("); i++) {
            NotesTestSupport.settle();
        }
        bodies = shown(page, "setHTML");
        assertEquals(1, bodies.length());
        assertTrue(bodies.getString(0), bodies.getString(0).contains("version one"));
    }
}
