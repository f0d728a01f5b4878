package com.youdao.note.datasource;

import static org.junit.Assert.assertEquals;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.UserMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's account info comes from the server and is stored: space, default folder and the
 * monthly OCR allowance read back from the database as the screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class PullUserInfoTest {

    @Test
    public void serverUserInfoIsStoredAndReadBack() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        DataSource ds = app.getDataSource();
        UserMeta fromServer = UserMeta.fromJsonString("{\"df\":\"nb1\",\"ll\":1,\"lp\":2,\"u\":300,\"q\":1000,"
                + "\"tv\":3,\"cp\":\"123\",\"ocr_vmco\":100}");
        fromServer.setLastSynceTime(5000L);
        ds.insertOrUpdateUserMeta(app.getUserId_2(), fromServer);

        UserMeta stored = ds.getUserMeta();
        assertEquals("nb1", stored.getDefaultNoteBook());
        assertEquals(300, stored.getUsedSpace());
        assertEquals(1000, stored.getQuotaSpace());
        assertEquals(3, stored.getTagVersion());
        assertEquals(5000L, stored.getLastSynceTime());
        assertEquals(100, ds.getOcrLimit());
    }
}
