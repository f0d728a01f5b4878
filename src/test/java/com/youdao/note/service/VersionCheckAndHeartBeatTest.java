/*
 * Covers the version check, the heart beat and a failed update download against a FakeNoteServer
 * started and stopped around each test. checkForNewVersion drives VersionUpdateService's automatic
 * check and captures the local broadcast it sends. The settings screen's manual check is followed
 * to its no-new-version dialog. HeartBeatService.beat is expected to start the service until a
 * beat succeeds. A failed beat leaves the time unset and schedules a retry alarm. A failed package
 * download is expected to clear the stored download id without posting a notification.
 */
package com.youdao.note.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.MyProfileActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.activity2.delegate.CheckUpdateDelegate;
import com.youdao.note.data.UpdateCheckResult;
import com.youdao.note.task.FakeNoteServer;
import com.youdao.note.utils.PkgDownloadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;

/** The version update check and the daily heart beat, as the main screen and a sync start them. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckAndHeartBeatTest {
    private final FakeNoteServer mServer = new FakeNoteServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    /** The version check against the server's answer: what it announces to the main screen, or null. */
    private Intent checkForNewVersion(String answer) throws Exception {
        mServer.reply("update?method=autocheck", answer);
        // The receiver writes into this array. It stays null when no broadcast arrives, and that
        // null is what the method returns.
        final Intent[] got = new Intent[1];
        YNoteApplication app = YNoteApplication.getInstance();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, new IntentFilter(VersionUpdateService.sNewVersionFound));

        VersionUpdateService service = Robolectric.buildService(VersionUpdateService.class).create().get();
        // The action string selects the automatic check, and onHandleIntent runs it on the test
        // thread.
        service.onHandleIntent(new Intent(app, VersionUpdateService.class).setAction("CheckNewVersionAction"));
        // Local broadcasts reach receivers through the main looper, so it is idled before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test
    public void newerVersionIsAnnouncedToTheMainScreen() throws Exception {
        Intent announced = checkForNewVersion("<update><latestversion>1.2</latestversion>"
                + "<downloadurl>http://dl.example/app.apk</downloadurl><release_note> faster </release_note></update>");

        assertNotNull(announced);
        UpdateCheckResult result = (UpdateCheckResult) announced.getSerializableExtra(VersionUpdateService.sNewVersionResult);
        assertEquals("1.2", result.getNewVersionName());
        assertEquals("http://dl.example/app.apk", result.getUpdateUrl());
        // The release note's surrounding spaces are expected to be trimmed away.
        assertEquals("faster", result.getNewFeatures());
    }

    @Test
    public void newerVersionWithoutReleaseNoteIsAnnounced() throws Exception {
        // With no release note at all, the newer version must still be announced.
        assertNotNull(checkForNewVersion("<update><latestversion>1.2</latestversion>"
                + "<downloadurl>http://dl.example/app.apk</downloadurl></update>"));
    }

    @Test
    public void sameVersionIsNotAnnounced() throws Exception {
        // A newer version is announced only when it is newer than the installed app. 1.2 is
        // announced above and 1.0 is not, so 1.0 counts as not newer.
        assertNull(checkForNewVersion("<update><latestversion>1.0</latestversion>"
                + "<downloadurl>http://dl.example/app.apk</downloadurl></update>"));
    }

    @Test
    public void settingsCheckUpdateTellsTheAppIsNewest() throws Exception {
        mServer.reply("update?method=check", "<update><latestversion>1.0</latestversion>"
                + "<downloadurl>http://dl.example/app.apk</downloadurl></update>");
        YNoteApplication app = YNoteApplication.getInstance();
        final MyProfileActivity settings = StartJobsSupport.start(MyProfileActivity.class,
                new Intent(app, MyProfileActivity.class)).get();
        StartJobsSupport.tap(settings.findViewById(R.id.check_update));
        // The check finishes off the main thread. The test polls until the dialog fragment is
        // found under its class's simple name as tag.
        FakeNoteServer.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.getFragmentManager().findFragmentByTag(
                        CheckUpdateDelegate.NoNewVersionFoundDialog.class.getSimpleName()) != null;
            }
        });
    }

    @Test
    public void heartBeatIsSentOnceADay() throws Exception {
        mServer.reply("ilogrpt?method=put", "");
        YNoteApplication app = YNoteApplication.getInstance();
        // beat returns true when it starts the service.
        assertTrue(HeartBeatService.beat(app, app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HeartBeatService.class.getName(), started.getComponent().getClassName());

        HeartBeatService service = Robolectric.buildService(HeartBeatService.class).create().get();
        service.onHandleIntent(started);

        assertNotNull(mServer.find("ilogrpt?method=put&category=background"));
        // A successful put records a positive last beat time. The next check shows that a second
        // beat straight after is refused.
        assertTrue(app.getLastHeartBeatTime() > 0);
        assertFalse(HeartBeatService.beat(app, app));
    }

    @Test
    public void failedHeartBeatIsRetriedLater() throws Exception {
        // A 500 reply makes the put fail.
        mServer.reply("ilogrpt?method=put", new MockResponse().setResponseCode(500).setBody("{}"));
        YNoteApplication app = YNoteApplication.getInstance();
        HeartBeatService service = Robolectric.buildService(HeartBeatService.class).create().get();
        service.onHandleIntent(new Intent(app, HeartBeatService.class).setAction("HeartBeatService.HeartBeat"));

        // A value of 0 shows that the failure recorded no beat.
        assertEquals(0, app.getLastHeartBeatTime());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(retry);
        // The retry must be set more than ten minutes ahead: 10 * 60 * 1000 = 600000 ms after now.
        assertTrue(retry.triggerAtTime > System.currentTimeMillis() + 10 * 60 * 1000);
        // With no success recorded, beat still starts the service.
        assertTrue(HeartBeatService.beat(app, app));
    }

    @Test
    public void failedUpdateDownloadEndsWithoutANotice() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        // The download goes through the system DownloadManager, and its id is stored in the
        // application.
        PkgDownloadUtils.startYNoteDownload("1.2", "http://dl.example/app.apk", false, false);
        long id = app.getYNotePkgDownloadingId();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow request is marked failed, so the completion broadcast reports a failed
        // download.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(id));
        request.setStatus(DownloadManager.STATUS_FAILED);

        // This completion broadcast carries the download's id, which the app's receiver matches.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        // A value of -1 shows the stored id was cleared, and the notification count shows nothing
        // was posted.
        assertEquals(-1, app.getYNotePkgDownloadingId());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
