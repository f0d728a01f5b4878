/*
 * One mock server stands in for the app servers. A request to a "/login/" path gets a
 * YNOTE_SESS=session-2 Set-Cookie and an account body, and every other request gets a user-meta
 * body. The test runs AccountServerLoginTask and polls until onSucceed delivers a result. It then
 * stores the result's session cookie on the app, runs GetUserMetaTask and checks the exact Cookie
 * header that request sends.
 */
package com.youdao.note.task.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.youdao.note.YNoteApplication;
import com.youdao.note.activity2.StartJobsSupport;
import com.youdao.note.data.AccountServerLoginResult;
import com.youdao.note.utils.network.NetworkUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Login: the session that the login answer sets is stored as the app's session, and the next
 * logged-in request carries it as the "YNOTE_SESS" cookie.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSessionCookieTest {

    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The reply is chosen from the request line, so one dispatcher serves both the
                // login and the user-meta fetch.
                if (request.getRequestLine().contains("/login/")) {
                    return new MockResponse().addHeader("Set-Cookie", "YNOTE_SESS=session-2; Path=/")
                            .setBody("{\"username\":\"alice@example.com\",\"userid\":\"alice@example.com\"}");
                }
                // Every request other than login gets this body, so the user-meta fetch has
                // something to parse.
                return new MockResponse().setBody("{\"df\":\"nb1\",\"ll\":1,\"lp\":2,\"u\":0,\"q\":1000,\"tv\":0}");
            }
        });
        // Routes the app's server addresses to the mock, and tearDown undoes this.
        StartJobsSupport.serveAsAppServers(mServer);
    }

    @After
    public void tearDown() throws Exception {
        StartJobsSupport.stopServingAsAppServers(mServer);
    }

    @Test
    public void loggedInRequestCarriesTheSessionCookie() throws Exception {
        final AccountServerLoginResult[] got = new AccountServerLoginResult[1];
        new AccountServerLoginTask(NetworkUtils.constructRequestUrl("login/acc/urs/verify/check?app=android", false),
                false, null, "", false, true) {
            @Override
            protected void onSucceed(AccountServerLoginResult result) {
                got[0] = result;
            }

            @Override
            protected void onFailed(Exception e) {
            }
        }.execute();
        // Waits for the login result for at most 100 rounds of settle(100).
        for (int i = 0; i < 100 && got[0] == null; i++) {
            StartJobsSupport.settle(100);
        }
        assertNotNull("login failed", got[0]);
        YNoteApplication app = YNoteApplication.getInstance();
        // The session is active only once it is copied onto the app, so the next request can send
        // it.
        app.setYNoteSession(got[0].getSessionCookie());
        // Takes the login request off the queue, so the takeRequest below returns the user-meta
        // request.
        mServer.takeRequest(1, TimeUnit.SECONDS);

        new GetUserMetaTask().syncExecute();
        RecordedRequest userGet = mServer.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(userGet);
        // YNOTE_LOGIN=true must come first, followed by the stored session value.
        assertEquals("YNOTE_LOGIN=true; YNOTE_SESS=session-2", userGet.getHeader("Cookie"));
    }
}
