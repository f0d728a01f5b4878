/*
 * Uploads a large file through NosUploadFileTask against the fake note server. The server answers
 * the signing call with token tok1 for bucket bkt and object obj1, and answers the chunk sent to
 * /bkt/obj1 with offset 3000 and a callback message that holds the transmit id. setUp points the
 * upload host at the fake server through a system property, and tearDown clears it. The first test
 * checks the result, the transmit id, the summed progress, the signing form, the chunk's token and
 * size, and that no resume record is left. The second test expects failure when the callback has
 * no transmitid.
 */
package com.youdao.note.task.network.largeresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.cloud.nos.android.core.AcceleratorConf;
import com.netease.cloud.nos.android.core.CallRet;
import com.youdao.note.YNoteApplication;
import com.youdao.note.task.FakeNoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.RecordedRequest;

/** Uploading a large note file through NOS: a token is signed, the file is sent, the transmit id comes back. */
@RunWith(RobolectricTestRunner.class)
public class NosUploadFileTest {
    private final FakeNoteServer mServer = new FakeNoteServer();

    @Before
    public void setUp() throws Exception {
        // An offset of 3000 equals the whole file size, so a single chunk completes the upload,
        // and callbackRetMsg is a JSON string nested inside the JSON reply.
        mServer.reply("cdnupload?method=sign", "{\"token\":\"tok1\",\"bucket\":\"bkt\",\"object\":\"obj1\"}")
                .reply("/bkt/obj1?version=1.0", "{\"context\":\"ctx1\",\"offset\":3000,"
                        + "\"callbackRetMsg\":\"{\\\"transmitid\\\":\\\"tx1\\\"}\"}");
        mServer.start();
        // Sends uploads to the fake server's port; tearDown clears the property so it does not
        // carry over to other tests.
        System.setProperty(AcceleratorConf.PROP_UPLOAD_HOST, "http://localhost:" + mServer.server.getPort());
        FakeNoteServer.logIn("nos-user@example.com");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(AcceleratorConf.PROP_UPLOAD_HOST);
        mServer.stop();
    }

    @Test
    public void uploadSignsSendsAndReportsTransmitId() throws Exception {
        File file = File.createTempFile("nos", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        // 3000 zero bytes, the same size as the offset the fake reply returns.
        out.write(new byte[3000]);
        out.close();
        final String[] transmitId = new String[1];
        // Adds up each reported current value, and the assertion expects a total of 3000 for the
        // 3000-byte file.
        final long[] progress = new long[1];
        YNoteApplication app = YNoteApplication.getInstance();
        // The same "note1" and 2 are used below to look up the resume record that the upload must
        // not leave behind.
        NosUploadFileTask task = new NosUploadFileTask(app, "note1", 2, "big.pdf", file.getPath(), "NOTE",
                new NosUploadFileTask.NosUploadListener() {
                    @Override
                    public void onSuccess(String id) {
                        transmitId[0] = id;
                    }

                    @Override
                    public void onFailure(CallRet ret) {
                    }

                    @Override
                    public void onProcess(Object fileParam, long current, long total) {
                        progress[0] += current;
                    }

                    @Override
                    public void onUploadContextCreate(Object fileParam, String oldContext, String newContext) {
                    }
                });

        assertTrue(task.syncExecute());
        assertTrue(task.isSucceed());
        assertEquals("tx1", transmitId[0]);
        assertEquals(3000, progress[0]);
        RecordedRequest sign = mServer.find("cdnupload?method=sign");
        String form = sign.getBody().readUtf8();
        // The form is passed as the message, so a failure shows what the signing call sent.
        assertTrue(form, form.contains("filesize=3000") && form.contains("type=NOTE"));
        RecordedRequest chunk = mServer.find("/bkt/obj1");
        // The token from the signing reply must be sent with the chunk as the x-nos-token header.
        assertEquals("tok1", chunk.getHeader("x-nos-token"));
        assertEquals(3000, chunk.getBodySize());
        // the finished upload leaves no resume record behind
        assertNull(app.getDataSource().getNosUploadMeta("note1", 2));
    }

    @Test
    public void uploadWhoseCallbackLacksTheTransmitIdFails() throws Exception {
        // Replaces the chunk reply from setUp with an empty callback message, so no transmit id
        // can be read from it.
        mServer.reply("/bkt/obj1?version=1.0", "{\"context\":\"ctx1\",\"offset\":3000,\"callbackRetMsg\":\"{}\"}");
        File file = File.createTempFile("nos", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[3000]);
        out.close();
        // With a null listener, only the task's own result is checked.
        NosUploadFileTask task = new NosUploadFileTask(YNoteApplication.getInstance(), "note1", 2, "big.pdf",
                file.getPath(), "NOTE", null);

        // The return value is not used; isSucceed is checked instead.
        task.syncExecute();
        assertFalse(task.isSucceed());
    }
}
