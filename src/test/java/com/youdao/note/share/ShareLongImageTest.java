package com.youdao.note.share;

import static org.junit.Assert.assertEquals;
import com.youdao.note.activity2.StartJobsSupport;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.youdao.corp.R;
import com.youdao.note.activity2.LongImagePreviewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Job: share a note as a long picture. The sharer opens LongImagePreviewActivity with the picture;
 * "share" lists the installed apps that take a picture and sends it to the one the user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLongImageTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void pictureIsSentToTheChosenApp() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        pm.addActivityIfNotPresent(wechat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(wechat, filter);
        File picture = mFolder.newFile("long.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[] {1, 2, 3});
        out.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LongImagePreviewActivity.class);
        intent.putExtra("image_url", Uri.fromFile(picture));
        intent.putExtra("note_id", "note-1");
        LongImagePreviewActivity activity = Robolectric.buildActivity(LongImagePreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.no_more_remind) != null) {
            StartJobsSupport.tap(warning.findViewById(R.id.btn_ok));
        }

        StartJobsSupport.tap(activity.findViewById(R.id.share_image));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog shareDialog = ShadowDialog.getLatestDialog();
        ViewGroup apps = (ViewGroup) shareDialog.findViewById(R.id.share_layout);
        assertEquals(1, apps.getChildCount());
        StartJobsSupport.tap(apps.getChildAt(0));

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(wechat, sent.getComponent());
        assertEquals(Uri.fromFile(picture), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
