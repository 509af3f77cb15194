/*
 * Drives RSCActivity through its start lifecycle with a Facebook token set, then waits for the
 * friends and app-requests graph calls and checks the Facebook SDK setup, the FrameLayout at the
 * content root, a Parse query reaching the server after a repeated setup, and the screenshot's
 * size.
 */
package com.talmedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.FacebookSdk;
import com.parse.ParseQuery;
import com.talmedor.game.MSInterface.ParseInitiliazer;
import com.talmedor.game.RisingStarChef.RSCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @Test
    public void startRunsParseFacebookAndTheContentFrameThroughTheLifecycle() throws Exception {
        // Only create() runs here, so the token and the cleared request log are in place before
        // start and resume.
        ActivityController<RSCActivity> controller = Robolectric.buildActivity(RSCActivity.class).create();
        RSCActivity activity = controller.get();
        // With a Facebook token, becoming active fetches the friends and the requests.
        facebookToken("1000");
        // The list is static, so clearing it keeps earlier requests from satisfying the wait.
        ShadowGraphRequest.sent.clear();
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> ShadowGraphRequest.sent.stream().anyMatch(r -> r.getGraphPath().equals("me/friends"))
                && ShadowGraphRequest.sent.stream().anyMatch(r -> r.getGraphPath().equals("me/apprequests")));

        assertTrue(FacebookSdk.isInitialized());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);

        // A second setup does nothing; Parse answers from the server that parse_server_url names, under /parse/.
        ParseInitiliazer.initParse(activity);
        new ParseQuery<>("Probe").whereEqualTo("owner", "nobody").findInBackground();
        waitFor(() -> server.requests().contains("GET /parse/classes/Probe"));

        // Compared with the content view's size: the shot must cover the whole content area.
        Bitmap shot = RSCActivity.getScreenShot();
        assertNotNull(shot);
        assertEquals(content.getWidth(), shot.getWidth());
        assertEquals(content.getHeight(), shot.getHeight());

        // Finishes the lifecycle so the activity's teardown runs inside the test.
        controller.pause().stop().destroy();
    }
}
