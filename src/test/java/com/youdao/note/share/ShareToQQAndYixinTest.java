/*
 * Drives the share panel of a file viewer end to end under Robolectric. A fake server answers the
 * publish request, the logged-in app gets only QQ's package registered with the shadow package
 * manager, and a note stored in the default folder is opened in the viewer. The share helper opens
 * the share dialog from the menu and taps one target. The QQ tap must start ShareToQQActivity,
 * which is then started by hand, shows a failure toast and finishes. The Yixin tap only shows a
 * not-installed toast.
 */
package com.youdao.note.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.activity2.YDocFileViewerActivity;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.Note;
import com.youdao.note.data.NoteMeta;
import com.youdao.note.qqapi.ShareToQQActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job: share a file to QQ (the QQ app is installed) and to Yixin (it isn't). The share panel
 * publishes the file and hands the link to each SDK's stand-in: QQ reports the share failed, Yixin
 * that its app is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToQQAndYixinTest {

    /**
     * One server per test instance. It is started inside the test, after its publish answer is
     * registered in the same chain, and stopped in tearDown.
     */
    private final GroupTestSupport.Server mServer = new GroupTestSupport.Server();

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void qqAndYixinShareReachTheirStandIns() throws Exception {
        // Any publish request gets this JSON link. The answer is registered before start so that
        // the share panel's publish call finds it.
        mServer.answer("publish", "{\"url\":\"http://note.example/s/abc\"}").start();
        YNoteApplication app = StartJobsSupport.login();
        // Only QQ is put into the shadow package manager, so the app sees QQ as installed and
        // Yixin as absent. This is what gives the two targets different outcomes below.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(app.getPackageManager()).installPackage(qq);
        Note note = new Note(false);
        NoteMeta meta = note.getNoteMeta();
        meta.setDomain(1);
        meta.setTitle("plan.txt");
        meta.setVersion(1);
        meta.setNoteBook(app.getMobileDefaultFolderId());
        app.getDataSource().insertOrUpdateNote(note, meta.getNoteBook());
        // Clearing dirty after the insert and then writing the meta a second time leaves the
        // stored meta not dirty.
        meta.setDirty(false);
        app.getDataSource().insertOrUpdateNoteMeta(meta);
        // The viewer is started for the stored note through its noteid extra, and get() returns
        // the running activity.
        YDocFileViewerActivity viewer = StartJobsSupport.start(YDocFileViewerActivity.class,
                new Intent(app, YDocFileViewerActivity.class).putExtra("noteid", meta.getNoteId())).get();

        share(viewer, R.id.share_cqq);
        // Robolectric records activities started from the viewer but does not run them. The intent
        // the QQ tap launched is therefore taken here and started by hand below.
        Intent toQQ = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ShareToQQActivity.class.getName(), toQQ.getComponent().getClassName());
        ShareToQQActivity sharing = StartJobsSupport.start(ShareToQQActivity.class, toQQ).get();
        assertEquals(app.getString(R.string.qq_share_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(sharing.isFinishing());

        // The same viewer is reused. With no Yixin package installed the tap only toasts, so no
        // started activity is checked.
        share(viewer, R.id.share_yx);
        assertEquals(app.getString(R.string.yx_not_installed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the share dialog from the viewer's menu and settles. It then taps the target view in
     * the latest dialog and settles longer, so the publish request and what follows it can finish.
     */
    private static void share(YDocFileViewerActivity viewer, int target) {
        shadowOf(viewer).clickMenuItem(R.id.menu_share);
        StartJobsSupport.settle(100);
        StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(target));
        StartJobsSupport.settle(1000);
    }
}
