package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.AccountData;
import com.youdao.note.data.BindTeamData;
import com.youdao.note.data.UserMeta;
import com.youdao.note.datasource.database.YNoteDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The user switches to another bound account on the account switch screen: the app then runs as
 * that user, with that user's session and data, and the main screen is told of the switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountTest {

    private static final String BOB = "bob@example.com";

    @Test
    public void switchToBoundAccount() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        AccountData bob = new AccountData();
        bob.userId = BOB;
        bob.userName = "Bob";
        bob.cookie = "YNOTE_SESS=session-bob";
        bob.token = "pc-bob";
        bob.loginMode = "0";
        bob.inMemo = true;
        app.getDataSource().insertOrUpdateAccount(bob);
        app.getDataSource().insertOrUpdateBindAccount(
                new BindTeamData(new ArrayList<String>(Arrays.asList(StartJobsSupport.USER, BOB))).getBase64Str());
        // bob's own data, as the login for him stored it
        YNoteDB bobDb = new YNoteDB(app, app.getYNoteDBName(BOB));
        bobDb.insertOrUpdateUserMeta(BOB, UserMeta.fromJsonString(
                "{\"df\":\"bob-folder\",\"ll\":1,\"lp\":2,\"u\":0,\"q\":1000,\"tv\":0}"));
        bobDb.close();

        AccountSwitchActivity screen = StartJobsSupport.start(AccountSwitchActivity.class,
                new Intent(app, AccountSwitchActivity.class)).get();
        ListView list = (ListView) screen.findViewById(R.id.userlist);
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.username)).getText().toString());
        StartJobsSupport.tap(row.findViewById(R.id.switch_btn));

        assertEquals(BOB, app.getUserId_2());
        assertEquals("YNOTE_SESS=session-bob", app.getYNoteSession());
        assertEquals("pc-bob", app.getYNotePc());
        assertEquals("bob-folder", app.getDataSource().getUserMeta().getDefaultNoteBook());
        Intent toMain = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("com.youdao.note.action.SWITCH_ACCOUNT", toMain.getAction());
    }
}
