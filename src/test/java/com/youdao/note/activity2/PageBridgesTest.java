package com.youdao.note.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.group.GroupTestSupport;
import com.youdao.note.server.NoteServer;
import com.youdao.note.utils.AccountUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/**
 * Pages that call the app: the team plan's buy button (我的 → 团队会员) and the supported apps'
 * download button (设置 → 笔记设置). The app targets SDK 22, so a page reaches only the methods
 * that its bridge marks with @JavascriptInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBridgesTest {
    private NoteServer mServer;

    /** The note server's stand-in; the account server is refused https there, so the app falls back to http. */
    @Before
    public void setUp() throws Exception {
        mServer = NoteServer.start();
        StartJobsSupport.proxyAppHostsTo(mServer.getPort());
    }

    @After
    public void tearDown() throws Exception {
        StartJobsSupport.clearAppHostsProxy();
        mServer.stop();
    }

    /**
     * A new user logs in, then 我的 → 团队会员 → the page's buy button: after the payment status, the app sends
     * the Alipay order and shows the page that the note server answers with; the account stays unpaid.
     */
    @Test
    public void teamPlanBuyButtonShowsAnUnpaidOrder() throws Exception {
        YNoteApplication app = logIn();
        MainActivity main = StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        StartJobsSupport.tap(main.findViewById(R.id.tab_setting));
        StartJobsSupport.settle(100);
        shadowOf(main).clearNextStartedActivities();
        StartJobsSupport.tap(main.findViewById(R.id.pay_team_user));
        LearnSenior page = StartJobsSupport.start(LearnSenior.class, shadowOf(main).getNextStartedActivity()).get();
        StartJobsSupport.settle(1000);

        callFromPage((WebView) page.findViewById(R.id.web_view), "payYear");
        Intent order = null;
        for (int i = 0; i < 100 && order == null; i++) {
            StartJobsSupport.settle(100);
            order = shadowOf(page).getNextStartedActivity();
        }
        assertNotNull("no order page", order);
        assertEquals(PayActivity.class.getName(), order.getComponent().getClassName());
        String orderPage = order.getStringExtra("web_conetnt");
        assertTrue(orderPage, orderPage.contains("gy1 x 1, pm 4, alice@163.com") && orderPage.contains("unpaid"));
        AccountUtils.getAndUpdateSeniorStat(app.getDataSource(), false);
        assertFalse(app.isSeniorAccount());
    }

    /** With WeChat installed the buy button offers a choice of payment; it survives turning the screen. */
    @Test
    public void payMethodChoiceSurvivesTurningTheScreen() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        YNoteApplication app = logIn();
        ActivityController<LearnSenior> controller = Robolectric.buildActivity(LearnSenior.class, new Intent(app, LearnSenior.class));
        GroupTestSupport.start(controller);
        callFromPage((WebView) controller.get().findViewById(R.id.web_view), "payYear");
        StartJobsSupport.settle(1000);
        controller.recreate();
        StartJobsSupport.settle(100);
        DialogFragment choice = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("ChoosePayMethodDialog");
        StartJobsSupport.tap(choice.getDialog().findViewById(R.id.pay_alipay));
        Intent order = null;
        for (int i = 0; i < 100 && order == null; i++) {
            StartJobsSupport.settle(100);
            order = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertEquals(PayActivity.class.getName(), order.getComponent().getClassName());
        assertTrue(order.getStringExtra("web_conetnt").contains("gy1 x 1"));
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

    /** The supported apps page is opened again and the screen is turned while it still loads: the page comes back. */
    @Test
    public void supportedAppsPageSurvivesTurningTheScreenWhileLoading() throws Exception {
        Intent page = new Intent(YNoteApplication.getInstance(), AppRecActivity.class)
                .setAction(AppRecActivity.sActionShowThirdPartyApps);
        GroupTestSupport.start(AppRecActivity.class, page);
        ActivityController<AppRecActivity> controller = Robolectric.buildActivity(AppRecActivity.class, page).create();
        controller.recreate();
        StartJobsSupport.settle(100);
        String shown = shadowOf((WebView) controller.get().findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(shown, shown.contains("/sdk/list.html"));
        assertNull("the loading dialog stays", controller.get().getFragmentManager().findFragmentByTag("LoadingDialog"));
    }

    /** A new user logs in with name and password on the login screen. */
    private static YNoteApplication logIn() {
        YNoteApplication app = YNoteApplication.getInstance();
        LoginActivity login = StartJobsSupport.start(LoginActivity.class, new Intent(app, LoginActivity.class)).get();
        ((EditText) login.findViewById(R.id.account)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        StartJobsSupport.tap(login.findViewById(R.id.login));
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            StartJobsSupport.settle(100);
        }
        return app;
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
