/*
 * Tests MSSNSControllerFacebook through FacebookEngine inside a started RSCActivity under
 * Robolectric. Graph requests are answered by ShadowGraphRequest from its answers map, keyed by
 * method and graph path, and ShadowGraphRequest.sent lists what went out. Dialogs are caught as
 * activities started for result and answered through receiveResult, so the answer reaches
 * RSCActivity.onActivityResult. Each test waits on the recorded callback strings, not on timing.
 */
package com.talmedor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.NativeProtocol;
import com.talmedor.game.MSInterface.FBAdapater.VideoUploader;
import com.talmedor.game.MSInterface.MSSNSControllerFacebook;
import com.facebook.GraphAnswers;
import com.parse.ParseUser;
import com.talmedor.game.RisingStarChef.RSCActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;


@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends TestSupport {
    private RSCActivity activity;
    private FacebookEngine engine;

    @Before
    public void start() {
        // The answers map is static, so it is cleared before each test to keep answers from
        // leaking into the next one.
        ShadowGraphRequest.answers.clear();
        List<FacebookEngine> made = new ArrayList<>();
        // startApp fills made with the engines it builds, and the first one is used.
        activity = startApp(made);
        engine = made.get(0);
    }

    @Test
    public void loginMakesTheParseUserFromFacebookAndLogoutClearsIt() throws Exception {
        logIn(engine, "1001");
        // The Parse owner id must be set before login success is reported.
        assertTrue(calls.indexOf("setDBOwnerById 1001") < calls.indexOf("onLogin true"));
        assertTrue(engine.isLoggedIn());
        assertTrue(engine.isProfileReady());
        assertEquals("1001", engine.getMyId());
        JSONObject user = row("_User", "objectId", ParseUser.getCurrentUser().getObjectId());
        assertEquals("First Last", user.getString("snsName"));
        assertEquals("1001@example.com", user.getString("email"));

        // Token and Parse user already there: reported at once.
        calls.clear();
        engine.login();
        waitForCall("onLogin true");

        // Logout clears the Parse user asynchronously, hence the waitFor before checking the
        // readiness flags.
        engine.logout();
        waitForCall("onLogout true");
        waitFor(() -> ParseUser.getCurrentUser() == null);
        assertFalse(engine.isLoggedIn());
        assertNull(engine.getMyId());
        assertFalse(engine.isProfileReady());
        assertFalse(engine.isFriendListReady());
    }

    @Test
    public void cancelledFacebookLoginReportsFailure() {
        // With no token, login opens the login dialog, and a cancelled result reports onLogin
        // false.
        AccessToken.setCurrentAccessToken(null);
        engine.login();
        shadowOf(activity).receiveResult(dialog(), Activity.RESULT_CANCELED, null);
        waitForCall("onLogin false");
    }

    @Test
    public void profileErrorAnswerReportsFailedLogin() throws Exception {
        // No answer is registered for GET me, so the profile fetch fails and login reports false.
        // The current Parse user is not cleared by this failure.
        facebookToken("1002", "public_profile", "user_friends", "email");
        engine.login();
        waitForCall("onLogin false");
        assertTrue(ParseUser.getCurrentUser() != null);
    }

    /** The dialog the code opened, as Facebook's activity gets it. */
    private Intent dialog() {
        // Dialogs open asynchronously. Taking the intent also removes it, so the next call sees
        // the next dialog.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Hands the dialog's answer (null: cancelled) to RSCActivity.onActivityResult, as Facebook's activity would. */
    private void answer(Intent dialog, Bundle results) {
        // A non-null bundle gives RESULT_OK carrying those results. Null gives RESULT_CANCELED
        // carrying a cancellation exception, packed by NativeProtocol in the form the SDK reads.
        shadowOf(activity).receiveResult(dialog, results != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(dialog, results, results != null ? null : new FacebookOperationCanceledException()));
    }


    @Test
    public void fetchProfileFetchesAgainAndSavesChangesOnTheParseUser() throws Exception {
        logIn(engine, "1003");
        calls.clear();
        // Each fetch calls setDBOwnerById again, even when nothing changed. The new name reaches
        // the Parse row asynchronously, so the row is polled.
        ShadowGraphRequest.answers.put("GET me", GraphAnswers.ok("{'id': '1003', 'name': 'New Name', 'email': 'new@example.com'}"));
        engine.fetchProfile();
        waitForCall("setDBOwnerById 1003");
        String userId = ParseUser.getCurrentUser().getObjectId();
        waitFor(() -> "New Name".equals(row("_User", "objectId", userId).optString("snsName")));
        calls.clear();
        engine.fetchProfile();
        waitForCall("setDBOwnerById 1003");
    }

    @Test
    public void friendListFallsBackToTheNameForShortFirstNames() throws Exception {
        facebookToken("1004", "user_friends");
        // A two-letter first name falls back to the full name, while a five-letter first name is
        // kept.
        ShadowGraphRequest.answers.put("GET me/friends", GraphAnswers.ok("{'data': [{'id': '2001', 'name': 'Al Bundy', 'first_name': 'Al'},"
                + " {'id': '2002', 'name': 'Peggy Bundy', 'first_name': 'Peggy'}]}"));
        engine.fetchFriendList();
        waitForCall("onFetchedFriendList true");
        assertTrue(engine.isFriendListReady());
        Object[] friends = (Object[]) field(engine, "mFriendList");
        assertEquals("Al Bundy", ((MSSNSControllerFacebook.FriendInfo) friends[0]).userName);
        assertEquals("Peggy", ((MSSNSControllerFacebook.FriendInfo) friends[1]).userName);

        // With the friends answer removed, the fetch fails and reports false.
        ShadowGraphRequest.answers.clear();
        engine.fetchFriendList();
        waitForCall("onFetchedFriendList false");
    }

    /**
     * Fields are looked up on MSSNSControllerFacebook because the engine is a subclass, and
     * getDeclaredField does not search superclasses.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = MSSNSControllerFacebook.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void requestsAreParsedAndOnesWithoutSenderOrMessageDeleted() throws Exception {
        facebookToken("1005");
        // r1 has both a sender and a message and is the only one kept. r2 has no sender and r3 has
        // no message, so both are deleted.
        String from = "'from': {'id': '2001', 'name': 'Al'}, 'created_time': '2026-12-01T10:00:00-0800'";
        ShadowGraphRequest.answers.put("GET me/apprequests", GraphAnswers.ok("{'data': [{'id': 'r1', 'message': 'help', " + from + "},"
                + " {'id': 'r2', 'message': 'no sender', 'created_time': '2026-12-01T10:00:00+0000'}, {'id': 'r3', " + from + "}]}"));
        ShadowGraphRequest.answers.put("DELETE r2", GraphAnswers.ok("{'success': true}"));
        // A 404 on deleting r3 is still expected to report onRequestDeleted r3 true.
        ShadowGraphRequest.answers.put("DELETE r3", request -> GraphAnswers.error(request, 404));
        engine.fetchRequests();
        waitForCall("onFetchedRequests true");
        waitForCall("onRequestDeleted r2 true");
        waitForCall("onRequestDeleted r3 true");
        MSSNSControllerFacebook.RequestInfo[] requests = (MSSNSControllerFacebook.RequestInfo[]) field(engine, "mRequestList");
        assertEquals(1, requests.length);
        assertEquals("2001", requests[0].senderId);
        // 2026-12-01T18:00:00Z
        assertEquals(1796148000L, requests[0].createTime);

        ShadowGraphRequest.answers.put("DELETE r1", GraphAnswers.ok("{'success': true}"));
        // Deleting the kept request also removes it from mRequestList.
        engine.deleteRequest("r1");
        waitForCall("onRequestDeleted r1 true");
        assertEquals(0, ((Object[]) field(engine, "mRequestList")).length);
    }

    @Test
    public void deletesAreThrottledToThirtyInFlight() {
        facebookToken("1006");
        // 31 deletes are asked for at once, one more than the limit under test.
        for (int i = 0; i < 31; ++i) {
            ShadowGraphRequest.answers.put("DELETE d" + i, GraphAnswers.ok("{}"));
            engine.deleteRequest("d" + i);
        }
        // Only these deletes have graph paths starting with "d", so the count is exactly how many
        // went out.
        assertEquals(30, ShadowGraphRequest.sent.stream().filter(r -> r.getGraphPath().startsWith("d")).count());
        // Every delete reports once, and the one beyond the limit reports failure.
        waitFor(() -> calls.size() == 31);
        assertTrue(calls.contains("onRequestDeleted d30 false"));
    }

    @Test
    public void gameRequestsReportTheDialogsAnswer() {
        // With no token set yet, both calls fail without opening any dialog.
        engine.requestForItem("ask", "flour");
        engine.inviteFriends(null, "2001");
        waitForCall("onRequestSent ask false null");
        waitForCall("onInvitationSent false");

        calls.clear();
        facebookToken("1007");
        engine.requestForItem("ask", "flour");
        // A cancelled dialog reports failure with a null recipient list.
        answer(dialog(), null);
        waitForCall("onRequestSent ask false null");

        engine.sendItemToFriends("gift", "salt", new String[]{"2001"});
        Bundle sent = new Bundle();
        sent.putString("request", "q1");
        // An OK answer with a request id reports success along with the recipients asked for.
        answer(dialog(), sent);
        waitForCall("onRequestSent gift true [2001]");

        engine.inviteFriends(null, "2001");
        Intent invite = dialog();
        // The invitation dialog is told apart from the item request by "Invitation" in its extras.
        assertTrue(invite.getExtras().toString().contains("Invitation"));
        answer(invite, sent);
        waitForCall("onInvitationSent true");
    }

    @Test
    public void sharingGoesThroughTheShareDialog() {
        // Without a token the dialog can't show a photo: failure at once.
        engine.sharePhotoData(2, 2, 32, new byte[16]);
        waitForCall("onSharedImage false");
        calls.clear();
        // 24 bits per pixel over 2×2 pixels is 12 bytes. This call reports nothing and opens no
        // dialog, while the 32-bit call (2×2×4 = 16 bytes) reported failure.
        engine.sharePhotoData(2, 2, 24, new byte[12]);
        settle();
        assertTrue(calls.isEmpty());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        facebookToken("1008");
        engine.shareScreenShot();
        // An empty results bundle already counts as a successful share.
        answer(dialog(), new Bundle());
        waitForCall("onSharedImage true");
        calls.clear();
        // The path is relative to the project directory the test runs in.
        engine.sharePhotoFile("src/main/res/mipmap-mdpi/ic_launcher.png");
        answer(dialog(), null);
        waitForCall("onSharedImage false");

        // The story dialog must carry the link, and cancelling it reports onPublishStory false.
        engine.publishStory("Soup", "caption", "Hot soup", new String[]{"2001"}, "https://example.com/soup", "https://example.com/soup.png");
        Intent story = dialog();
        assertTrue(story.getExtras().toString().contains("https://example.com/soup"));
        answer(story, null);
        waitForCall("onPublishStory false");
    }

    @Test
    public void videoUploadSendsTheChunksTheServerAsksFor() throws Exception {
        facebookToken("1009");
        File video = new File(activity.getCacheDir(), "clip.mp4");
        byte[] bytes = "0123456789".getBytes();
        Files.write(video.toPath(), bytes);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // me/videos is answered by videos below, and the request to the new video's own path
        // answers success.
        ShadowGraphRequest.answers.put("POST me/videos", videos(received, null, null));
        ShadowGraphRequest.answers.put("POST /v1", GraphAnswers.ok("{'success': true}"));
        VideoUploader.UploadCallback callback = new VideoUploader.UploadCallback() {
            public void onUploadStarted(String videoId, int userParam) { calls.add("started " + videoId + " " + userParam); }
            public void onUploadProgress(String videoId, int progress, int userParam) { calls.add("progress " + progress); }
            public void onUploadResult(String videoId, boolean success, int userParam) { calls.add("result " + videoId + " " + success); }
        };
        // The 5 is passed back unchanged in every callback. Progress 60 is 6 of the 10 bytes after
        // the first chunk.
        new VideoUploader(activity, video.getPath(), "My clip", null, null, 5, callback).startUpload();
        waitForCall("result v1 true");
        assertEquals(Arrays.asList("started v1 5", "progress 60", "progress 100", "result v1 true"), calls);
        assertArrayEquals(bytes, received.toByteArray());

        calls.clear();
        // A missing file fails before any video id exists, so the id prints as empty: "result" and
        // "false" separated by two spaces.
        new VideoUploader(activity, new File(activity.getCacheDir(), "none.mp4").getPath(), null, null, null, 5, callback).startUpload();
        waitForCall("result  false");
        // With no answers registered the start phase fails. The second call recorded is that
        // failure.
        ShadowGraphRequest.answers.clear();
        new VideoUploader(activity, video.getPath(), null, null, null, 5, callback).startUpload();
        waitFor(() -> calls.size() == 2);
        assertEquals("result  false", calls.get(1));

        // A reply with no JSON object in any phase, or a file gone before its chunk, fails once.
        calls.clear();
        // Each phase in turn answers with a JSON array. A start failure has no video id, while
        // transfer and finish failures report v1.
        for (String phase : new String[]{"start", "transfer", "finish"}) {
            ShadowGraphRequest.answers.put("POST me/videos", videos(received, phase, GraphAnswers.array("[]")));
            new VideoUploader(activity, video.getPath(), null, null, null, 5, callback).startUpload();
            // The expected count is taken before waiting, so each pass waits for exactly one new
            // result.
            int done = results().size() + 1;
            waitFor(() -> results().size() == done);
        }
        // The start answer deletes the file and then replies normally, so the file is gone before
        // the first chunk is read.
        ShadowGraphRequest.answers.put("POST me/videos", videos(received, "start", request -> {
            video.delete();
            return videos(received, null, null).apply(request);
        }));
        new VideoUploader(activity, video.getPath(), null, null, null, 5, callback).startUpload();
        waitFor(() -> results().size() == 4);
        // Settling lets any late second result arrive before the exact list is compared.
        settle();
        assertEquals(Arrays.asList("result  false", "result v1 false", "result v1 false", "result v1 false"), results());
    }

    private List<String> results() {
        return calls.stream().filter(call -> call.startsWith("result")).collect(Collectors.toList());
    }

    /** Plays me/videos for a 10-byte file in chunks of 6, writing each to received; phase answers with reply instead. */
    private static Function<GraphRequest, GraphResponse> videos(ByteArrayOutputStream received, String phase,
                                                                Function<GraphRequest, GraphResponse> reply) {
        // Offsets play out as start 0–6. After a 6-byte chunk the next range is 6 to min(12, 10) =
        // 10. After a 4-byte chunk the next range is 10 to 10.
        return request -> {
            Bundle params = request.getParameters();
            String asked = params.getString("upload_phase");
            // A null phase never equals the asked phase, so every phase is answered normally.
            if (asked.equals(phase)) {
                return reply.apply(request);
            } else if (asked.equals("start")) {
                return GraphAnswers.ok("{'upload_session_id': 's1', 'video_id': 'v1', 'start_offset': '0', 'end_offset': '6'}").apply(request);
            } else if (asked.equals("transfer")) {
                byte[] chunk = params.getByteArray("video_file_chunk");
                received.write(chunk, 0, chunk.length);
                int next = params.getInt("start_offset") + chunk.length;
                return GraphAnswers.ok("{'start_offset': '" + next + "', 'end_offset': '" + Math.min(next + 6, 10) + "'}").apply(request);
            }
            // Any other phase, such as finish, answers success.
            return GraphAnswers.ok("{'success': true}").apply(request);
        };
    }
}
