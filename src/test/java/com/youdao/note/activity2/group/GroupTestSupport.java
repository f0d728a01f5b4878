package com.youdao.note.activity2.group;

import static org.robolectric.Shadows.shadowOf;
import com.youdao.note.activity2.StartJobsSupport;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.group.Group;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Shared steps of the group job tests: the user's login, the use-warning dialog, waiting. */
public final class GroupTestSupport {

    public static final String USER = "alice@example.com";

    private GroupTestSupport() {
    }

    /** Sets the account as the login code does. */
    public static YNoteApplication login() {
        YNoteApplication app = YNoteApplication.getInstance();
        app.setUserId(USER, 0);
        app.setYNoteSession("YNOTE_SESS=session-1");
        return app;
    }

    /** Starts the screen as the system would; the user presses OK on the use-warning dialog. */
    public static <T extends Activity> T start(ActivityController<T> controller) throws Exception {
        // As on a device, the running task's top activity is the screen being shown.
        android.content.ComponentName top = new android.content.ComponentName(
                RuntimeEnvironment.getApplication(), controller.get().getClass());
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        task.baseActivity = top;
        task.numRunning = 1;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
        controller.setup();
        Dialog warning = ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing() && warning.findViewById(R.id.no_more_remind) != null) {
            StartJobsSupport.tap(warning.findViewById(R.id.btn_ok));
        }
        settle(300);
        return controller.get();
    }

    public static <T extends Activity> T start(Class<T> cls, android.content.Intent intent) throws Exception {
        return start(Robolectric.buildActivity(cls, intent));
    }

    /** Lets background threads and the main looper run for a while. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * The app's server: a MockWebServer that the JVM's proxy settings point every request at. It
     * answers by the request's key (see key()) from the given map; a tunnel for
     * https is refused, so the app falls back to http as it does when https fails.
     */
    public static class Server extends Dispatcher {
        public final MockWebServer web = new MockWebServer();
        public final Map<String, MockResponse> answers = new HashMap<String, MockResponse>();

        public Server start() throws IOException {
            web.setDispatcher(this);
            web.start();
            StartJobsSupport.proxyAppHostsTo(web.getPort());
            return this;
        }

        public Server answer(String method, String json) {
            answers.put(method, new MockResponse().setBody(json));
            return this;
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if ("CONNECT".equals(request.getMethod())) {
                return new MockResponse().setResponseCode(400);
            }
            MockResponse answer = answers.get(key(request));
            return answer != null ? answer : new MockResponse().setResponseCode(404).setBody("{}");
        }

        /**
         * The next request with the given key, or null after about 5 s; the main looper keeps
         * running meanwhile, as the app's callbacks post to it.
         */
        public RecordedRequest take(String method) throws InterruptedException {
            for (int i = 0; i < 50; i++) {
                RecordedRequest r = web.takeRequest(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (r == null) {
                    settle(50);
                } else if (!"CONNECT".equals(r.getMethod()) && method.equals(key(r))) {
                    return r;
                }
            }
            return null;
        }

        /** The request's "method" parameter, or the last segment of its path when it has none. */
        public static String key(RecordedRequest r) {
            okhttp3.HttpUrl url = url(r);
            String method = url.queryParameter("method");
            return method != null ? method : url.pathSegments().get(url.pathSize() - 1);
        }

        /** The full URL that the app asked the proxy for (the request line holds it whole). */
        public static okhttp3.HttpUrl url(RecordedRequest r) {
            String[] line = r.getRequestLine().split(" ");
            okhttp3.HttpUrl url = okhttp3.HttpUrl.parse(line[1]);
            return url != null ? url : r.getRequestUrl();
        }

        public void stop() throws IOException {
            StartJobsSupport.clearAppHostsProxy();
            web.shutdown();
        }
    }

    public static Group group(long id, String name) {
        Group group = new Group();
        group.setGroupID(id);
        group.setGroupNumber(String.valueOf(id));
        group.setGroupName(name);
        group.setOwnerID(USER);
        group.setGroupDesc("");
        group.setCreateTime(1000L);
        group.setUpdateTime(2000L + id);
        group.setMemberCount(1);
        group.setOrgId(-1L);
        return group;
    }
}
