/*
 * Tests the login flows under Robolectric, with one MockWebServer standing in for every app host
 * through StartJobsSupport's proxy. A Dispatcher routes each request by its method and request
 * line. Two volatile flags set at the start of a test switch the verify-check answer to a
 * verification-code demand or a wrong-password error. A fresh RSA key pair per test supplies the
 * public key the app encrypts with and the private key decrypt uses to read what it sent. Most
 * tests call settle in loops until a request, a toast or a finishing screen appears, with a fixed
 * round limit so a stuck flow fails instead of hanging.
 */
package com.youdao.note.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.LoginActivity;
import com.youdao.note.activity2.MainActivity;
import com.youdao.note.activity2.SsoLoginActivity;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.data.AccountData;
import com.youdao.note.data.AccountServerLoginResult;
import com.youdao.note.data.Note;
import com.youdao.note.fragment.group.GroupEntryFragment;
import com.youdao.note.task.network.AccountServerPollTask;
import com.youdao.note.task.network.IAccountServerService;
import com.youdao.note.utils.EncryptUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The user logs in on the login screen with name and password. The account server refuses https
 * here, so the app takes its fallback: it fetches an RSA key, sends the credentials encrypted with
 * it, then reads the account's user info. The screen closes with RESULT_OK, the app is logged in,
 * a note written before this first login belongs to the account and the main screen opens. A
 * wrong password gets the app's message; QQ login, without the QQ app, says to install it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Shared by every test in the class. It is set up and started in setUp and shut down in
     * tearDown.
     */
    private final MockWebServer mServer = new MockWebServer();
    /**
     * The public half is served as the pc field of the rp answer. The private half is used only by
     * decrypt.
     */
    private KeyPair mKeys;
    /**
     * Volatile because the dispatcher reads the flags on the server's thread while the test sets
     * them on its own thread.
     */
    private volatile boolean mWrongPassword;
    private volatile boolean mNeedsVCode;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte cipher blocks, which decrypt relies on when it strips
        // padding zeros.
        generator.initialize(1024);
        mKeys = generator.generateKeyPair();
        // The public key's encoded bytes are written as hex text, the form sent in the pc field.
        final String pc = new String(EncryptUtils.hexEncode(mKeys.getPublic().getEncoded()), "UTF-8");
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestLine();
                // A proxied https request reaches the server as CONNECT. Answering 400 refuses
                // https, which sends login down its fallback path and also lets a test see which
                // host was asked for.
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse().setResponseCode(400);
                } else if (path.contains("/login/acc/rp")) {
                    return new MockResponse().setBody("{\"pc\":\"" + pc + "\",\"pci\":\"pci-1\"}");
                } else if (path.contains("/login/acc/urs/verify/check") && mNeedsVCode) {
                    return new MockResponse().setResponseCode(400).addHeader("Set-Cookie", "YNOTE_URS_VERIFY=v1; Path=/")
                            .setBody("{\"ecode\":2062}");
                } else if (path.contains("/login/acc/urs/verify/check") && mWrongPassword) {
                    return new MockResponse().setResponseCode(400).setBody("{\"tpcode\":460}");
                } else if (path.contains("/login/acc/urs/verify/check") || path.contains("/login/acc/poll")) {
                    // One success answer serves both the password check and the web-login poll. It
                    // sets the session cookie and gives the user id and the persist cookie pc-2.
                    return new MockResponse().addHeader("Set-Cookie", "YNOTE_SESS=session-2; Path=/")
                            .setBody("{\"username\":\"alice@163.com\",\"userid\":\"alice@163.com\",\"YNOTE-PC\":\"pc-2\"}");
                } else if (path.contains("/yws/mapi/user") && path.contains("method=get")) {
                    // The user-info read that follows a successful login.
                    return new MockResponse().setBody("{\"df\":\"nb1\",\"ll\":1,\"lp\":2,\"u\":0,\"q\":1000,\"tv\":0}");
                }
                // Any other request gets 404 with an empty JSON object.
                return new MockResponse().setResponseCode(404).setBody("{}");
            }
        });
        mServer.start();
        // Done after start, because the port is known only once the server is listening.
        StartJobsSupport.proxyAppHostsTo(mServer.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // The proxy is cleared before shutdown, so no later app request is routed to a closed
        // port.
        StartJobsSupport.clearAppHostsProxy();
        mServer.shutdown();
    }

    @Test
    public void loginWithNameAndPasswordFromTheKeyboard() throws Exception {
        YNoteApplication app = YNoteApplication.getInstance();
        LoginActivity login = StartJobsSupport.start(LoginActivity.class,
                new Intent(app, LoginActivity.class)).get();
        // a note written before the first login
        Note offline = new Note(false);
        offline.setTitle("before login");
        offline.setBody("written offline");
        // Put in the mobile default folder, so it is a local note that login must carry over to
        // the account.
        offline.setNoteBookId(app.getMobileDefaultFolderId());
        app.getDataSource().insertOrUpdateNote(offline);
        ((EditText) login.findViewById(R.id.account)).setText("Alice");
        EditText password = (EditText) login.findViewById(R.id.password);
        password.setText("secret");
        // the user presses Done on the keyboard
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);

        RecordedRequest check = null;
        // At most 300 rounds, each settling 100 ms and then waiting 10 ms for a request. Requests
        // that are not the check, such as the rp fetch or a CONNECT, are taken and dropped.
        for (int i = 0; i < 300 && check == null; i++) {
            StartJobsSupport.settle(100);
            RecordedRequest r = mServer.takeRequest(10, TimeUnit.MILLISECONDS);
            if (r != null && r.getRequestLine().contains("/login/acc/urs/verify/check")) {
                check = r;
            }
        }
        assertNotNull("no login request", check);
        // The typed name is expected to go out as the full address, and the password as its MD5
        // digest rather than the plain text. The lo header carries the RSA-encrypted string as
        // hex.
        assertEquals("username=alice@163.com&password=" + EncryptUtils.md5Digest("secret"),
                decrypt(check.getHeader("lo")));
        // At most 200 rounds of waiting for the screen to finish, since user info is fetched after
        // the check.
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            StartJobsSupport.settle(100);
        }
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(app.isLogin());
        assertEquals("alice@163.com", app.getUserId_2());
        assertEquals("pc-2", app.getYNotePc());
        assertTrue(app.isEverLogin());
        // the offline note now belongs to the account
        assertEquals("before login", app.getDataSource().getNoteMetaById(offline.getNoteId()).getTitle());
        // back on the main screen, now logged in
        MainActivity main = StartJobsSupport.start(MainActivity.class, new Intent(app, MainActivity.class)).get();
        assertTrue(main.getCurrentFragment() instanceof GroupEntryFragment);
    }

    @Test
    public void wrongPasswordGetsTheAppsMessage() {
        // Set before the screen starts, so the first verify check already gets the 400 answer with
        // the tpcode body.
        mWrongPassword = true;
        YNoteApplication app = YNoteApplication.getInstance();
        LoginActivity login = StartJobsSupport.start(LoginActivity.class, new Intent(app, LoginActivity.class)).get();
        ((EditText) login.findViewById(R.id.account)).setText("Alice");
        EditText password = (EditText) login.findViewById(R.id.password);
        password.setText("wrong");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Waits until any toast has been shown.
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            StartJobsSupport.settle(100);
        }
        assertEquals(login.getString(R.string.pssword_error), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLogin());
    }

    /** The server asks for a verification code: the code's field shows and its picture is fetched. */
    @Test
    public void verificationCodeAskedForFetchesItsPicture() throws Exception {
        mNeedsVCode = true;
        YNoteApplication app = YNoteApplication.getInstance();
        LoginActivity login = StartJobsSupport.start(LoginActivity.class, new Intent(app, LoginActivity.class)).get();
        ((EditText) login.findViewById(R.id.account)).setText("Alice");
        EditText password = (EditText) login.findViewById(R.id.password);
        password.setText("secret");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // the picture's host is https only, so the stand-in sees the proxy's CONNECT to it
        String host = HttpUrl.parse(IAccountServerService.ENDPOINT).host();
        boolean fetched = false;
        for (int i = 0; i < 300 && !fetched; i++) {
            StartJobsSupport.settle(100);
            RecordedRequest r = mServer.takeRequest(10, TimeUnit.MILLISECONDS);
            fetched = r != null && r.getRequestLine().startsWith("CONNECT " + host + ":");
        }
        // The code picture view being shown proves the verification-code branch of the screen was
        // taken.
        assertTrue(login.findViewById(R.id.code_img).isShown());
        assertTrue("no request for the verification code picture", fetched);
    }

    @Test
    public void qqLoginWithoutTheQQAppSaysSo() {
        YNoteApplication app = YNoteApplication.getInstance();
        LoginActivity login = StartJobsSupport.start(LoginActivity.class, new Intent(app, LoginActivity.class)).get();
        // The tap only records the start of the SSO screen, so that screen is then started by hand
        // from the recorded intent.
        StartJobsSupport.tap(login.findViewById(R.id.qq_cqq_login));
        Intent sso = shadowOf(login).getNextStartedActivity();
        SsoLoginActivity qq = StartJobsSupport.start(SsoLoginActivity.class, sso).get();
        assertEquals(login.getString(R.string.not_install_qq_client_for_login), ShadowToast.getTextOfLatestToast());
        assertTrue(qq.isFinishing());
    }

    @Test
    public void backingOutRightAfterAddAccountOnTheRememberedList() {
        YNoteApplication app = YNoteApplication.getInstance();
        // Marking the app as logged in before and storing a remembered account with inMemo set
        // makes the screen show the remembered-accounts list, which holds the add-account button.
        app.setEverLogin();
        AccountData remembered = new AccountData();
        remembered.userId = "alice@163.com";
        remembered.userName = "alice@163.com";
        remembered.cookie = "YNOTE_SESS=session-1";
        remembered.token = "pc-1";
        remembered.loginMode = "0";
        remembered.inMemo = true;
        app.getDataSource().insertOrUpdateAccount(remembered);
        ActivityController<LoginActivity> controller = StartJobsSupport.start(LoginActivity.class,
                new Intent(app, LoginActivity.class));
        StartJobsSupport.tap(controller.get().findViewById(R.id.add_new_account));
        // the user presses Back at once
        controller.get().onBackPressed();
        // The rest of the lifecycle is driven after Back to make sure tearing the screen down
        // right away does not throw.
        controller.pause().stop().destroy();
        StartJobsSupport.settle(300);
        assertTrue(controller.get().isFinishing());
    }

    /**
     * A web login (Weibo, enterprise mail, DingDing, Huawei): back from the third party's pages,
     * the app, which has no session yet, polls the account server for the logged-in account.
     */
    @Test
    public void webLoginPollIsAnsweredBeforeAnySession() throws Exception {
        // A one-element array lets the anonymous subclass write the result, since it can capture
        // only effectively final locals.
        final AccountServerLoginResult[] polled = new AccountServerLoginResult[1];
        // The URL uses the app's host, which the proxy routes to the local server. pc-1 is the
        // persist cookie sent in the pc header.
        new AccountServerPollTask("http://" + YNoteApplication.getInstance().getHost()
                + "/login/acc/poll?app=android&product=YNOTE&tp=tsina", "pc-1", "") {
            @Override
            protected void onSucceed(AccountServerLoginResult result) {
                polled[0] = result;
            }
        }.execute();
        for (int i = 0; i < 100 && polled[0] == null; i++) {
            StartJobsSupport.settle(100);
        }
        assertNotNull("poll failed", polled[0]);
        // takeRequest blocks until a request arrives. The poll is the only request this test
        // makes, so it is the one taken.
        assertEquals("pc-1", mServer.takeRequest().getHeader("pc"));
        assertEquals("alice@163.com", polled[0].getUserId());
        assertEquals("YNOTE_SESS=session-2", polled[0].getSessionCookie());
        // The persist cookie comes from the YNOTE-PC field of the answer, not from a Set-Cookie
        // header.
        assertEquals("pc-2", polled[0].getPersistCookie());
    }

    /**
     * Reverses the app's RSA encryption with the private key from setUp and returns the plain
     * text.
     */
    private String decrypt(String hex) throws Exception {
        // With NoPadding the full 128-byte block comes back, with the message right-aligned and
        // zeros in front.
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, mKeys.getPrivate());
        byte[] plain = cipher.doFinal(EncryptUtils.hexDecode(hex.getBytes("UTF-8")));
        // Leading zero bytes are skipped. For example, a 60-byte message in a 128-byte block
        // starts after 68 zeros, so start ends at 68.
        int start = 0;
        while (start < plain.length && plain[start] == 0) {
            start++;
        }
        return new String(plain, start, plain.length - start, "UTF-8");
    }
}
