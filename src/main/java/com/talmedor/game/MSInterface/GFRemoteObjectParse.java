/*
 * Keeps one writable Parse row per owner in step with native game state. queryForOwner asks the
 * server for rows of class mObjName with a matching "owner" and keeps the first row the current
 * user may write, deleting any other writable matches. If there is none, it builds a new row
 * locally. The outcome reaches native code through onFindObject on the GL thread.
 * setValuesForJson, removeObject and setOwner change the local row and mark it dirty, and save()
 * pushes those changes with saveInBackground. mSaving keeps two saves from overlapping. The row
 * can be read back as JSON text.
 */
package com.talmedor.game.MSInterface;

import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GFRemoteObjectParse {
    private Cocos2dxActivity mAct = null;
    //native object pointer
    private long mPt = 0;
    private String mObjName = null;
    private String mOwner = null;
    private ParseObject mPFObj = null;
    /**
     * True while the local row holds changes the server lacks: cleared when a save starts and set
     * again if that save fails.
     */
    private boolean mIsDirty;
    private final static String OWNER_KEY = "owner";

    private int mFetchTime = 0;

    /**
     * Set from the moment save() decides to save until the save callback runs, so only one save is
     * in flight at a time.
     */
    private boolean mSaving = false;

    public GFRemoteObjectParse(long ptr,String objName, String owner){
        mAct = (Cocos2dxActivity)Cocos2dxActivity.getContext();
        mPFObj = null;
        mPt = ptr;

        mObjName = objName;
        mOwner = owner;
        mIsDirty = false;

        queryForOwner();
    }

    /**
     * Only stores the value; it reaches the row at the next save(), and it is used as the filter
     * by the next queryForOwner.
     */
    public void setOwner(String owner) {
        mOwner = owner;
    }

    /**
     * Does nothing without a loaded row. It also needs a current user with a username, and
     * otherwise leaves the changes pending.
     */
    public void save() {
        String pfOwner = "";
        if (mPFObj != null) {
            pfOwner = mPFObj.getString(OWNER_KEY);
            // Writes a changed owner (see setOwner) into the row before saving, as a pending
            // change; mOwner must be non-null whenever an object is loaded.
            if (!mOwner.equals(pfOwner)) {
                mPFObj.put(OWNER_KEY, mOwner);
                mIsDirty = true;
            }

            ParseUser user = ParseUser.getCurrentUser();
            if (user != null && user.getUsername() != null
                    && !mSaving && mIsDirty) {
                // Set on the calling thread, so a second save() before the UI thread runs is
                // blocked too; cleared in the callback whether the save worked or not.
                mSaving = true;
                mAct.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Cleared as the save starts, so changes made while it is in flight
                            // stay pending for the next save().
                            mIsDirty = false;
                            mPFObj.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException exc) {
                                    mSaving = false;

                                    // A failed save re-marks the row dirty but does not retry by
                                    // itself; the next save() call sends it again.
                                    if (exc != null) {
                                        // user is already logged in,retry later
                                        mIsDirty = true;
                                        exc.printStackTrace();
                                        Log.e("save parse object","Parse saveEventually error for "+mObjName+" objectId: " + mPFObj.getObjectId());
                                        Log.e("save parse object","error message: " + exc.getLocalizedMessage());
                                    } else {
                                        Log.i("save parse object","successfully saved object " +mObjName);
                                    }
                                }
                            });
                            MSSysUtils.logRequest(mAct);
                        }catch(Exception exc){
                            exc.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    //update the object's values according to json string
    public void setValuesForJson(String jsonStr){
        if(mPFObj == null){
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            Iterator<?> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                Object val = jsonObj.get(key);
                Object pfVal = mPFObj.get(key);
                if (val instanceof JSONArray) {
                    JSONArray arr = (JSONArray) val;
                    ArrayList<Object> al = new ArrayList<Object>();
                    for(int i=0;i<arr.length();++i){
                        al.add(arr.get(i));
                    }
                    val = al;
                }

                if (!val.equals(pfVal)) {
                    mIsDirty = true;
                    mPFObj.put(key, val);
                }
            }
        }
        catch(JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns null without a loaded row. List values are written through getJSONArray, other
     * values as they are, and the ACL key is dropped from the result.
     */
    public String getObjectJSONString() {
        String objStr = null;
        if(mPFObj!=null){
            JSONObject jsonObj = new JSONObject();
            Set<String> keys = mPFObj.keySet();

            for (String key : keys) {
                try {
                    Object value = mPFObj.get(key);

                    // Exact class match: only a plain ArrayList value goes through getJSONArray.
                    if (value.getClass().equals(ArrayList.class)) {
                        JSONArray arr = mPFObj.getJSONArray(key);
                        if (arr != null)
                            jsonObj.put(key, arr);
                    } else {
                        jsonObj.put(key, value);
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }

            jsonObj.remove("ACL");  //remove unnecessary information
            objStr = jsonObj.toString();
        }
        return objStr;
    }

    /**
     * Wraps a single field as {"key": value}. Returns null when no row is loaded or the key has no
     * value.
     */
    public String getValueJSONString(String key){
        if(mPFObj != null){
            Object val = mPFObj.get(key);
            if(val != null){
                JSONObject jsonObj = new JSONObject();
                try{
                    jsonObj.put(key, val);
                }
                catch(JSONException exc) {
                    exc.printStackTrace();
                }
                return jsonObj.toString();
            }
        }
        return null;
    }

    /**
     * Marks the row dirty so that the next save() sends the removal.
     */
    void removeObject(String key){
        if(mPFObj != null){
            mPFObj.remove(key);
            mIsDirty = true;
        }
    }

    /**
     * A negative delay does nothing. Each call creates its own Timer, which ends once its task has
     * run, and queryForOwner moves the work back onto the UI thread.
     */
    void queryForOwnerDelay(long delay){
        if(delay < 0){
            return;
        }
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                queryForOwner();
            }
        };
        timer.schedule(timerTask, delay);
    }

    //reload from server on the UI thread
    void queryForOwner(){
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                mFetchTime = 0;
                //fetch remote db
                ParseQuery pq = new ParseQuery(mObjName);
                pq.whereEqualTo("owner", mOwner);
                // Network only, so the callback fires once per query, unlike the
                // cache-then-network fetch of the read-only variant.
                pq.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                pq.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException exc) {
                        // Starts as CreateNew. The found branch raises it to GetNetwork, and any
                        // non-retried error sets it to Timeout.
                        int res = kGFUserObjectFindResultCreateNew;
                        mFetchTime += 1;
                        if(objects != null && objects.size() > 0){
                            ArrayList<ParseObject> writableObjs = new ArrayList<ParseObject>();
                            for (int i = 0; i < objects.size();i += 1){
                                final ParseObject pfObj = objects.get(i);
                                if(pfObj != null) {
                                    ParseACL acl = pfObj.getACL();
                                    // Rows the current user cannot write are skipped, so another
                                    // user's public row is never adopted.
                                    if (acl.getWriteAccess(ParseUser.getCurrentUser())) {
                                        writableObjs.add(pfObj);
                                    }
                                }
                            }

                            // Trace: three writable rows keep index 0, start background deletes of
                            // indexes 1 and 2 without waiting for them, and report GetNetwork (1).
                            if(writableObjs.size() > 0) {
                                mPFObj = writableObjs.get(0);
                                for(int i=1;i < writableObjs.size();++i) {
                                    final ParseObject pfObj = writableObjs.get(i);
                                    pfObj.deleteInBackground();
                                }
                                res = kGFUserObjectFindResultGetNetwork;
                            }
                            else{
                                //no writable object found,start creating a new one
                                createRemoteObject();
                            }
                        }
                        else if(exc != null) {
                            // On rate limiting, the query is retried after 30 seconds, and native
                            // code is not notified for this round.
                            if(exc.getCode() == ParseException.REQUEST_LIMIT_EXCEEDED){
                                //retry later
                                queryForOwnerDelay(30 * 1000);
                                return;
                            }
                            else{
                                // Any other error reports the Timeout code.
                                res = kGFUserObjectFindResultTimeout;
                            }
                        }
                        else{
                            //create a new object
                            createRemoteObject();
                        }
                        final int res2 = res;
                        mAct.runOnGLThread(new Runnable() {
                            public void run() {
                                onFindObject(mPt,res2);
                            }
                        });
                    }
                });
                MSSysUtils.logRequest(mAct);
            }
        });
    }

    public boolean isReady(){
        return mPFObj != null;
    }

    protected native void onFindObject(long objPtr, int res);

    /**
     * Result codes shared with native code. This class sends only Timeout, GetNetwork and
     * CreateNew.
     */
    final private static int
            kGFUserObjectFindResultTimeout = -1,
            kGFUserObjectFindResultGetCached = 0,
            kGFUserObjectFindResultGetNetwork = 1,
            kGFUserObjectFindResultCreateNew = 2,
            kGFUserObjectFindResultCacheMiss = 3,
            kGFUserObjectFindResultConnectionFailed = 4,
            kGFUserObjectFindResultObjectNotFound = 5;


    //do not call this function outside the Android UI Thread
    protected void createRemoteObject(){
        if(mObjName == null)
        return;
        mPFObj = ParseObject.create(mObjName);
        ParseUser ownerUser = ParseUser.getCurrentUser();
        ParseACL acl = new ParseACL(ownerUser);
        acl.setPublicReadAccess(true);
        acl.setWriteAccess(ownerUser, true);
        mPFObj.setACL(acl);
        if(mOwner != null){
            mPFObj.put(OWNER_KEY, mOwner);
        }
    }
}
