/*
 * Exercises the Weibo follow row on the About settings page against a FakeNoteServer that the
 * app's hosts are proxied to. Its only scripted reply refuses CONNECT after a delay, so a follow
 * check shows up as a recorded CONNECT request and then fails. One test feeds back a Weibo login
 * result and checks that the authorization is stored and the check is sent. The other seeds a
 * stored authorization, leaves the page at once and checks that the failure still reaches the user
 * as a toast.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.data.AuthMeta;
import com.youdao.note.data.LoginResult;
import com.youdao.note.task.FakeNoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Settings → About: the user taps the Weibo row to follow the app's Weibo account. The app checks
 * with Weibo whether the user follows it already; without a stored Weibo authorization the user
 * logs in to Weibo first. Weibo's https API is reached through a tunnel, which is refused here.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowWeiboTest {

    /**
     * One fake server per test instance; setUp starts it and tearDown stops it.
     */
    private final FakeNoteServer mServer = new FakeNoteServer();

    @Before
    public void setUp() throws Exception {
        // Weibo's tunnel is refused half a second on: time enough to leave the page
        mServer.reply("CONNECT", new MockResponse().setResponseCode(400).setHeadersDelay(500, TimeUnit.MILLISECONDS));
        mServer.start();
        // The port is read after start, once the server is listening.
        StartJobsSupport.proxyAppHostsTo(mServer.server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // The proxy is cleared before the server stops, so no later request is sent to the stopped
        // server's port.
        StartJobsSupport.clearAppHostsProxy();
        mServer.stop();
    }

    /**
     * Builds the About page and starts it through GroupTestSupport, returning the controller so a
     * test can drive its lifecycle.
     */
    private ActivityController<SettingActivity> openAbout(YNoteApplication app) throws Exception {
        ActivityController<SettingActivity> about = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class).setAction(SettingActivity.ACTION_ABOUT_SETTING));
        GroupTestSupport.start(about);
        return about;
    }

    @Test
    public void weiboLoginFromTheFollowRowGoesOnToTheFollowCheck() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        SettingActivity about = openAbout(app).get();
        StartJobsSupport.tap(about.findViewById(R.id.SettingAboutFragment_Weibo));
        // The Weibo login is started for a result; its intent is passed back to receiveResult
        // below to match that request.
        ShadowActivity.IntentForResult login = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(SsoLoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // the Weibo login ends well
        LoginResult weibo = new LoginResult();
        weibo.setLoginMode(LoginResult.MODE_SINA);
        weibo.setUserId("sina12345");
        weibo.setUserName("weibo-user");
        weibo.setAccessToken("token-1");
        weibo.setExpiresIn("3600");
        // receiveResult delivers the result as the login screen would, with the LoginResult under
        // the logininfo extra.
        shadowOf(about).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("logininfo", weibo));

        AuthMeta stored = app.getDataSource().getAuthMetaByType(AuthMeta.TYPE_SINA);
        assertNotNull("the Weibo authorization is not kept", stored);
        assertEquals("token-1", stored.getAccessToken());
        // Waits up to five seconds for the check; the recorded request is the tunnel setup, whose
        // line names the Weibo API host on port 443.
        RecordedRequest check = mServer.server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no follow check after the login", check);
        assertTrue(check.getRequestLine(), check.getRequestLine().startsWith("CONNECT api.weibo.com:443"));
    }

    @Test
    public void leavingAboutBeforeTheFollowCheckEndsStillTellsTheResult() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        AuthMeta meta = new AuthMeta();
        meta.setType(AuthMeta.TYPE_SINA);
        meta.setUserId("sina12345");
        meta.setUserName("weibo-user");
        meta.setAccessToken("token-1");
        // Set to the current time plus 3600000 ms, an hour ahead, for the stored authorization.
        meta.setExpiresIn(String.valueOf(System.currentTimeMillis() + 3600000L));
        app.getDataSource().insertOrUpdateAuthMeta(meta);
        ActivityController<SettingActivity> about = openAbout(app);
        StartJobsSupport.tap(about.get().findViewById(R.id.SettingAboutFragment_Weibo));
        // the user goes back at once
        about.get().onBackPressed();
        // The page is paused, stopped and destroyed while the check is still in flight, since the
        // tunnel is refused only after 500 ms.
        about.pause().stop().destroy();

        assertNotNull(mServer.server.takeRequest(5, TimeUnit.SECONDS));
        // Settles long enough for the refused tunnel to fail the check after the page is gone; the
        // toast shows the failure is still reported.
        StartJobsSupport.settle(5000);
        assertEquals(app.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
    }
}
