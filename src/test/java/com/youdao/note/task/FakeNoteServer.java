package com.youdao.note.task;

import static org.robolectric.Shadows.shadowOf;
import com.youdao.note.activity2.StartJobsSupport;

import android.os.Looper;

import com.youdao.note.YNoteApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The note server for the tests: the app's host names reach it through the JVM proxy settings.
 * Each reply is chosen by the first registered key that the request path, or its form body,
 * contains (replies() gives successive answers); any other request gets a 500.
 */
public class FakeNoteServer {
    public final MockWebServer server = new MockWebServer();
    public final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<RecordedRequest>());
    private final Map<String, LinkedList<MockResponse>> mSequences = new HashMap<String, LinkedList<MockResponse>>();
    private final Map<String, MockResponse> mReplies = Collections.synchronizedMap(new LinkedHashMap<String, MockResponse>());

    public FakeNoteServer reply(String pathPart, String body) {
        return reply(pathPart, new MockResponse().setBody(body));
    }

    public FakeNoteServer reply(String pathPart, MockResponse response) {
        mReplies.put(pathPart, response);
        return this;
    }

    /** Successive replies for the same key; the last one repeats. */
    public FakeNoteServer replies(String pathPart, String... bodies) {
        MockResponse[] responses = new MockResponse[bodies.length];
        for (int i = 0; i < bodies.length; i++) {
            responses[i] = new MockResponse().setBody(bodies[i]);
        }
        return replies(pathPart, responses);
    }

    public FakeNoteServer replies(String pathPart, MockResponse... responses) {
        mSequences.put(pathPart, new LinkedList<MockResponse>(Arrays.asList(responses)));
        return reply(pathPart, responses[0]);
    }

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String target = request.getRequestLine() + "\n" + request.getBody().clone().readUtf8();
                synchronized (mReplies) {
                    for (Map.Entry<String, MockResponse> e : mReplies.entrySet()) {
                        if (target.contains(e.getKey())) {
                            LinkedList<MockResponse> left = mSequences.get(e.getKey());
                            if (left != null) {
                                return left.size() > 1 ? left.removeFirst() : left.getFirst();
                            }
                            return e.getValue();
                        }
                    }
                }
                return new MockResponse().setResponseCode(500).setBody("{\"error\":\"500\"}");
            }
        });
        StartJobsSupport.serveAsAppServers(server);
    }

    public void stop() throws IOException {
        StartJobsSupport.stopServingAsAppServers(server);
    }

    /** The first request whose request line or body contains pathPart, or null. */
    public RecordedRequest find(String pathPart) {
        synchronized (requests) {
            for (RecordedRequest r : requests) {
                if ((r.getRequestLine() + "\n" + r.getBody().clone().readUtf8()).contains(pathPart)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Logs in as the login code leaves the account: user id and session cookie. */
    public static void logIn(String userId) {
        YNoteApplication app = YNoteApplication.getInstance();
        app.setUserId(userId, 0);
        app.setYNoteSession("YNOTE_SESS=v2|test-session");
    }

    /** Runs the main looper (and lets background threads work) until done is true, up to 20 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
