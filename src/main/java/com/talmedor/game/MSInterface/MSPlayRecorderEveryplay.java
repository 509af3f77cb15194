/*
 * Video-recorder interface whose methods do nothing: the constructor ignores its three arguments,
 * every action returns immediately, and both queries return false.
 */
package com.talmedor.game.MSInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MSPlayRecorderEveryplay {

    /**
     * Resolved at construction, so a Cocos2dxActivity context must exist.
     */
    private Cocos2dxActivity mAct = (Cocos2dxActivity)Cocos2dxActivity.getContext();

    public MSPlayRecorderEveryplay(String clientId, String clientSecret, String redirectUrl) {

    }

    /**
     * Always false, so callers that check support before recording never start.
     */
    public boolean isSupported() {
        return false;
    }

    public void startRecording() {

    }

    public void stopRecording() {

    }

    public void pauseRecording() {

    }

    public void resumeRecording() {

    }

    public void playVideo() {
    }

    public void showSharing() {

    }

    /**
     * Always false, so no video community is reported as available.
     */
    public boolean haveVideoCommunity() {
        return false;
    }

    public void openVideoCommunity() {

    }

    public void autoRecord(int level, int seconds) {

    }

    public void takeThumbnail() {

    }

    public void hideRecorder() {

    }

    public void setMetaData(String meta) {

    }

}
