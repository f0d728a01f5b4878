/*
 * Tests scan notes. They cover creation from a folder and from the 扫描 desktop shortcut, the page
 * edit screen's clockwise rotation, and how a closed preview handles a late download failure.
 * scan() starts YDocScanNoteActivity with the camera feature enabled and dismisses a first-use
 * warning if it shows. It then answers the camera request with one page of two resources and waits
 * for the screen to finish. settle() mixes a short real sleep with idling the main looper, so that
 * background threads and main-thread callbacks can both progress.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.camera.CameraActivity;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.data.resource.BaseResourceMeta;
import com.youdao.note.data.resource.ScanImageResourceMeta;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.scan.ScanImageResPreviewAvtivity;
import com.youdao.note.scan.ScanImgProcessActivity;
import com.youdao.note.scan.ScanImageResData;
import com.youdao.note.task.FakeNoteServer;
import com.youdao.note.utils.io.FileUtils;
import com.youdao.note.utils.note.ResourceUtils;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Job: create a scan note ("new scan" in a folder, or the desktop shortcut). YDocScanNoteActivity
 * opens the camera screen; the scanned pages it hands back become a new scan note with their image
 * resources.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateScanNoteTest {

    @Test
    public void scannedPagesBecomeScanNote() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        DataSource dataSource = app.getDataSource();
        String folder = app.getMobileDefaultFolderId();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YDocScanNoteActivity.class);
        intent.setAction("com.youdao.note.action.CREATE_SCAN_TEXT");
        intent.putExtra("noteBook", folder);
        ScanImageResData page = scan(intent);

        // The new scan note is expected to be the only dirty note.
        List<NoteMeta> notes = dataSource.getDirtyAndMovedNoteMetas();
        assertEquals(1, notes.size());
        NoteMeta note = notes.get(0);
        assertTrue(note.getTitle(), note.getTitle().endsWith(".scan"));
        assertEquals(folder, note.getNoteBook());
        // The length 1300 is the origin image's 1000 plus the render image's 300, both set in
        // scan().
        assertEquals(1300, note.getLength());
        List<BaseResourceMeta> resources = dataSource.getResourceMetasByNoteId(note.getNoteId());
        // The page's origin and render images are its two resources.
        assertEquals(2, resources.size());
        // The note file is JSON whose imageList has one entry naming both resource ids and the
        // enhance type of 2 set in scan().
        JSONArray list = new JSONObject(FileUtils.readFromFileAsStr(dataSource.getNote(note).getAbslutePath()))
                .getJSONArray("imageList");
        assertEquals(1, list.length());
        assertEquals(page.getOriginImageResourceMeta().getResourceId(), list.getJSONObject(0).getString("OriginImageName"));
        assertEquals(page.getRenderImageResourceMeta().getResourceId(), list.getJSONObject(0).getString("RenderImageName"));
        assertEquals(2, list.getJSONObject(0).getInt("enhanceType"));
    }

    /** The "扫描" desktop shortcut names no folder: the note goes to the default one, listed there. */
    @Test
    public void scanFromTheShortcutIsListedInTheDefaultFolder() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        StartJobsSupport.start(ShortcutEntryActivity.class, new Intent(app, ShortcutEntryActivity.class)
                .putExtra("com.youdao.note.action.shortcut.type", "com.youdao.note.action.CREATE_SCAN_TEXT"));
        // The shortcut screen starts YDocScanNoteActivity. Its intent is taken from the
        // application's queue and fed to scan().
        Intent toScan = shadowOf(app).getNextStartedActivity();
        assertEquals(YDocScanNoteActivity.class.getName(), toScan.getComponent().getClassName());
        scan(toScan);

        NoteMeta note = app.getDataSource().getDirtyAndMovedNoteMetas().get(0);
        // The note is in the default mobile folder because the shortcut's intent names no folder.
        List<NoteMeta> listed = app.getDataSource().listNotesAsList(app.getMobileDefaultFolderId());
        assertEquals(1, listed.size());
        assertEquals(note.getNoteId(), listed.get(0).getNoteId());
    }

    /** On the page's edit screen, 右转 turns the page clockwise: its left edge comes to the top. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotateClockwiseTurnsThePageClockwise() throws Exception {
        File page = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.png");
        // Builds a 300 by 200 page whose left half, from x 0 to 150, is red and whose right half
        // is blue.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas left = new Canvas(bitmap);
        left.clipRect(0, 0, 150, 200);
        left.drawColor(Color.RED);
        FileOutputStream out = new FileOutputStream(page);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanImgProcessActivity.class)
                .putExtra(ScanImgProcessActivity.KEY_IMAGE_PATH, page.getPath())
                .putExtra(ScanImgProcessActivity.KEY_RESULT_IMAGE_PATH, page.getPath() + ".out");
        Activity activity = Robolectric.buildActivity(ScanImgProcessActivity.class, intent).setup().get();
        settle();
        View preview = activity.findViewById(R.id.image_preview);
        // the first draw loads the page into the view
        preview.draw(new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888)));
        settle();

        StartJobsSupport.tap(activity.findViewById(R.id.rotate_clockwise));
        settle();
        Bitmap shown = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(shown));
        // Samples the view's horizontal centre at 35% of its height, in the upper half. The
        // assertion expects the red former left half there, with red outweighing blue.
        int top = shown.getPixel(preview.getWidth() / 2, preview.getHeight() * 35 / 100);
        assertTrue(Integer.toHexString(top), Color.red(top) > Color.blue(top));
    }

    /** A page's image still downloading when its preview is closed: its failure is not shown on the next screen. */
    @Test
    public void closedPreviewShowsNoLaterDownloadFailure() throws Exception {
        ScanImageResourceMeta origin = (ScanImageResourceMeta) ResourceUtils.genEmptyResourceMeta(10, null);
        // Resource ids come from the clock, so the sleep gives the render image a different id
        // from the origin.
        Thread.sleep(5);
        ScanImageResourceMeta render = (ScanImageResourceMeta) ResourceUtils.genEmptyResourceMeta(10, null);
        ArrayList<ScanImageResData> pages = new ArrayList<ScanImageResData>();
        pages.add(new ScanImageResData(origin, render));
        // The server answers the render image's download with a 500 after a 2 s header delay. The
        // failure therefore arrives only after the preview has been closed and destroyed.
        FakeNoteServer server = new FakeNoteServer().reply("personal/resource/" + render.getResourceId(),
                new MockResponse().setResponseCode(500).setHeadersDelay(2, TimeUnit.SECONDS));
        server.start();
        try {
            FakeNoteServer.logIn("scan-user@example.com");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanImageResPreviewAvtivity.class)
                    .putExtra(ScanImageResPreviewAvtivity.IMAGE_RES_DATA_LIST, pages);
            ActivityController<ScanImageResPreviewAvtivity> preview =
                    Robolectric.buildActivity(ScanImageResPreviewAvtivity.class, intent).setup();
            ScanImageResPreviewAvtivity closed = preview.get();
            closed.onBackPressed();
            preview.pause().stop().destroy();

            // Waits until the download request has reached the server, so the failure is known to
            // be in flight.
            FakeNoteServer.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return server.requests.size() > 0;
                }
            });
            // Three seconds is longer than the 2 s delay, so the failed reply is back. settle()
            // then runs any main-thread callbacks it queued.
            Thread.sleep(3000);
            settle();
            assertNotEquals(closed.getString(R.string.scan_download_render_img_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    /** Starts the scan screen; the camera hands back one scanned page, which is saved. */
    private static ScanImageResData scan(Intent intent) throws Exception {
        // Declares a camera on the device before the scan screen starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        YDocScanNoteActivity activity = Robolectric.buildActivity(YDocScanNoteActivity.class, intent).setup().get();
        settle();
        // A first-use warning is recognised by its no_more_remind view and dismissed with btn_ok.
        // Without a warning, the camera request is checked at once.
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.no_more_remind) != null) {
            StartJobsSupport.tap(warning.findViewById(R.id.btn_ok));
            settle();
        }

        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        ScanImageResourceMeta origin = (ScanImageResourceMeta) ResourceUtils.genEmptyResourceMeta(10, null);
        origin.setLength(1000);
        // resource ids come from the clock: the camera makes the two images at different times
        Thread.sleep(5);
        // Sleeps and also idles the main looper for 5 ms, so the clocks behind the ids have moved
        // before the render image is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        ScanImageResourceMeta render = (ScanImageResourceMeta) ResourceUtils.genEmptyResourceMeta(10, null);
        render.setLength(300);
        ScanImageResData page = new ScanImageResData(origin, render);
        // The enhance type 2 is what scannedPagesBecomeScanNote finds in the note's imageList.
        page.setEnhanceType(2);
        ArrayList<ScanImageResData> pages = new ArrayList<ScanImageResData>();
        pages.add(page);
        Intent result = new Intent();
        result.putExtra("image-datas", pages);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, result);
        // Waits up to 50 settle rounds for the saved scan screen to finish with RESULT_OK.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            settle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return page;
    }

    private static void settle() throws InterruptedException {
        // The real 20 ms sleep lets background threads progress, and idleFor then runs main-looper
        // work scheduled within the next 100 ms.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
