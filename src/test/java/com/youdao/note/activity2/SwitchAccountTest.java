/*
 * The first test stores a second account, Bob, with a bind list naming both users and his own
 * database holding a user meta whose default folder is "bob-folder". It opens the account info
 * screen behind a mock server, taps switch, and picks the AccountSwitchActivity intent out of the
 * started activities. It then starts that screen, taps Bob's switch button, and checks the app's
 * user, session, token and data source, plus the intent to MainActivity. The second test writes
 * the user's group row before the info screen starts and checks the toast shown on tapping the
 * office email row.
 */
package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.AccountData;
import com.youdao.note.data.BindTeamData;
import com.youdao.note.data.UserMeta;
import com.youdao.note.data.group.GroupUserMeta;
import com.youdao.note.datasource.database.YNoteDB;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The user opens the account switch screen from the account info and switches to another bound
 * account there: the app then runs as that user, with that user's session and data, and the main
 * screen is told of the switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountTest {

    /**
     * This is the id of the second account; app.getYNoteDBName(BOB) also derives his database name
     * from it.
     */
    private static final String BOB = "bob@example.com";

    @Test
    public void switchToBoundAccount() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        // The cookie and token stored here are what the app's session and pc must become after the
        // switch.
        AccountData bob = new AccountData();
        bob.userId = BOB;
        bob.userName = "Bob";
        bob.cookie = "YNOTE_SESS=session-bob";
        bob.token = "pc-bob";
        bob.loginMode = "0";
        bob.inMemo = true;
        app.getDataSource().insertOrUpdateAccount(bob);
        // The bind list is stored as BindTeamData's base64 form of both user ids.
        app.getDataSource().insertOrUpdateBindAccount(
                new BindTeamData(new ArrayList<String>(Arrays.asList(StartJobsSupport.USER, BOB))).getBase64Str());
        // bob's own data, as the login for him stored it
        YNoteDB bobDb = new YNoteDB(app, app.getYNoteDBName(BOB));
        // Bob's default folder lives only in his database. Reading "bob-folder" after the switch
        // therefore proves the data source moved to his database.
        bobDb.insertOrUpdateUserMeta(BOB, UserMeta.fromJsonString(
                "{\"df\":\"bob-folder\",\"ll\":1,\"lp\":2,\"u\":0,\"q\":1000,\"tv\":0}"));
        // The handle is closed before the app opens this database itself.
        bobDb.close();

        // the account info asks the server for the paid state first (answered here, unpaid)
        MockWebServer server = new MockWebServer();
        // A dispatcher answers any number of requests, on any path, with "{}". A queue would hold
        // only as many answers as were put in.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        StartJobsSupport.serveAsAppServers(server);
        // This stays null unless the info screen starts the switch screen, and the assertNotNull
        // below then fails.
        Intent toSwitch = null;
        // The finally block takes back the proxy properties and stops the server even when a step
        // throws.
        try {
            YDocAccountInfoActivity info = StartJobsSupport.start(YDocAccountInfoActivity.class,
                    new Intent(app, YDocAccountInfoActivity.class)).get();
            View switchButton = info.findViewById(R.id.switchAccount);
            // the user scrolls down to it
            switchButton.requestRectangleOnScreen(new Rect(0, 0, switchButton.getWidth(), switchButton.getHeight()), true);
            // tap throws unless the button is laid out and visible on screen after the scroll.
            StartJobsSupport.tap(switchButton);
            // The loop runs up to 50 rounds of settle(100). Each round drains every intent started
            // so far and skips those for other screens, until one names AccountSwitchActivity.
            for (int i = 0; i < 50 && toSwitch == null; i++) {
                StartJobsSupport.settle(100);
                Intent next;
                while (toSwitch == null && (next = shadowOf(info).getNextStartedActivity()) != null) {
                    // Intents with no component are skipped, as are those for other classes.
                    if (next.getComponent() != null
                            && AccountSwitchActivity.class.getName().equals(next.getComponent().getClassName())) {
                        toSwitch = next;
                    }
                }
            }
        } finally {
            StartJobsSupport.stopServingAsAppServers(server);
        }
        assertNotNull("the account info opens no account switch screen", toSwitch);
        // The captured intent starts the switch screen as the system would, with the use warning
        // handled by start().
        AccountSwitchActivity screen = StartJobsSupport.start(AccountSwitchActivity.class, toSwitch).get();
        ListView list = (ListView) screen.findViewById(R.id.userlist);
        // populateItems lays out the rows, so getChildAt(0) returns a row instead of null.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.username)).getText().toString());
        // The button sits inside the row, not directly in the list, so tap clicks the button
        // itself.
        StartJobsSupport.tap(row.findViewById(R.id.switch_btn));

        // No settle follows the tap, so the switch must take effect within the click.
        assertEquals(BOB, app.getUserId_2());
        assertEquals("YNOTE_SESS=session-bob", app.getYNoteSession());
        assertEquals("pc-bob", app.getYNotePc());
        assertEquals("bob-folder", app.getDataSource().getUserMeta().getDefaultNoteBook());
        Intent toMain = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // The main screen is started with the switch action, which is how it is told of the
        // switch.
        assertEquals("com.youdao.note.action.SWITCH_ACCOUNT", toMain.getAction());
    }

    /**
     * The user's own profile row came with a group chat message, without real info: in the account
     * info, 办公邮箱 asks for the real name first.
     */
    @Test
    public void officeEmailWithoutRealInfoAsksForRealName() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        // The group row is written before the info screen starts, so the screen reads it when it
        // is built.
        GroupUserMeta.updateGroupUserMeta(StartJobsSupport.USER, "Alice", "", 1);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{}");
            }
        });
        StartJobsSupport.serveAsAppServers(server);
        try {
            YDocAccountInfoActivity info = StartJobsSupport.start(YDocAccountInfoActivity.class,
                    new Intent(app, YDocAccountInfoActivity.class)).get();
            // Tapping the office email row shows a toast asking for the real name.
            StartJobsSupport.tap(info.findViewById(R.id.office_email_area));
            // The toast is compared with the string resource, so the check holds in any locale.
            assertEquals(info.getString(R.string.please_input_realname), ShadowToast.getTextOfLatestToast());
        } finally {
            StartJobsSupport.stopServingAsAppServers(server);
        }
    }
}
