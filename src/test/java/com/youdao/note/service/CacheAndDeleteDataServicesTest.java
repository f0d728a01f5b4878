/*
 * Exercises three background jobs against a FakeNoteServer that is started before and stopped
 * after each test, with a user logged in. CacheCountService adds up downloaded attachment files
 * into the cache_size config. The settings screen's clear-cache flow is checked with the activity
 * recreated while the clearing task is held back. DeleteDataService reports queued users to the
 * server and broadcasts when it finishes. Services run by a direct call to onHandleIntent, and the
 * tests idle the main looper so posted work and local broadcasts arrive before the assertions.
 */
package com.youdao.note.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.SettingActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.resource.GeneralResourceMeta;
import com.youdao.note.datasource.Configs;
import com.youdao.note.datasource.DataSource;
import com.youdao.note.task.FakeNoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

/** The settings screen's cache size, and the deletion of an account's data that the server asks for. */
@RunWith(RobolectricTestRunner.class)
public class CacheAndDeleteDataServicesTest {
    /**
     * Each test instance gets its own server; setUp starts it and tearDown stops it.
     */
    private final FakeNoteServer mServer = new FakeNoteServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
        FakeNoteServer.logIn("cache-user@example.com");
    }

    @After
    public void tearDown() throws Exception {
        // The delete lists in LoginDeviceData are static, so they are cleared here; otherwise
        // entries added by one test would be seen by the next.
        YNoteApplication.LoginDeviceData.clearRecord();
        mServer.stop();
    }

    @Test
    public void cacheCountAddsUpCachedAttachments() throws Exception {
        DataSource ds = YNoteApplication.getInstance().getDataSource();
        GeneralResourceMeta meta = new GeneralResourceMeta();
        meta.setResourceId("r1");
        meta.setNoteId("note1");
        meta.setFileName("big.zip");
        // Marking the resource downloaded makes it count as cached. The file written below gives
        // it a size on disk.
        meta.setDownloaded(true);
        ds.insertOrUpdateResourceMeta(meta);
        // The path comes from the data source, so the file sits where this resource's data is
        // expected.
        File file = new File(ds.getResourcePath(meta));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // 5000 zero bytes give a known size. The config must equal it exactly, so this has to be
        // the only cached file.
        out.write(new byte[5000]);
        out.close();

        // startDirectly only records a service start; the recorded intent is then run by hand.
        CacheCountService.startDirectly(YNoteApplication.getInstance());
        Intent started = shadowOf(YNoteApplication.getInstance()).getNextStartedService();
        Robolectric.buildService(CacheCountService.class).create().get().onHandleIntent(started);

        assertEquals(5000L, Configs.getInstance().getLong("cache_size", 0L));
    }

    @Test
    public void clearingTheCacheWhileTheScreenTurnsStillTellsTheResult() throws Exception {
        // Seeding a nonzero size lets the final check show that clearing reset it to 0.
        Configs.getInstance().set("cache_size", 5000L);
        List<Runnable> clearing = new ArrayList<Runnable>();
        // AsyncTasks are queued in this list instead of running, so the clearing task can be held
        // until after the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(clearing::add);
        YNoteApplication app = YNoteApplication.getInstance();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class).setAction(SettingActivity.ACTION_NOTE_SETTING));
        GroupTestSupport.start(settings);
        StartJobsSupport.tap(settings.get().findViewById(R.id.clear_cache));
        // The first tap opens a confirm dialog. Tapping its OK button starts the clearing task,
        // which lands in the list.
        StartJobsSupport.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));

        settings.recreate(); // the user turns the phone while the cache is cleared
        // The task runs only now, after recreate, so its result has to reach the new activity
        // instance.
        clearing.get(0).run();
        // Idling the main looper delivers the task's posted completion, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.clear_cache_succeed), ShadowToast.getTextOfLatestToast());
        // The default of -1 makes a missing key fail the check, so the value must actually be
        // stored as 0.
        assertEquals(0L, Configs.getInstance().getLong("cache_size", -1L));
    }

    @Test
    public void deleteDataTellsTheServerAndTheWaitingScreen() throws Exception {
        // The reply lists no users under retryUsers, and the test expects the delete queue to end
        // empty.
        mServer.reply("device_open/delete", "{\"retryUsers\":\"[]\"}");
        YNoteApplication app = YNoteApplication.getInstance();
        // Ids and names are added as pairs. The request body is expected to list the ids
        // comma-joined in this order.
        YNoteApplication.LoginDeviceData.sNeedDeleteUserIds.add("old1@example.com");
        YNoteApplication.LoginDeviceData.sNeedDeleteUserNames.add("old1");
        YNoteApplication.LoginDeviceData.sNeedDeleteUserIds.add("old2@example.com");
        YNoteApplication.LoginDeviceData.sNeedDeleteUserNames.add("old2");
        // The anonymous receiver can only set a flag the test reads through a final array.
        final boolean[] finished = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0] = true;
            }
        }, new IntentFilter("com.youdao.note.action.DELETE_DATA_SERVICE_FINISHED"));

        Robolectric.buildService(DeleteDataService.class).create().get()
                .onHandleIntent(new Intent(app, DeleteDataService.class));
        // LocalBroadcastManager delivers through the main looper, so it is idled before finished
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        RecordedRequest notify = mServer.find("device_open/delete");
        assertNotNull(notify);
        // The form body is URL-encoded; decoding turns the encoded @ and comma back into plain
        // text for the contains check.
        String body = URLDecoder.decode(notify.getBody().readUtf8(), "UTF-8");
        assertTrue(body, body.contains("users=old1@example.com,old2@example.com"));
        assertTrue(finished[0]);
        assertTrue(YNoteApplication.LoginDeviceData.sNeedDeleteUserIds.isEmpty());
    }
}
