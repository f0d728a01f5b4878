package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.broadcast.BroadcastIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * The account is logged out on this device from elsewhere (the server answers with the offline
 * code): the open screen tells the user, who is logged out and led to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceOfflineTest {

    @Test
    public void offlineRequestLogsOutAndOpensLogin() {
        YNoteApplication app = StartJobsSupport.login();
        SettingActivity screen = StartJobsSupport.start(SettingActivity.class,
                new Intent(app, SettingActivity.class).setAction(SettingActivity.ACTION_ABOUT_SETTING)).get();
        // delivered as a device does to a receiver the screen registered: with the screen as context
        Intent offline = new Intent(BroadcastIntent.ACTION_REQUEST_OFFLINE);
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(offline.getAction())) {
                w.getBroadcastReceiver().onReceive(screen, offline);
            }
        }
        StartJobsSupport.settle(200);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.receive_offline_notice, StartJobsSupport.USER),
                ((TextView) notice.findViewById(R.id.text_message)).getText().toString());
        StartJobsSupport.tap(notice.findViewById(R.id.btn_ok));

        assertFalse(app.isLogin());
        Intent toMain = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("com.youdao.note.action.request_offline", toMain.getAction());
        Intent login = new Intent(app, LoginActivity.class).setAction(toMain.getAction());
        StartJobsSupport.start(LoginActivity.class, login);
        assertFalse(YNoteApplication.LoginDeviceData.sIsNeedOffline);
        assertFalse(YNoteApplication.LoginDeviceData.sIsProcessing);
    }
}
