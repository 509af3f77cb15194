package com.talmedor.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphAnswers;
import com.facebook.Profile;
import com.parse.ParseUser;
import com.talmedor.game.RisingStarChef.R;
import com.talmedor.game.RisingStarChef.RSCActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import parseserver.ParseServerStandIn;

/** Runs the Parse server stand-in for a test class, starts the app and waits for its threads. */
public abstract class TestSupport {
    protected static ParseServerStandIn server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            String url = RuntimeEnvironment.getApplication().getString(R.string.parse_server_url);
            server = ParseServerStandIn.start(Uri.parse(url).getPort());
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The engine's callbacks, as the test's engine records them. */
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    protected void waitForCall(String call) {
        waitFor(() -> calls.contains(call));
    }

    /** What Facebook's login leaves: a current token with the permissions, and the profile. */
    protected static void facebookToken(String userId, String... permissions) {
        AccessToken.setCurrentAccessToken(new AccessToken("token-" + userId, FacebookSdk.getApplicationId(), userId,
                Arrays.asList(permissions), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600000), new Date(), null));
        Profile.setCurrentProfile(new Profile(userId, "First", null, "Last", "First Last", null));
    }

    /** Logs in through MSSNSControllerFacebook as the engine would, Facebook answering the profile. */
    protected void logIn(FacebookEngine engine, String userId) {
        facebookToken(userId, "public_profile", "user_friends", "email");
        ShadowGraphRequest.answers.put("GET me", GraphAnswers.ok("{'id': '" + userId + "', 'name': 'First Last', 'email': '"
                + userId + "@example.com', 'first_name': 'First', 'last_name': 'Last'}"));
        engine.login();
        waitFor(() -> calls.contains("onLogin true"));
        // The profile fields' save has reached the server and come back (else it would store the
        // user again after a logout).
        String objectId = ParseUser.getCurrentUser().getObjectId();
        waitFor(() -> userId.equals(row("_User", "objectId", objectId).optString("facebookId")));
        settle();
    }

    /** The start, as the host launches it: created, started and resumed. */
    protected static RSCActivity startApp() {
        return Robolectric.buildActivity(RSCActivity.class).setup().get();
    }

    /** The start with the engine's Facebook bridge made as the activity is created. */
    protected RSCActivity startApp(List<FacebookEngine> engine) {
        // Granted at install on a device, as a normal permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<RSCActivity> controller = Robolectric.buildActivity(RSCActivity.class).create();
        AccessToken.setCurrentAccessToken(null);
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
        }
        shadowOf(Looper.getMainLooper()).idle();
        engine.add(new FacebookEngine(calls));
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** The server's row of that class whose field has that value, or null. */
    public static JSONObject row(String className, String field, String value) {
        try {
            for (JSONObject row : server.rows(className)) {
                if (value.equals(row.optString(field))) {
                    return row;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the UI thread's tasks until the condition holds, while the other threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets posted work settle: the UI thread's tasks and a short wait for the others. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
