/*
 * Tests the life of a markdown note from creation through editing to viewing. It creates a "docs"
 * folder and opens the markdown creator for it, then checks that the title and bridge-delivered
 * text are saved as "readme.md" with the file content in the note cache. It reopens the note in
 * the editor, renames it and changes the text, and checks that the same cache file is rewritten.
 * Finally it checks the bundled markdown page and opens the viewer, driving its bridge by hand.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.io.IOUtils;
import com.youdao.note.utils.note.YdocUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;

/** A new markdown file: the user types a title and text, then leaves the editor; later edits and views it. */
@RunWith(RobolectricTestRunner.class)
public class CreateMarkdownTest {

    @Test
    public void newMarkdownIsSavedAsFileInItsFolder() throws Exception {
        DataSource dataSource = YNoteApplication.getInstance().getDataSource();
        // Creates the folder under the root, whose parent id is "", and looks up its id by title.
        YdocUtils.createYDocDir("", "docs");
        String folderId = dataSource.getYDocEntryByTitle("", "docs").getEntryId();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YDocMarkdownCreaterActivity.class);
        intent.setAction("com.youdao.note.action.CREATE_MARKDOWN_FILE");
        intent.putExtra("noteBook", folderId);
        YDocMarkdownCreaterActivity activity = NotesTestSupport.start(YDocMarkdownCreaterActivity.class, intent).get();

        ((EditText) activity.findViewById(R.id.note_title)).setText("readme");
        // Leaving the editor is what makes it ask the page for content. A web view here runs no
        // script, so the test answers by calling the registered "ynote" bridge object through
        // reflection.
        activity.onBackPressed();
        // the page answers getContent() through the "ynote" bridge
        WebView page = (WebView) activity.findViewById(R.id.edit_webview);
        Object bridge = shadowOf(page).getJavascriptInterface("ynote");
        Method receive = bridge.getClass().getMethod("receiveFileContent", String.class);
        receive.invoke(bridge, "# Title\n\ntext");
        NotesTestSupport.settle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        NoteMeta saved = dataSource.getNoteMetaById(activity.mNoteMeta.getNoteId());
        assertNotNull(saved);
        // The typed title "readme" is stored with ".md" appended.
        assertEquals("readme.md", saved.getTitle());
        assertEquals(folderId, saved.getNoteBook());
        // The saved file is found through the note cache returned by getNoteCache(1) and the
        // note's relative path. The later checks reuse this path.
        String path = dataSource.getNoteCache(1).getAbsolutePath(saved.genRelativePath());
        assertEquals("# Title\n\ntext", FileUtils.readFromFileAsStr(new File(path).getPath()));

        // reopened for editing: the title shows without ".md"; a new title and text are saved
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), YDocMarkdownEditAcitivity.class);
        edit.putExtra("noteid", saved.getNoteId());
        YDocMarkdownEditAcitivity editor = NotesTestSupport.start(YDocMarkdownEditAcitivity.class, edit).get();
        EditText title = (EditText) editor.findViewById(R.id.note_title);
        assertEquals("readme", title.getText().toString());
        WebView editPage = (WebView) editor.findViewById(R.id.edit_webview);
        title.setText("guide");
        editor.onBackPressed();
        Object editBridge = shadowOf(editPage).getJavascriptInterface("ynote");
        editBridge.getClass().getMethod("receiveFileContent", String.class).invoke(editBridge, "# Guide");
        NotesTestSupport.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("guide.md", dataSource.getNoteMetaById(saved.getNoteId()).getTitle());
        // Renaming to "guide" keeps the same file path, and the new text replaces the old content
        // in place.
        assertEquals("# Guide", FileUtils.readFromFileAsStr(new File(path).getPath()));

        // viewed from the documents list: the page shipped in the assets gets the file, and its
        // answer through the bridge closes "loading"
        String html = new String(IOUtils.toByteArray(RuntimeEnvironment.getApplication().getAssets()
                .open("markdown/index.html")), "UTF-8");
        // Checks that the bundled page defines or calls each function the app and the page
        // exchange through the bridge.
        for (String call : new String[] {"setMobileLayout(", "setContent(", "getContent(", "receiveFileContent", "localLoadComplete"}) {
            assertTrue(call, html.contains(call));
        }
        // Lets the app build the viewer intent from the documents list entry, then starts the
        // captured intent.
        YdocUtils.intentViewEntryDetail(editor, editor, dataSource.getYDocEntryById(saved.getNoteId()), null, null);
        Intent view = shadowOf(editor).getNextStartedActivity();
        YDocMarkdownViewerActivity viewer = NotesTestSupport.start(YDocMarkdownViewerActivity.class, view).get();
        WebView viewPage = (WebView) viewer.findViewById(R.id.preview_online);
        assertNotNull(viewer.getFragmentManager().findFragmentByTag("LoadingNoteDialog"));
        // The viewer hands the page the saved file's URI through a javascript: setContent call.
        assertEquals("javascript: setContent('" + Uri.fromFile(new File(path)) + "')", shadowOf(viewPage).getLastLoadedUrl());
        Object viewBridge = shadowOf(viewPage).getJavascriptInterface("ynote");
        // Calling localLoadComplete on the bridge plays the page reporting that it finished
        // loading, which must remove the loading dialog.
        viewBridge.getClass().getMethod("localLoadComplete").invoke(viewBridge);
        NotesTestSupport.settle();
        assertNull(viewer.getFragmentManager().findFragmentByTag("LoadingNoteDialog"));
        assertEquals("guide", ((TextView) viewer.findViewById(R.id.note_title)).getText().toString());
    }
}
