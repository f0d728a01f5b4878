package com.youdao.note.activity2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.task.FakeNoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * Pages that call the app: the team plan's buy button (我的 → 团队会员) and the supported apps'
 * download button (设置 → 笔记设置). The app targets SDK 22, so a page reaches only the methods
 * that its bridge marks with @JavascriptInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {
    private final FakeNoteServer mServer = new FakeNoteServer();

    @Before
    public void setUp() throws Exception {
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    @Test
    public void teamPlanBuyButtonAsksForThePaymentStatus() throws Exception {
        YNoteApplication app = StartJobsSupport.login();
        LearnSenior page = StartJobsSupport.start(LearnSenior.class, new Intent(app, LearnSenior.class)).get();
        StartJobsSupport.settle(1000);
        int asked = statusQueries();

        callFromPage((WebView) page.findViewById(R.id.web_view), "payYear");
        for (int i = 0; i < 100 && statusQueries() == asked; i++) {
            StartJobsSupport.settle(100);
        }
        assertTrue(statusQueries() > asked);
    }

    @Test
    public void supportedAppDownloadButtonAsksToConfirm() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        AppRecActivity page = StartJobsSupport.start(AppRecActivity.class,
                new Intent(app, AppRecActivity.class).setAction(AppRecActivity.sActionShowThirdPartyApps)).get();
        WebView web = (WebView) page.findViewById(R.id.web_view);
        callFromPage(web, "log", "shown");
        callFromPage(web, "download", "Reader", "http://apps.example/reader.apk");
        StartJobsSupport.settle(100);
        assertNotNull(page.getFragmentManager().findFragmentByTag(AppRecActivity.DownLoadConfirmDialog.class.getSimpleName()));
    }

    private int statusQueries() {
        int n = 0;
        synchronized (mServer.requests) {
            for (RecordedRequest r : mServer.requests) {
                n += r.getRequestLine().contains("payment?method=status") ? 1 : 0;
            }
        }
        return n;
    }

    /** Calls the page's bridge "client" as the WebView does: only methods marked for pages. */
    private static void callFromPage(WebView web, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("client");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                assertTrue(name + " is not reachable from the page", m.isAnnotationPresent(JavascriptInterface.class));
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        fail("no " + name);
    }
}
