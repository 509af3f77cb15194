/*
 * Uploads a video from the file system or the APK assets to the Graph API "me/videos" edge in
 * resumable phases. A start request sends the file size and gets back a session id, the video id
 * and the first byte range. Each transfer request sends one range, read from a newly opened
 * stream, and gets back the next range. When the two offsets match, a finish request closes the
 * session and a last request sets the title, description and category on the video node. Every
 * request is built on the UI thread and its callback starts the next one, so the phases run
 * strictly in order and share mUploadSessionId, mVideoId and mTotalSize, while caller hooks run on
 * the GL thread.
 */
package com.talmedor.game.MSInterface.FBAdapater;

import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploader {
    /**
     * Hooks the uploader posts to the GL thread; each gets the video id known at that moment,
     * which is empty before the start phase answers, plus the userParam given to the constructor
     * so a caller can match events to the upload it began.
     */
    public interface UploadCallback {
        public void onUploadStarted(String videoId, int userParam);

        public void onUploadProgress(String videoId, int progress, int userParam);

        public void onUploadResult(String videoId, boolean success, int userParam);
    }

    private static String LOGTAG = "VideoUploader";

    /**
     * The activity supplies the UI and GL threads and the asset manager for every phase.
     */
    private Cocos2dxActivity mAct = null;
    private String mFilePath = null;
    private String mTitle = null;
    private String mDescription = null;
    private String[] mTagFriends = null;
    private int mUserParam = 0;

    /**
     * Session id from the start phase; transfer and finish requests send it back so the server
     * joins the chunks into one upload.
     */
    private String mUploadSessionId;
    /**
     * Empty until the start response supplies it; the caption update posts to the node named by
     * this id.
     */
    private String mVideoId = "";
    /**
     * Byte count measured before the start request; it is sent as file_size and later divides the
     * progress percentage.
     */
    private int mTotalSize = 0;

    private UploadCallback mCallback = null;

    private boolean mIsUploading = false;

    /**
     * A null title or description falls back to a fixed default so the caption request always has
     * values; the other arguments are kept as given.
     */
    public VideoUploader(final Cocos2dxActivity act, final String filePath, final String title, final String description, final String[] tagFriends,
                         final int userParam, final UploadCallback callback) {
        mAct = act;
        mFilePath = filePath;
        mTitle = title == null ? "share video" : title;
        mDescription = description == null ? "My share game video!" : description;
        mTagFriends = tagFriends;
        mUserParam = userParam;
        mCallback = callback;
    }

    /**
     * The Runnable reads mVideoId when it runs on the GL thread, not when it is posted, so it
     * reports the latest id.
     */
    private void callUploadResult(final boolean success) {
        if (mCallback != null) {
            mAct.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.onUploadResult(mVideoId, success, mUserParam);
                }
            });
        }
    }

    private void callUploadStart() {
        if (mCallback != null) {
            mAct.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.onUploadStarted(mVideoId, mUserParam);
                }
            });
        }
    }

    /**
     * progress is a percentage from 0 to 100 worked out by the transfer callback.
     */
    private void callUploadProgress(final int progress) {
        if (mCallback != null) {
            mAct.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    mCallback.onUploadProgress(mVideoId, progress, mUserParam);
                }
            });
        }
    }

    /**
     * Closes the stream if there is one and logs a close failure instead of throwing; the Graph
     * callbacks pass null because their streams are already closed.
     */
    private void endUploader(InputStream fileStream) {
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Paths starting with "assets/" are read from the APK assets, anything else from the file system.
    private InputStream getVideoStream(String path) {
        // Stays null when the file or asset can't be opened; callers treat null as a failed
        // upload.
        InputStream fileStream = null;
        try {
            if (path.startsWith("assets/")) {
                // For example "assets/clips/a.mp4" opens "clips/a.mp4" through the asset manager.
                String fileName = path.substring("assets/".length());
                fileStream = mAct.getAssets().open(fileName);
            }
            else {
                fileStream = new FileInputStream(path);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileStream;
    }

    /**
     * Measures the file on the UI thread and then sends the start phase; every later phase is
     * chained from the response to this request.
     */
    public void startUpload() {
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream fileStream = getVideoStream(mFilePath);
                    if (fileStream == null) {
                        callUploadResult(false);
                        return;
                    }
                    try {
                        // The stream is freshly opened, and the count available() gives here is
                        // taken as the file size.
                        mTotalSize = fileStream.available();
                    } catch (IOException e) {
                        e.printStackTrace();
                        callUploadResult(false);
                        endUploader(fileStream);
                        return;
                    }
                    // An empty file ends the upload at once with a false result and sends no
                    // request.
                    if (mTotalSize <= 0) {
                        callUploadResult(false);
                        endUploader(fileStream);
                        return;
                    }
                    // The stream is only needed for its size here; each transfer step opens the
                    // file again.
                    fileStream.close();

                    AccessToken token = AccessToken.getCurrentAccessToken();
                    Bundle params = new Bundle();
                    // The start phase asks the server to open an upload session for file_size
                    // bytes.
                    params.putString("upload_phase", "start");
                    params.putInt("file_size", mTotalSize);

                    GraphRequest request = new GraphRequest(token, "me/videos", params, HttpMethod.POST);
                    request.setCallback(new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            FacebookRequestError error = graphResponse.getError();
                            if (error != null) {
                                Log.e(LOGTAG, "Start uploading video failed! " + error.toString());
                                callUploadResult(false);
                                endUploader(null);
                            }
                            //parse the ID of the video from the response
                            else if (graphResponse != null) {
                                JSONObject jsonObj = graphResponse.getJSONObject();
                                if (jsonObj != null) {
                                    try {
                                        // Both are cleared first, so if upload_session_id is
                                        // missing and getString throws, the failure is reported
                                        // with a null video id rather than an old one.
                                        mVideoId = null;
                                        mUploadSessionId = null;

                                        mUploadSessionId = jsonObj.getString("upload_session_id");
                                        // optString gives an empty string when video_id is absent,
                                        // while the session id above is required.
                                        mVideoId = jsonObj.optString("video_id");

                                        String sOffset = jsonObj.optString("start_offset");
                                        String eOffset = jsonObj.optString("end_offset");
                                        // The offsets arrive as decimal strings; for example "0"
                                        // and "1048576" ask for the first 1048576 bytes.
                                        int startOffset = Integer.parseInt(sOffset);
                                        int endOffset = Integer.parseInt(eOffset);

                                        // The start hook is posted after mVideoId is set, so it
                                        // reports the new id.
                                        callUploadStart();
                                        transferVideoFromOffset(startOffset, endOffset);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        callUploadResult(false);
                                        endUploader(null);
                                    }
                                } else {
                                    callUploadResult(false);
                                }
                            }
                            else {
                                callUploadResult(false);
                                endUploader(null);
                            }
                        }// end  onCompleted
                    });
                    // The request runs in the background, and its callback drives the rest of the
                    // upload.
                    request.executeAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the bytes from startOffset up to but not including endOffset, then calls itself with
     * the range the server returns; equal offsets mean nothing is left, so the session is finished
     * instead.
     */
    private void transferVideoFromOffset(final int startOffset, final int endOffset) {
        if (startOffset == endOffset) {
            //finish upload
            finishUpload();
        } else {
            mAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The file is opened again for every chunk, so reading always starts at
                        // byte 0.
                        InputStream inputStream = getVideoStream(mFilePath);
                        if (inputStream == null) {
                            callUploadResult(false);
                            return;
                        }
                        Log.v("UpdateVideo", "fileStream.available() is " + String.valueOf(inputStream.available()));

                        //Part of the video starts at "startOffset" and ends at "endOffset"
                        // For example, offsets 0 and 1048576 give a chunk of 1048576 bytes.
                        int len = endOffset - startOffset;
                        Log.v("UpdateVideo", "startOffset = " + startOffset + ", endOffset = " + endOffset + ", len = " + len);
                        // The whole chunk is held in memory before it is sent.
                        byte[] data = new byte[len];
                        // The stream is newly opened at byte 0, so skipping startOffset positions
                        // it at the start of the requested range. Skip and read may take fewer
                        // bytes a call, so both go on until the range is whole.
                        long skipped = 0;
                        while (skipped < startOffset) {
                            long n = inputStream.skip(startOffset - skipped);
                            // When skip makes no progress, one byte is read instead; end of stream
                            // there means the file is shorter than startOffset, and the
                            // EOFException fails the upload in the catch below.
                            if (n <= 0) {
                                if (inputStream.read() < 0) {
                                    throw new EOFException();
                                }
                                n = 1;
                            }
                            skipped += n;
                        }
                        // readFully waits until all len bytes are read and throws EOFException if
                        // the file ends first.
                        new DataInputStream(inputStream).readFully(data);
                        inputStream.close();

                        Bundle params = new Bundle();
                        params.putString("upload_phase", "transfer");
                        // start_offset tells the server where this chunk belongs in the file.
                        params.putInt("start_offset", startOffset);

                        params.putString("upload_session_id", mUploadSessionId);

                        params.putByteArray("video_file_chunk", data);
                        AccessToken token = AccessToken.getCurrentAccessToken();
                        GraphRequest request = new GraphRequest(token, "me/videos", params, HttpMethod.POST);

                        request.setCallback(new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse graphResponse) {
                                FacebookRequestError error = graphResponse.getError();
                                // done is set only once the next step has been chained, so an
                                // error response or a missing offset leads to a single false
                                // result.
                                boolean done = false;
                                if (error != null) {
                                    Log.e(LOGTAG, "Transfer video failed! " + error.toString());
                                }
                                //parse the next chunk's offsets from the response
                                else if (graphResponse != null) {
                                    JSONObject jsonObj = graphResponse.getJSONObject();
                                    Log.v("UpdateVideo", "resultObj : " + jsonObj);
                                    if (jsonObj != null) {
                                        try {
                                            int sOffset = 0;
                                            int eOffset = 0;

                                            // Both offsets are required; getString throws
                                            // JSONException when either is missing, which leaves
                                            // done false.
                                            String sOffsetObj = jsonObj.getString("start_offset");
                                            String eOffsetObj = jsonObj.getString("end_offset");
                                            if (sOffsetObj != null && eOffsetObj != null) {
                                                sOffset = Integer.parseInt(sOffsetObj);
                                                eOffset = Integer.parseInt(eOffsetObj);

                                                // Progress is the share of bytes the server has
                                                // accepted, computed with a long product so it
                                                // cannot overflow int; for example sOffset 3145728
                                                // of mTotalSize 10485760 gives 30.
                                                int progress = (int) ((long) sOffset * 100 / mTotalSize);
                                                callUploadProgress(progress);
                                                // The chain ends when the server returns equal
                                                // offsets, which leads to finishUpload.
                                                transferVideoFromOffset(sOffset, eOffset);
                                                done = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (!done) {
                                    callUploadResult(false);
                                }
                            }// end  onCompleted
                        });

                        request.executeAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                        callUploadResult(false);
                    }
                }
            });
        }
    }

    /**
     * Closes the session; on success it moves on to the caption update, and otherwise it reports
     * failure.
     */
    private void finishUpload() {
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("upload_phase", "finish");
                params.putString("upload_session_id", mUploadSessionId);

                AccessToken token = AccessToken.getCurrentAccessToken();
                GraphRequest request = new GraphRequest(token, "me/videos", params, HttpMethod.POST);

                request.setCallback(new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        boolean success = false;
                        FacebookRequestError error = graphResponse.getError();
                        if (error != null) {
                            Log.e(LOGTAG, "Finsh uploading video failed! " + error.toString());
                        }
                        else if (graphResponse != null) {
                            JSONObject jsonObj = graphResponse.getJSONObject();
                            // The success field is accepted either as a boolean true or as a
                            // positive number.
                            if (jsonObj != null && (jsonObj.optBoolean("success", false)
                                    || jsonObj.optInt("success", 0) > 0)) {
                                success = true;
                            }
                        }
                        if (success) {
                            //upload video success, update caption
                            updateCaption();
                        } else {
                            callUploadResult(false);
                        }
                    }// end  onCompleted
                });
                request.executeAsync();
            }
        });
    }

    /**
     * Sets the name, description and category on the new video node once its bytes are finished.
     */
    private void updateCaption() {
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("content_category", "VIDEO_GAMING");
                params.putString("name", mTitle);
                params.putString("description", mDescription);

                AccessToken token = AccessToken.getCurrentAccessToken();
                GraphRequest request = new GraphRequest(token, "/" + mVideoId,
                        params, HttpMethod.POST);

                request.setCallback(new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse graphResponse) {
                        FacebookRequestError error = graphResponse.getError();
                        if (error != null) {
                            Log.e(LOGTAG, "Update video caption failed! " + error.toString());
                        }
                        // The upload is reported as successful even if the caption request fails,
                        // since the video was already finished; a caption error is only logged.
                        callUploadResult(true);
                    }// end  onCompleted
                });
                request.executeAsync();
            }
        });
    }
}
