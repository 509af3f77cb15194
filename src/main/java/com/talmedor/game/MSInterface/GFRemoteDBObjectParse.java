/*
 * Loads one Parse row of class mObjName whose "owner" field equals mOwner, and gives native code
 * read-only access to its fields through the native pointer mPt. The constructor starts the fetch
 * at once. The query runs on the UI thread with a cache-then-network policy, so its callback can
 * fire twice, and mFetchState tells the cached answer from the network one. Fetch and delete
 * outcomes go back to native code on the GL thread through findObject and dropObject. Until a row
 * is loaded, the getters return their defaults.
 */
package com.talmedor.game.MSInterface;

import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GFRemoteDBObjectParse {
    private String mObjName;
    private String mOwner;

    private ParseObject mPFObj = null;

    private Cocos2dxActivity mAct = null;
    //native object pointer
    private long mPt = 0;

    /**
     * Result codes passed to findObject: 0 failed, 1 answered from cache, 2 answered from network;
     * the internal -1 means "ignore" and is never sent.
     */
    private static int REMOTE_OBJECT_FETCH_RESULT_FAILED=0;
    private static int REMOTE_OBJECT_FETCH_RESULT_CACHE=1;
    private static int REMOTE_OBJECT_FETCH_RESULT_NETWORK=2;

    /**
     * Counts callbacks of the current query: 0 marks the first (cached) answer, and any later
     * value marks the network answer.
     */
    private int mFetchState = 0;

    public GFRemoteDBObjectParse(long ptr, String objName, String owner){
        mAct = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        mPFObj = null;
        mPt = ptr;

        mObjName = objName;
        mOwner = owner;

        mFetchState = 0;
        fetchRemoteObject();
    }

    /**
     * The default is used only while no row is loaded; once a row exists, the Parse value is
     * returned even for a key the row lacks.
     */
    public int getInteger(String key,int defaultValue){
        if(mPFObj != null)
            return mPFObj.getInt(key);
        return defaultValue;
    }

    public long getLong(String key,long defaultValue){
        if(mPFObj != null)
            return mPFObj.getLong(key);
        return defaultValue;
    }

    public double getDouble(String key,double defaultValue){
        if(mPFObj != null)
            return mPFObj.getDouble(key);
        return defaultValue;
    }

    public boolean getBoolean(String key,boolean defaultValue){
        if(mPFObj != null)
            return mPFObj.getBoolean(key);
        return defaultValue;
    }

    public String getString(String key,String defaultValue){
        if(mPFObj != null)
            return mPFObj.getString(key);
        return defaultValue;
    }


    public boolean isReady() {
        return mPFObj != null;
    }


    /**
     * With nothing loaded this returns without calling dropObject, so native code gets no reply in
     * that case.
     */
    public void dropRemoteObject(){
        if(mPFObj == null){
            return;
        }
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                mPFObj.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(final ParseException exc) {
                        final boolean isSuccess = exc == null;
                        // A deleted row is no longer loaded.
                        if (isSuccess) {
                            mPFObj = null;
                        }
                        mAct.runOnGLThread(new Runnable() {
                            public void run() {
                                dropObject(isSuccess, mPt);
                            }
                        });
                    }
                });
            }
        });
    }

    public void fetchRemoteObject(){
        // An empty or null name or owner starts no query, and findObject is never called for this
        // object.
        if(mOwner == null || mObjName == null || mOwner.isEmpty() || mObjName.isEmpty()){
            return;
        }
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                // Reset on each fetch so that the first callback of this query is read as the
                // cached answer.
                mFetchState = 0;
                //fetch remote db
                ParseQuery pq = new ParseQuery(mObjName);
                pq.whereEqualTo("owner", mOwner);
                pq.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                pq.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException exc) {
                        // Trace: a cache hit then a network hit sends findObject(1) and then
                        // findObject(2); a cache miss then a network hit sends only findObject(2),
                        // because the counter has already moved to 1.
                        int res = -1;
                        if (object != null) {
                            //object found
                            mPFObj = object;
                            if (mFetchState == 0) {
                                res = REMOTE_OBJECT_FETCH_RESULT_CACHE;
                            } else {
                                res = REMOTE_OBJECT_FETCH_RESULT_NETWORK;
                            }
                        } else if(exc == null || exc.getCode() == ParseException.CACHE_MISS
                                || exc.getCode() == ParseException.OBJECT_NOT_FOUND){
                            //object not found,just ignore
                            res = -1;
                        }
                        else{
                            //an error occurred,notify the native side
                            res = REMOTE_OBJECT_FETCH_RESULT_FAILED;
                        }

                        // Only found rows and real errors reach native code; "not found" and cache
                        // misses stay silent.
                        if(res != -1){
                            final int result = res;
                            mAct.runOnGLThread(new Runnable() {
                                public void run() {
                                    findObject(result, mPt);
                                }
                            });
                        }

                        // Incremented after every callback, including ignored ones, so the next
                        // answer counts as coming from the network.
                        mFetchState += 1;
                    }
                });
                MSSysUtils.logRequest(mAct);
            }
        });
    }

    /**
     * Returns null rather than an empty array when no row is loaded.
     */
    public String[] getAllKeys(){
        String keys[] = null;
        if(mPFObj != null){
            Set<String> parseKeys = mPFObj.keySet();
            keys = new String[parseKeys.size()];
            parseKeys.toArray(keys);
        }
        return keys;
    }

    private native void dropObject(boolean success, long ptr);
    private native void findObject(int objFound, long ptr);
}
