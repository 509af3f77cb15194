/*
 * Runs RSCActivity's start under Robolectric as one test that prints each step instead of
 * asserting. It starts ParseServerStandIn on the port of the app's parse_server_url and creates
 * the activity. It then waits for one Parse count query to reach that server, moves the activity
 * through start, resume and visible, and takes a screenshot. Finally it pauses and destroys the
 * activity. The server is stopped in finally, so a failure at any step still frees its port.
 */
package com.talmedor.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.parse.ParseQuery;
import com.talmedor.game.RisingStarChef.R;
import com.talmedor.game.RisingStarChef.RSCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import parseserver.ParseServerStandIn;

/**
 * The app's start in its host: RSCActivity run in Robolectric through create, resume, pause and
 * destroy, with the Parse server stand-in running. It prints what the start did and showed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The prefix makes these lines easy to find among the test runner's output.
     */
    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = app.getString(R.string.parse_server_url);
        // The port comes from the configured URL, so the Parse client set up in onCreate reaches
        // this server.
        ParseServerStandIn server = ParseServerStandIn.start(Uri.parse(url).getPort());
        say("Parse server stand-in listening at " + url + "/parse/");
        try {
            // Granted at install on a device, as a normal permission.
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
            // create() runs only onCreate, which initialises Parse, Facebook and analytics before
            // anything is printed.
            ActivityController<RSCActivity> controller = Robolectric.buildActivity(RSCActivity.class).create();
            RSCActivity activity = controller.get();
            say("created " + activity.getClass().getName() + "; Facebook SDK initialised: " + FacebookSdk.isInitialized()
                    + " (app id " + FacebookSdk.getApplicationId() + ")");

            // The count's result is never read. The query only makes Parse send one request, and
            // the waitFor below blocks until the server has recorded it.
            new ParseQuery<>("StartProbe").whereEqualTo("owner", "nobody").countInBackground();
            TestSupport.waitFor(() -> !server.requests().isEmpty());
            say("Parse asked its server: " + server.requests());

            // visible() attaches the window so views get a size. Without it getScreenShot returns
            // null and the shot lines below would throw.
            controller.start().postCreate(null).resume().visible();
            ViewGroup content = activity.findViewById(android.R.id.content);
            ViewGroup frame = (ViewGroup) content.getChildAt(0);
            say("resumed; shows " + frame.getClass().getSimpleName() + " " + frame.getWidth() + "x" + frame.getHeight()
                    + " holding " + frame.getChildAt(0).getClass().getSimpleName() + " in the GL surface's place");
            // A null return here would mean the content view has no size yet.
            Bitmap shot = RSCActivity.getScreenShot();
            say("screenshot: " + shot.getWidth() + "x" + shot.getHeight() + ", centre pixel #"
                    + Integer.toHexString(shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2)));

            controller.pause();
            say("paused");
            controller.stop().destroy();
            say("destroyed");
        } finally {
            server.stop();
        }
    }
}
