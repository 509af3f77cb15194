/*
 * Replaces GraphRequest.executeAsync so that no network is used. Each request is recorded in sent
 * and answered from answers under the key "METHOD graphPath", or with a 500 error if no answer is
 * registered. The callback is then posted to the main looper, so it runs only when the test lets
 * that looper run.
 */
package com.talmedor.game;

import android.os.Handler;
import android.os.Looper;

import com.facebook.GraphAnswers;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Plays Facebook's servers: answers each Graph request, on the UI thread, from the test's answers. */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {
    /** By "METHOD graphPath"; a request with no answer gets a server error. */
    public static final Map<String, Function<GraphRequest, GraphResponse>> answers = new ConcurrentHashMap<>();
    /**
     * Every executed request, in order; a copy-on-write list because requests may be made from
     * other threads.
     */
    public static final List<GraphRequest> sent = new CopyOnWriteArrayList<>();

    @RealObject
    private GraphRequest real;

    @Implementation
    protected GraphRequestAsyncTask executeAsync() {
        sent.add(real);
        // For example, a GET on "me" is looked up under "GET me".
        Function<GraphRequest, GraphResponse> answer = answers.get(real.getHttpMethod() + " " + real.getGraphPath());
        final GraphResponse response = answer != null ? answer.apply(real) : GraphAnswers.error(real, 500);
        // Without a callback nothing is posted, although the request is still recorded and its
        // answer computed.
        if (real.getCallback() != null) {
            new Handler(Looper.getMainLooper()).post(() -> real.getCallback().onCompleted(response));
        }
        return null;
    }
}
