/*
 * Lazily creates a single shared recorder wrapper and declares the native callbacks for recording
 * and upload events. The private constructor reads three string resources from the Cocos2dx
 * activity. setMetaString stores a caller-supplied string on the shared instance.
 */
package com.talmedor.game.MSInterface;

import com.talmedor.game.RisingStarChef.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MSEveryplayWrapper {

	/**
	 * Null until the first sharedEveryplayWrapper call; every later call returns this same object.
	 */
	private static MSEveryplayWrapper mInstance = null;
	private String mMetaString = null;
	/**
	 * Looked up during construction, so the first sharedEveryplayWrapper call must come after the
	 * Cocos2dx activity exists.
	 */
	private Cocos2dxActivity mAct = (Cocos2dxActivity) Cocos2dxActivity.getContext();

	//prevent from external instantiate
	private MSEveryplayWrapper() {

		String clientId = mAct.getString(R.string.everyplay_client_id);
		String clientSecret = mAct.getString(R.string.everyplay_client_secret);
		String redirectUrl = mAct.getString(R.string.everyplay_redirect_uri);

	}

	public static MSEveryplayWrapper sharedEveryplayWrapper() {
		if (mInstance == null) {
			mInstance = new MSEveryplayWrapper();
		}
		return mInstance;
	}

	/**
	 * Replaces any earlier value; null is accepted.
	 */
	public void setMetaString(String metaString) {
		mMetaString = metaString;
	}


	/*------------------------------------------------------------------------------
	 * Native Calls
	 *------------------------------------------------------------------------------*/

	protected native void onReady2Record();
	/**
	 * These methods have no Java body and are bound through JNI to native functions; calling one
	 * before a matching native implementation is loaded throws UnsatisfiedLinkError.
	 */
	protected native void onRecorderShown();
	protected native void onRecorderHidden();
	protected native void onStartRecording();
	protected native void onStopRecording();
	protected native void onStartFaceCam();
	protected native void onStopFaceCam();
	protected native void onThumbnailReadyAtFile(String filePath);
	protected native void onThumbnailReadyAtTextureId(int renderBufferId, int sizeId);
	protected native void onUploadStart(int uploadId);
	protected native void onUploadProgress(int uploadId, float progress);
	protected native void onUploadComplete(int uploadId);

}
