/*
 * Each test stores a note meta for one file, opens the matching viewer screen and waits until its
 * web view loads a given url. Downloads are answered by a FakeNoteServer configured with a reply
 * per path, and the device reports an active Wi-Fi connection. loads polls against a wall clock
 * because downloads and decoding run on real threads; previewShown adds layout and visibility
 * checks on top of it. Tests then act as the page script by calling the web view's bridge objects
 * through reflection.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.YDocEntryMeta;
import com.youdao.note.task.FakeNoteServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

/**
 * Job: preview a synced file from the documents list (device on Wi-Fi). A document's preview is the
 * server's page in the screen's web view; the page tells the app through its bridge when it is done.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewFileTest {
    /**
     * A new server for each test instance; it is started in setUp and stopped in tearDown.
     */
    private final FakeNoteServer mServer = new FakeNoteServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        FakeNoteServer.logIn("file-user@example.com");
        // Reports an active, connected Wi-Fi network so the viewers see the device as online on
        // Wi-Fi.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /**
     * Inserts or updates a note meta for the given id and name (version 2, domain 1, size 9) and
     * returns an intent for the viewer carrying the id as noteid. The id and name are pasted into
     * the JSON as they are, so they must not contain quotes or backslashes.
     */
    private static Intent open(Class<?> viewer, String id, String name) throws Exception {
        YNoteApplication.getInstance().getDataSource().insertOrUpdateNoteMeta(YDocEntryMeta.fromJsonObject(
                new JSONObject("{\"id\":\"" + id + "\",\"version\":2,\"name\":\"" + name + "\",\"parentId\":\"\","
                        + "\"fileNum\":0,\"dirNum\":0,\"subTreeFileNum\":0,\"subTreeDirNum\":0,\"domain\":1,"
                        + "\"fileSize\":9,\"modifyTimeForSort\":1700000000}")).toNoteMeta());
        return new Intent(RuntimeEnvironment.getApplication(), viewer).putExtra("noteid", id);
    }

    /** The screen works (downloads and decoding run on real threads) until its web view is given the url, up to 20 s. */
    private static WebView loads(BaseFileViewActivity viewer, String urlPart) {
        WebView page = (WebView) viewer.findViewById(R.id.preview_online);
        long end = System.currentTimeMillis() + 20000;
        // String.valueOf turns a null url (nothing loaded yet) into the text null so contains
        // cannot throw. The loop can end at the deadline without a match, and the page is returned
        // anyway, so callers check the url themselves.
        while (!String.valueOf(shadowOf(page).getLastLoadedUrl()).contains(urlPart) && System.currentTimeMillis() < end) {
            StartJobsSupport.settle(100);
        }
        return page;
    }

    /** After a layout pass the preview's web view is on the screen with a size, showing the note's preview. */
    private static WebView previewShown(BaseFileViewActivity viewer, String id) {
        // The trailing ? requires the id to be followed by a query, so id x1 cannot match a url
        // for x10.
        WebView page = loads(viewer, "/preview/" + id + "?");
        // A layout pass plus settling gives the web view a size; without one, getGlobalVisibleRect
        // would report nothing visible.
        page.requestLayout();
        StartJobsSupport.settle(100);
        Rect seen = new Rect();
        assertTrue("preview " + page.getWidth() + "x" + page.getHeight(),
                page.isShown() && page.getGlobalVisibleRect(seen) && !seen.isEmpty());
        String url = String.valueOf(shadowOf(page).getLastLoadedUrl());
        assertTrue("loaded " + url, url.contains("/preview/" + id + "?"));
        return page;
    }

    @Test
    public void documentIsPreviewedOnline() throws Exception {
        YDocOfficeViewerActivity viewer = StartJobsSupport.start(YDocOfficeViewerActivity.class,
                open(YDocOfficeViewerActivity.class, "x1", "budget.xlsx")).get();
        StartJobsSupport.tap(viewer.findViewById(R.id.btn_preview_file));

        WebView page = previewShown(viewer, "x1");
        assertFalse("the card's buttons stay", viewer.findViewById(R.id.btn_download_and_preview_file_offline).isShown());
        assertTrue(viewer.findViewById(R.id.loading).isShown());
        // the page's script says it is done
        Object bridge = shadowOf(page).getJavascriptInterface("PreView");
        // The bridge method is found by its two String parameters and called with an empty first
        // argument and the note id.
        bridge.getClass().getMethod("loadComplete", String.class, String.class).invoke(bridge, "", "x1");
        // The loading view is checked only after 2.1 s of settling, so a hide that comes after a
        // delay still counts.
        StartJobsSupport.settle(2100);
        assertFalse(viewer.findViewById(R.id.loading).isShown());
    }

    /** The PDF renderer's stand-in can't open the downloaded copy: the screen previews it online, now and later. */
    @Test
    public void downloadedPdfIsPreviewedOnlineWhenItCannotBeRendered() throws Exception {
        // The download answers with only a PDF header line, not a whole document.
        mServer.reply("personal/sync?method=download", "%PDF-1.4");
        Intent intent = open(YDocPDFViewerActivity.class, "p1", "report.pdf");
        YDocPDFViewerActivity viewer = StartJobsSupport.start(YDocPDFViewerActivity.class, intent).get();
        StartJobsSupport.tap(viewer.findViewById(R.id.btn_download_and_preview_file_offline));
        previewShown(viewer, "p1");
        assertNotNull(mServer.find("method=download"));

        // Reopening with the same intent checks that the copy already downloaded is again
        // previewed online.
        viewer.finish();
        previewShown(StartJobsSupport.start(YDocPDFViewerActivity.class, intent).get(), "p1");
    }

    /** A markdown file not here yet: once it is downloaded the page gets it, and its answer closes "loading". */
    @Test
    public void markdownIsShownOnceDownloaded() throws Exception {
        mServer.reply("personal/sync?method=download",
                new MockResponse().setBody("# Guide").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        YDocMarkdownViewerActivity viewer = StartJobsSupport.start(YDocMarkdownViewerActivity.class,
                open(YDocMarkdownViewerActivity.class, "m1", "guide.md")).get();

        WebView page = loads(viewer, "setContent(");
        // The cache for domain 1, matching the stored meta, gives the path the page is expected to
        // receive.
        File file = new File(YNoteApplication.getInstance().getDataSource().getNoteCache(1)
                .getAbsolutePath(viewer.mNoteMeta.genRelativePath()));
        assertEquals("javascript: setContent('" + Uri.fromFile(file) + "')", shadowOf(page).getLastLoadedUrl());
        Object bridge = shadowOf(page).getJavascriptInterface("ynote");
        bridge.getClass().getMethod("localLoadComplete").invoke(bridge);
        StartJobsSupport.settle(200);
        assertNull(viewer.getFragmentManager().findFragmentByTag("LoadingNoteDialog"));
    }

    /** WPS isn't installed: the user has it downloaded and turns the phone while its progress shows. */
    @Test
    public void wpsDownloadProgressStaysAfterTurningThePhone() throws Exception {
        mServer.reply("personal/sync?method=download", "sheet");
        // CONNECT requests are refused with 500 after a one-second delay, which leaves time to
        // turn the screen while the progress still shows.
        mServer.reply("CONNECT", new MockResponse().setResponseCode(500).setHeadersDelay(1, TimeUnit.SECONDS));
        StartJobsSupport.proxyAppHostsTo(mServer.server.getPort());
        try {
            ActivityController<YDocOfficeViewerActivity> controller = Robolectric.buildActivity(
                    YDocOfficeViewerActivity.class, open(YDocOfficeViewerActivity.class, "w1", "plan.docx"));
            GroupTestSupport.start(controller);
            StartJobsSupport.tap(controller.get().findViewById(R.id.btn_download_and_preview_file_offline));
            StartJobsSupport.settle(500);
            // Confirms the latest dialog with its btn_ok button, the install-at-once choice.
            StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok)); // "install at once"
            StartJobsSupport.settle(100);
            controller.recreate();
            // The progress dialog has to be restored by tag on the rebuilt activity.
            assertNotNull(controller.get().getFragmentManager().findFragmentByTag("DownloadWpsProgressDialogFragment"));
            // Polls until any toast has been shown, which is how the failed download becomes
            // visible.
            FakeNoteServer.waitFor(new Callable<Boolean>() { // the download then fails
                @Override
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            StartJobsSupport.settle(200);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_failed),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // Clears the routing even when an assertion fails, so later tests reach the app hosts
            // directly.
            StartJobsSupport.clearAppHostsProxy();
        }
    }
}
