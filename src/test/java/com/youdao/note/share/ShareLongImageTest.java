/*
 * Tests sharing a note as a long picture, with a MockWebServer as the app's servers. It answers
 * the picture generation request with a link to itself and answers that link with three bytes.
 * installWeChat registers one activity that accepts ACTION_SEND of images in the shadow package
 * manager, so the share dialog is expected to list exactly one app. The first test goes from the
 * note's share panel through LongImagePreviewActivity, whose WebView loads the fetched file's Uri,
 * to the send intent. The second starts the preview directly and recreates it with the share
 * dialog open, still expecting the send to reach the registered activity.
 */
package com.youdao.note.share;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.LongImagePreviewActivity;
import com.youdao.note.activity2.NotesTestSupport;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.activity2.SingleNoteActivity;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Job: share a note as a long picture. The note's share panel's "long image" has the server make
 * the picture, fetches it and opens LongImagePreviewActivity with it; "share" lists the installed
 * apps that take a picture and sends it to the one the user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLongImageTest {

    private final MockWebServer mServer = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    @Test
    public void pictureIsSentToTheChosenApp() throws Exception {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getRequestLine().contains("personal/picture/share?method=gen")) {
                    // A size of 3 matches the three bytes that the picture link returns.
                    return new MockResponse().setBody("{\"errorCode\":0,\"url\":\"http://note.example/long.jpg\",\"size\":3}");
                }
                if (request.getRequestLine().contains("/long.jpg")) {
                    return new MockResponse().setBody(new Buffer().write(new byte[] {1, 2, 3}));
                }
                return new MockResponse().setResponseCode(500);
            }
        });
        StartJobsSupport.serveAsAppServers(mServer);
        // The activity is registered before the screens start, so the share dialog can find it.
        ComponentName wechat = installWeChat();
        YNoteApplication app = StartJobsSupport.login();
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        meta.setTitle("trip.note");
        meta.setNoteBook(app.getMobileDefaultFolderId());
        note.setBody("the trip");
        app.getDataSource().insertOrUpdateNote(note, meta.getNoteBook());
        meta.setDirty(false);
        app.getDataSource().insertOrUpdateNoteMeta(meta);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleNoteActivity.class);
        intent.putExtra("noteid", meta.getNoteId());
        SingleNoteActivity viewer = NotesTestSupport.start(SingleNoteActivity.class, intent).get();
        StartJobsSupport.tap(viewer.findViewById(R.id.menu_share));
        NotesTestSupport.settle();
        StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.share_long_image));
        Intent preview = null;
        // The picture is generated and fetched off the main thread. The loop polls up to 200 times
        // at 20 ms for the viewer to start the preview activity.
        for (int i = 0; i < 200 && preview == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            preview = shadowOf(viewer).getNextStartedActivity();
        }
        assertEquals(LongImagePreviewActivity.class.getName(), preview.getComponent().getClassName());

        LongImagePreviewActivity activity = NotesTestSupport.start(LongImagePreviewActivity.class, preview).get();
        // the picture fills the screen above the save and share buttons
        WebView picture = (WebView) activity.findViewById(R.id.image_preview);
        // If the check fails, the message carries the measured width and height.
        assertTrue(picture.getWidth() + "x" + picture.getHeight(), picture.isShown() && picture.getHeight() > 0);
        Uri file = preview.getParcelableExtra("image_url");
        // The Uri passed in image_url is what the WebView loads.
        assertEquals(file.toString(), shadowOf(picture).getLastLoadedUrl());
        StartJobsSupport.tap(activity.findViewById(R.id.share_image));
        // Advancing the main looper 100 ms lets the share dialog be built and shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog shareDialog = ShadowDialog.getLatestDialog();
        ViewGroup apps = (ViewGroup) shareDialog.findViewById(R.id.share_layout);
        // The dialog holds one child per app that takes a picture, and only the registered
        // activity exists.
        assertEquals(1, apps.getChildCount());
        StartJobsSupport.tap(apps.getChildAt(0));

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(wechat, sent.getComponent());
        // The same Uri goes out as EXTRA_STREAM, so the chosen app receives the fetched file.
        assertEquals(file, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The screen turns while the share panel is open: the panel comes back and still sends the picture. */
    @Test
    public void sharePanelSurvivesTurningTheScreen() throws Exception {
        ComponentName wechat = installWeChat();
        // No file is written here; only the Uri is compared at the end.
        Uri file = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.jpg"));
        ActivityController<LongImagePreviewActivity> controller = Robolectric.buildActivity(LongImagePreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LongImagePreviewActivity.class).putExtra("image_url", file));
        GroupTestSupport.start(controller);
        StartJobsSupport.tap(controller.get().findViewById(R.id.share_image));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The screen is recreated while the dialog is open. Idling afterwards lets the new
        // instance bring the panel back before it is looked up.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup apps = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.share_layout);
        StartJobsSupport.tap(apps.getChildAt(0));

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(wechat, sent.getComponent());
        assertEquals(file, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static ComponentName installWeChat() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The send intent must name exactly this component.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        pm.addActivityIfNotPresent(wechat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(wechat, filter);
        return wechat;
    }
}
