/*
 * Subclasses MSSNSControllerFacebook so each callback the controller makes toward the engine
 * becomes one string appended to the list the test passes in. The tests then wait for or compare
 * those strings. Each string is the callback's name followed by its arguments, separated by single
 * spaces, and the tests match these exact texts.
 */
package com.talmedor.game;

import com.talmedor.game.MSInterface.MSSNSControllerFacebook;

import java.util.Arrays;
import java.util.List;

/** Plays the native engine's side of MSSNSControllerFacebook: each callback is recorded. */
public class FacebookEngine extends MSSNSControllerFacebook {
    /**
     * This is the test's own list, so each callback is immediately visible to the test's waits.
     */
    private final List<String> mCalls;

    public FacebookEngine(List<String> calls) {
        mCalls = calls;
    }

    @Override protected void onLogin(boolean success) { mCalls.add("onLogin " + success); }
    @Override protected void onLogout(boolean success) { mCalls.add("onLogout " + success); }
    @Override protected void setDBOwnerById(String facebookId) { mCalls.add("setDBOwnerById " + facebookId); }
    @Override protected void onFetchedProfilePic(byte[] buffer, String userId) { mCalls.add("onFetchedProfilePic " + userId); }
    @Override protected void onFetchedFriendList(boolean success) { mCalls.add("onFetchedFriendList " + success); }
    @Override protected void onFetchedRequests(boolean success) { mCalls.add("onFetchedRequests " + success); }
    @Override protected void onRequestSent(String hash, boolean success, String[] sent) {
        // Arrays.toString prints "null" for a null array and "[2001]" for one id, the forms the
        // tests expect.
        mCalls.add("onRequestSent " + hash + " " + success + " " + Arrays.toString(sent));
    }
    @Override protected void onRequestDeleted(String deletedRequest, boolean success) { mCalls.add("onRequestDeleted " + deletedRequest + " " + success); }
    @Override public void onPublishStory(boolean success) { mCalls.add("onPublishStory " + success); }
    @Override public void onSharedImage(boolean success) { mCalls.add("onSharedImage " + success); }
    @Override protected void onInvitationSent(boolean success) { mCalls.add("onInvitationSent " + success); }
}
