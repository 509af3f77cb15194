/*
 * Connects the native game to Facebook: login through Parse, Graph API fetches of the user's
 * profile, friends, pictures and app requests, game request dialogs, and photo or link sharing.
 * SDK and Graph work is posted to the UI thread, and each result reaches native code through a
 * notify method that hops to the GL thread before calling the matching native method. The profile
 * fields, friend and request arrays, static in-flight flags and the request-deletion counter and
 * queue are shared by these paths, and the deletion state is guarded by mRequestLock. The hosting
 * activity must forward onActivityResult here, because the login, game request and share dialogs
 * report back only through mCallbackManager. Logging out, whether asked for or seen by the profile
 * tracker, ends in notifyLogout, which clears all cached state.
 */
package com.talmedor.game.MSInterface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.talmedor.game.MSInterface.FBAdapater.GraphAPICall;
import com.talmedor.game.MSInterface.FBAdapater.GraphAPICallback;
import com.talmedor.game.RisingStarChef.R;
import com.talmedor.game.RisingStarChef.RSCActivity;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.facebook.ParseFacebookUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSSNSControllerFacebook {
	/**
	 * Cached identity of the signed-in user. The constructor fills it from the Parse user record,
	 * getMyProfileRequest fills it from the Graph "me" response, and notifyLogout clears it.
	 */
	private String mUserName = null;
	private String mUserId = null;
	private String mUserEmail = null;
	private String mUserFirstName = null;
	private String mUserLastName = null;
	
	/**
	 * One friend from the friends fetch. userName holds the first name, or the full name when the
	 * first name is shorter than three characters.
	 */
	public class FriendInfo {
		public String userId;
		public String userName;
		public String userFirstName;
		public String userLastName;
	};
	
	/**
	 * One incoming app request. createTime holds seconds since the epoch, not milliseconds.
	 */
	public class RequestInfo {
		public String requestId;
		public String message;	
		public String senderId;
		public String senderName;
		public long createTime;
	};

	/**
	 * mFriendList is sized to the response's entry count, so a slot stays null when its JSON entry
	 * is not an object. It is replaced only when a response holds at least one entry.
	 */
	private FriendInfo[] mFriendList = null;
	private RequestInfo[] mRequestList = null;
	private JSONObject mCurrentUser = null;

	/**
	 * The flags are static, so every instance shares them. Each fetching flag stops a second fetch
	 * of the same kind from starting while one is in flight, and notifyLogout resets all of them.
	 */
	private static boolean mIsFriendListReady = false;
	private static boolean mIsRequestListReady = false;
	private static boolean mIsFetchingFriend = false;
	private static boolean mIsFetchingRequest = false;
	private static boolean mIsFetchingProfile = false;
	/**
	 * new String gives a distinct object rather than the interned literal, so only this class
	 * locks on it. It guards mRequestList, mDeletingRequestsCount and mRequestsWaitForDeleting.
	 */
	private String mRequestLock = new String("RequestList_Lock");

	private Cocos2dxActivity mAct = null;
	private CallbackManager mCallbackManager = null;

	private boolean mIsSharing = false;
	private boolean isGoOutForLogin = false;

	/**
	 * Caps how many request deletions can be in flight at once. Calls beyond the cap wait in
	 * mRequestsWaitForDeleting, oldest first.
	 */
	private static final int MAX_DELETE_REQUEST_COUNT = 30;
	private int mDeletingRequestsCount = 0;
	private ArrayList<deleteRequestRunnable> mRequestsWaitForDeleting = new ArrayList<deleteRequestRunnable>();

	/**
	 * Holds the integer passed to notifyVideoShared for each video content. dispatchShareResult
	 * removes the entry once the result is out, and a missing entry yields 0.
	 */
	private HashMap<ShareVideoContent, Integer> mShareVideoParam = new HashMap<ShareVideoContent, Integer>();

	private static MSSNSControllerFacebook _sInstance = null;
	/**
	 * Treats a change from a non-null profile to none as a logout. It only reports while tracking,
	 * which runs between becomeActive and deactivate.
	 */
	private ProfileTracker profileTracker = new ProfileTracker() {
		@Override
		protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
			if (oldProfile != null && currentProfile == null) {
				//logout
				notifyLogout(true);
			}
		}
	};
	/**
	 * Static, so app event logging can start before any controller instance exists.
	 */
	public static void init(Activity act) {
		AppEventsLogger.activateApp(act.getApplication());
	}
	/**
	 * Parse gets the result first. Only Facebook request codes then go to mCallbackManager, which
	 * delivers the login, game request and share dialog callbacks. Returns true when either one
	 * consumed the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
 		if (ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)) return true;
		if (FacebookSdk.isFacebookRequestCode(requestCode) && mCallbackManager != null) {
			if (mCallbackManager.onActivityResult(requestCode, resultCode, data)) 
				return true;
	    }
	    return false;
	}

	/**
	 * Creates the instance lazily on first call. The constructor also assigns _sInstance, so
	 * building one directly replaces the shared instance.
	 */
	public static MSSNSControllerFacebook getInstance() {
		if (_sInstance == null) {
			_sInstance = new MSSNSControllerFacebook();
		}
		return _sInstance;
	}

	/**
	 * Casts the current Cocos2dx context, so it must be built once that activity exists. When
	 * already logged in, the cached identity is restored from the Parse user instead of waiting
	 * for a Graph call.
	 */
	public MSSNSControllerFacebook() {
		mAct = (Cocos2dxActivity)Cocos2dxActivity.getContext();
		mCallbackManager = CallbackManager.Factory.create();
		if(isLoggedIn()){
			ParseUser curUser = ParseUser.getCurrentUser();
			if(curUser == null){
				
			}
			else {
				String snsName = curUser.getString("snsName");
				String facebookId = curUser.getString("facebookId");	
				String email = curUser.getString("email");
				// The Parse record lacks the values that getMyProfileRequest writes, so the
				// session is ended rather than left with an unknown identity.
				if (snsName == null || facebookId == null) {
					// no data in parse
					logout();
				}
				else {			
					mUserName = snsName;
					mUserId = facebookId;
					mUserEmail = email;
				}
			}
		}	
		_sInstance = this;
	}
	
	public CallbackManager getCallbackManager(){
		return mCallbackManager;
	}

	public void becomeActive() {
		// Friends and requests are refreshed on each activation with a valid token unless
		// isGoOutForLogin is set. That flag is cleared whether or not the fetch ran.
		if (!isGoOutForLogin && isAccessTokenValid()) {
			fetchFriendList();
			fetchRequests();
		}
		isGoOutForLogin = false;

		profileTracker.startTracking();
	}

	public void deactivate() {
		profileTracker.stopTracking();
	}

	public String getMyId() {
		return mUserId;
	}

	/**
	 * Both the Facebook token and the Parse session must be present. A token alone does not count.
	 */
	public boolean isLoggedIn() {
		return isAccessTokenValid() && ParseUser.getCurrentUser()!=null;
	}
	
	public boolean isProfileReady() {
		// optString returns "" for a missing "id", so the empty check treats that case as not
		// ready.
		return mUserId != null && !mUserId.isEmpty();
	}

	public boolean isFriendListReady() {
		return mIsFriendListReady;
	}

	public boolean isRequestListReady() {
		return mIsRequestListReady;
	}
	
	public void login() {
		// When already signed in, this reports success at once without refetching the profile.
		if (isAccessTokenValid() && ParseUser.getCurrentUser() != null) {			
			notifyLogin(true);
			return;			
		}

		Collection<String> permissions = new ArrayList<>(3);
		permissions.add(PERMISSION_PUBLIC_PROFILE);
		permissions.add(PERMISSION_USER_FRIENDS);
		permissions.add(PERMISSION_EMAIL);		
		
		// Runs the Facebook login through Parse. On success, onLogin waits until the profile has
		// been fetched and written to the Parse user, so native code sees the profile and DB owner
		// already set.
		ParseFacebookUtils.logInWithReadPermissionsInBackground(this.mAct, permissions, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException err) {				
				if (user == null) {
					if(err!=null){
						err.printStackTrace();
						Log.i(LOGTAG, err.getLocalizedMessage());
					}
					notifyLogin(false);
				} 
				else {		
					GetProfileCallback fetchCallback = new GetProfileCallback() {
						@Override
						public void onComplete(Boolean success) {
							notifyLogin(success);
						}
					};
					GraphAPICall request = getMyProfileRequest(fetchCallback);
					if (request != null) {
						request.executeAsync();
					}
				}
			}
		});
	}
	/**
	 * With a valid token, this logs out of Parse and then Facebook on the UI thread, and leaves
	 * the native notification to profileTracker when the profile goes away. Without a valid token
	 * it reports logout at once.
	 */
	public void logout() {
		if (isAccessTokenValid()) {
			mAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!(ParseUser.getCurrentUser()==null)){
						ParseUser.logOutInBackground(new LogOutCallback() {
							@Override
							public void done(ParseException e) {
								LoginManager.getInstance().logOut();
							}
						});
					}
					else 
						LoginManager.getInstance().logOut();			
				}
			});
		} else {
			notifyLogout(true);
		}
	}

	protected interface GetProfileCallback {
		void onComplete(Boolean success);
	}

	/**
	 * Returns null when not logged in or when a profile fetch is already pending. Otherwise it
	 * marks a fetch pending as soon as it builds the request, and the caller must execute the
	 * request. The response stores the identity, starts the picture download, writes changed
	 * fields to the Parse user, then calls setDBOwnerById on the GL thread before the callback.
	 */
	protected GraphAPICall getMyProfileRequest(final GetProfileCallback callback) {
		GraphAPICall request = null;
		if (isLoggedIn() && mIsFetchingProfile == false) {
			String fields = "id,name,email,first_name,last_name";
			request = GraphAPICall.callMe(fields, new GraphAPICallback() {
				@Override
				public void handleResponse(GraphResponse response) {
					JSONObject gotResult = response.getJSONObject();
					mUserId = gotResult.optString("id");
					mUserName = gotResult.optString("name");
					mUserEmail = gotResult.optString("email");
					
					fetchProfilePic(mUserId);
					mCurrentUser = gotResult;

					ParseUser user = ParseUser.getCurrentUser();
					if(user!=null){
						String oldName = user.getString(FIELD_SNS_NAME);
						String oldId = user.getString(FIELD_FACEBOOK_ID);
						String oldEmail = user.getString(FIELD_EMAIL);
						boolean needSave = false;
						// The first and last names are stored only when a Parse user exists. The
						// id, name and email above are stored either way.
						mUserFirstName = gotResult.optString("first_name");
						mUserLastName = gotResult.optString("last_name");										
						// Only fields whose stored value is missing or different are written. One
						// save covers them all, and it is skipped when nothing changed.
						if((oldName == null) || (!oldName.equals(mUserName))) {							
							user.put(FIELD_SNS_NAME,mUserName);
							needSave = true;							
						}
						if(oldId == null || !oldId.equals(mUserId)){
							user.put(FIELD_FACEBOOK_ID,mUserId);
							needSave = true;
						}						
						if ((oldEmail == null) || (!oldEmail.equals(mUserEmail))) {							
							user.put(FIELD_EMAIL, mUserEmail);
							needSave = true;							
						}
						if(needSave){
							user.saveInBackground();
						}
					}
					// Cleared before the GL-thread hop, so a new profile fetch can start while
					// setDBOwnerById is still queued.
					mIsFetchingProfile = false;

					// setDBOwnerById runs on the GL thread before the callback, so native code has
					// the owner id by the time onLogin(true) arrives through login's callback.
					mAct.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							setDBOwnerById(mUserId);
							if (callback != null) {
								callback.onComplete(true);
							}
						}
					});
				}

				@Override
				public void handleError(FacebookRequestError error) {
					Log.e(LOGTAG, "login failed " + error);
					mIsFetchingProfile = false;
					if (callback != null) {
						callback.onComplete(false);
					}
				}

			});
			mIsFetchingProfile = true;
		}
		return request;
	}

	/**
	 * The flag is checked here and again inside getMyProfileRequest on the UI thread, so calls
	 * that pass the first check while a runnable is queued still start only one request.
	 */
	public void fetchProfile() {
		if (isAccessTokenValid()) {
			if (mIsFetchingProfile == false) {
				mAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GraphAPICall request = getMyProfileRequest(null);
						if (request != null) {
							request.executeAsync();
						}
					}
				});
			}
		}
	}

	/**
	 * Each call posts a GetProfileRunnable to the UI thread. That runnable builds the picture URL
	 * and starts the download.
	 */
	public void fetchProfilePic(String userId) {
		mAct.runOnUiThread(new GetProfileRunnable(userId));
	}
	
	public void fetchFriendList() {
		if (isAccessTokenValid()) {
			if (mIsFetchingFriend == false) {		
				// Set before posting, so calls made before the runnable runs return without
				// queuing a second fetch.
				mIsFetchingFriend = true;
				mAct.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String fields = "name,first_name,last_name";
						GraphAPICall request = GraphAPICall.callMeFriends(fields, new GraphAPICallback() {
							@Override
							public void handleResponse(GraphResponse response) {
								JSONArray friendList = GraphAPICall.getDataFromResponse(response);
								if (friendList != null) {
									int friendCount = friendList.length();
									if (friendCount > 0) {
										mFriendList = new FriendInfo[friendCount];
										for (int i = 0; i < friendCount; ++i) {
											JSONObject friendInfo = friendList.optJSONObject(i);
											if (friendInfo != null) {
												FriendInfo user = new FriendInfo();
												user.userId = friendInfo.optString("id");
												user.userFirstName = friendInfo.optString("first_name");
												user.userLastName = friendInfo.optString("last_name");
												// For example, first_name "Al" (length 2) gives the
												// full name "Al Smith", while "Ann" is kept. A
												// missing first_name comes back from optString as
												// "", so the full name is used.
												String userName = user.userFirstName;
												if (userName == null || userName.length() < 3) {
													userName = friendInfo.optString("name");
												}
												user.userName = userName;
												// Starts one picture download per friend. Each one
												// reports to native code separately through
												// notifyOnFetchedProfilePic.
												fetchProfilePic(user.userId);
												mFriendList[i] = user;
											}
										}
									}
								}
								// Ready is set even when the response held no data array. In that
								// case the earlier friend list, if any, stays in place.
								mIsFriendListReady = true;
								mIsFetchingFriend = false;
								notifyFetchedFriendList(true);
							}

							@Override
							public void handleError(FacebookRequestError error) {
								mIsFetchingFriend = false;
								notifyFetchedFriendList(false);
							}
						});
						if (request != null) {
							request.executeAsync();
						}
					}
				});
			} 
		}
	}

	public void fetchRequests() {
		if (isAccessTokenValid()) {
			if (mIsFetchingRequest == false) {
				// A fetch does not start while deletions are in flight or queued, so the fetched
				// list cannot include requests that are about to disappear.
				if (isDeleteRequestsComplete()) {
					mIsFetchingRequest = true;
					mAct.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							GraphAPICall request = GraphAPICall.callAppRequests(new GraphAPICallback() {
								@Override
								public void handleResponse(GraphResponse response) {
									// The deletion check is repeated under the lock because a
									// deletion may have started after the fetch was sent.
									// deleteRequest is called below while this lock is held, which
									// works because Java monitors are reentrant.
									synchronized (mRequestLock) {
										if (!isDeleteRequestsComplete()) {
											mIsFetchingRequest = false;
											return;
										}

										JSONArray requestList = GraphAPICall.getDataFromResponse(response);
										if (requestList != null) {
											try {
												int requestCount = requestList.length();
												if (requestCount > 0) {
													List<RequestInfo> requests = new ArrayList<RequestInfo>();
													for (int i = 0; i < requestCount; ++i) {
														JSONObject requestInfo = requestList.optJSONObject(i);
														if (requestInfo != null) {
															RequestInfo request = new RequestInfo();
															// The null fallback lets entries without an id be
															// skipped, instead of being stored with an empty id.
															request.requestId = requestInfo.optString("id", null);
															if (request.requestId == null) {
																continue;
															}

															JSONObject fromUser = requestInfo.optJSONObject("from");
															if (fromUser == null) {
																// Requests missing a sender, message or creation
																// time are deleted on the server and left out of the
																// list.
																deleteRequest(request.requestId);
																continue;
															}

															request.senderId = fromUser.optString("id");
															request.senderName = fromUser.optString("name");
															request.message = requestInfo.optString("message", null);
															if (request.message == null) {
																deleteRequest(request.requestId);
																continue;
															}

															String timeStr = requestInfo.optString("created_time", null);
															if (timeStr == null) {
																deleteRequest(request.requestId);
																continue;
															}

															// For example 2026-12-01T10:00:00+0000, in UTC.
															SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
															// One unparseable created_time jumps to the catch
															// block, which drops the whole list and reports
															// failure, not just that one entry.
															Date d = format.parse(timeStr);
															// getTime() is in milliseconds; store seconds
															request.createTime = d.getTime() / 1000;

															requests.add(request);
														}
													}
													// The array is replaced only when the data array is
													// non-empty. With an empty array neither the list
													// nor the ready flag changes, so the notification
													// repeats the previous readiness.
													mRequestList = requests.toArray(new RequestInfo[0]);
													mIsRequestListReady = true;
												}
											}
											catch (java.text.ParseException e) {
												e.printStackTrace();
												mIsRequestListReady = false;
												mRequestList = null;
											}
										}
										mIsFetchingRequest = false;
										notifyFetchedRequests(mIsRequestListReady);
									}
								}

								@Override
								public void handleError(FacebookRequestError error) {
									Log.e(LOGTAG, "get app requests " + error);
									mIsFetchingRequest = false;
									mIsRequestListReady = false;
									notifyFetchedRequests(false);
								}
							});
							request.executeAsync();
						}
					});
				}
			}
		}
	}

	private boolean isDeleteRequestsComplete() {
		// Both parts are needed: the counter covers deletions in flight, and the queue covers
		// deletions waiting for a slot.
		return (mDeletingRequestsCount <= 0 && mRequestsWaitForDeleting.size() == 0);
	}
	
	/**
	 * Called under mRequestLock from both delete callbacks. It starts at most one queued deletion,
	 * taking the slot the finished deletion just freed.
	 */
	private void checkDeletingRequests() {
		if (mRequestsWaitForDeleting.size() > 0) {
			deleteRequestRunnable request = mRequestsWaitForDeleting.get(0);
			mRequestsWaitForDeleting.remove(0);
			++mDeletingRequestsCount;
			mAct.runOnUiThread(request);
		}
	}

	/**
	 * Example: with 30 deletions in flight, the next call is queued. When one finishes, the count
	 * drops to 29, and checkDeletingRequests starts the queued one, bringing it back to 30.
	 */
	public void deleteRequest(String requestId) {
		synchronized (mRequestLock) {
			deleteRequestRunnable request = new deleteRequestRunnable(requestId);
			if (mDeletingRequestsCount >= MAX_DELETE_REQUEST_COUNT) {
				mRequestsWaitForDeleting.add(request);
			} else {
				++mDeletingRequestsCount;
				mAct.runOnUiThread(request);
			}
		}
	}
	/**
	 * Deletes one app request through the Graph API. Each outcome frees its slot, updates
	 * mRequestList, notifies native code and advances the queue.
	 */
	private class deleteRequestRunnable implements Runnable {
		private String mRequestId;
		public deleteRequestRunnable(String requestId) {
			mRequestId = requestId;
		}

		public void run() {
			GraphAPICall.deleteRequest(mRequestId, new GraphAPICallback() {
				@Override
				public void handleResponse(GraphResponse response) {
					synchronized (mRequestLock) {
						// Decremented before checkDeletingRequests runs, so that call can use the
						// slot just freed.
						--mDeletingRequestsCount;
						if (response.getError() == null) {
							JSONObject resultObj = response.getJSONObject();
							GraphRequest request = response.getRequest();
							// The success path filters the list and reports using the graph path
							// of the answered request. mRequestId is used only for the length
							// check and the logs.
							String requestId = request.getGraphPath();
							boolean deleteRet = resultObj.optBoolean("success", false);
							if (deleteRet) {
								if (mRequestList != null && mRequestId.length() > 0) {
									// A new array is built rather than changing the old one, so
									// code still holding the old array keeps a consistent view.
									List<RequestInfo> remainingRequests = new ArrayList<>();
									int requestCount = mRequestList.length;
									for (int i = 0; i < requestCount; ++i) {
										if (!mRequestList[i].requestId.equals(requestId)) {
											remainingRequests.add(mRequestList[i]);
										}
									}
									mRequestList = remainingRequests.toArray(new RequestInfo[0]);
								}
								else {
									Log.d(LOGTAG, "request deleted, mRequestList is empty");
								}
							}
							else {
								Log.d(LOGTAG, "Filed to delete request " + mRequestId);
							}
							notifyRequestDeleted(requestId, deleteRet);
						}
						else {
							Log.d(LOGTAG,"Filed to delete request " + mRequestId + "   error: " + response.getError());
						}
						checkDeletingRequests();
					}
				}

				@Override
				public void handleError(FacebookRequestError error) {
					synchronized (mRequestLock) {
						--mDeletingRequestsCount;
						// A 404 means the request is already gone, so it is removed locally and
						// reported as a successful delete.
						if (error.getRequestStatusCode() == 404) {
							if (mRequestList != null && mRequestId.length() > 0) {
								List<RequestInfo> remainingRequests = new ArrayList<>();
								int requestCount = mRequestList.length;
								for (int i = 0; i < requestCount; ++i) {
									if (!mRequestList[i].requestId.equals(mRequestId)) {
										remainingRequests.add(mRequestList[i]);
									}
								}
								mRequestList = remainingRequests.toArray(new RequestInfo[0]);
							}
							notifyRequestDeleted(mRequestId, true);
						} else {
							notifyRequestDeleted(mRequestId, false);
						}
						checkDeletingRequests();
					}
				}
			}).executeAsync();
		}
	}

	/**
	 * Opens a game request dialog for one recipient. The message falls back to
	 * REQUEST_MESSAGE_INVITE when null. Without a valid token it reports failure at once and shows
	 * no dialog.
	 */
	public void inviteFriends(final String message, final String friendId) {
		if (!isAccessTokenValid()) {
			notifyInvationSent(false);
			return;
		}
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String appName = mAct.getString(R.string.app_name);
				GameRequestContent.Builder requestPar = (new GameRequestContent.Builder()).setTitle(appName)
						.setMessage(message != null ? message : REQUEST_MESSAGE_INVITE);
				requestPar.setRecipients(Arrays.asList(friendId));
				GameRequestDialog requestDlg = new GameRequestDialog(mAct);
				requestDlg.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
					@Override
					public void onSuccess(GameRequestDialog.Result result) {
						notifyInvationSent(true);
					}

					@Override
					public void onCancel() {
						notifyInvationSent(false);
					}

					@Override
					public void onError(FacebookException error) {
						Log.d(LOGTAG, "Failed to send invitation to " + friendId + ": " + error);
						notifyInvationSent(false);
					}
				});
				requestDlg.show(requestPar.build());
			}
		});
	}

	/**
	 * Asks for an item by its object id. No recipients are set, so the dialog chooses who receives
	 * it. The outcome goes to onRequestSent with a null recipient list.
	 */
	public void requestForItem(final String message, final String item) {
		if (!isAccessTokenValid()) {
			notifyRequestSent(message, false, null);
			return;
		}
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String appName = mAct.getString(R.string.app_name);
				GameRequestContent.Builder requestPar = (new GameRequestContent.Builder()).setTitle(appName).setObjectId(item);
				if (message != null) {
					requestPar.setMessage(message);
				}
				requestPar.setActionType(GameRequestContent.ActionType.ASKFOR);
				GameRequestDialog requestDlg = new GameRequestDialog(mAct);
				requestDlg.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
					@Override
					public void onSuccess(GameRequestDialog.Result result) {
						Log.d(LOGTAG, "Game request ask for " + item);
						notifyRequestSent(message, true, null);
					}

					@Override
					public void onCancel() {
						Log.d(LOGTAG, "Failed to send game request ask for " + item);
						notifyRequestSent(message, false, null);
					}

					@Override
					public void onError(FacebookException error) {
						Log.d(LOGTAG, "Failed to send game request ask for " + item);
						notifyRequestSent(message, false, null);
					}
				});
				requestDlg.show(requestPar.build());
			}
		});
	}

	/**
	 * Returns without any native callback when the token is invalid, unlike the other request
	 * methods. Recipients are set only when the array is non-empty.
	 */
	public void sendItemToFriends(final String message, final String item, final String[] friends) {
		if (!isAccessTokenValid()) {
			return;
		}
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String appName = mAct.getString(R.string.app_name);
				GameRequestContent.Builder requestPar = (new GameRequestContent.Builder()).setTitle(appName).setObjectId(item);
				if (message != null) {
					requestPar.setMessage(message);
				}
				if (friends != null && friends.length > 0) {
					ArrayList<String> friendList = new ArrayList<String>(friends.length);
					for (int i = 0; i < friends.length; ++i) {
						friendList.add(friends[i]);
					}
					requestPar.setRecipients(friendList);
				}
				requestPar.setActionType(GameRequestContent.ActionType.SEND);
				// Used only in the log messages. A null array counts as zero friends.
				final int friendCount = (friends != null) ? friends.length : 0;
				GameRequestDialog requestDlg = new GameRequestDialog(mAct);
				requestDlg.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
					@Override
					public void onSuccess(GameRequestDialog.Result result) {
						Log.d(LOGTAG, "Game request ask for " + item + "sent to " + friendCount + " friends");
						notifyItemSent(message, true, friends);
					}

					@Override
					public void onCancel() {
						Log.d(LOGTAG, "Failed to send game request ask for " + item + "to " + friendCount + " friends");
						notifyItemSent(message, false, friends);
					}

					@Override
					public void onError(FacebookException error) {
						Log.d(LOGTAG, "Failed to send game request ask for " + item + "to " + friendCount + " friends");
						notifyItemSent(message, false, friends);
					}
				});
				requestDlg.show(requestPar.build());
			}
		});
	}

	/**
	 * A null bitmap is dropped without any notification. The share itself is built on the UI
	 * thread.
	 */
	protected void sharePhotoBmp(Bitmap bmp, String[] tagFriends) {
		if (bmp == null) {
			return;
		}
		sharePhotoBmpsRunnable runnable = new sharePhotoBmpsRunnable();
		runnable.addPhoto(bmp);
		runnable.setTagFriends(tagFriends);
		mAct.runOnUiThread(runnable);
	}
	
	/**
	 * bpp 32 maps to ARGB_8888 and 16 to RGB_565, and any other value is ignored. data must hold
	 * width*height*bpp/8 bytes: for example, 100x50 at 32 bpp needs 20,000 bytes, and
	 * copyPixelsFromBuffer throws if the buffer is smaller.
	 */
	public void sharePhotoData(int width, int height, int bpp, byte[] data) {
		if (mIsSharing) {
			return;
		}
		Bitmap bmp = null;
		Bitmap.Config fmt = null;
		if (bpp == 32) {
			fmt = Bitmap.Config.ARGB_8888;
		}
		else if (bpp == 16) {
			fmt = Bitmap.Config.RGB_565;
		}
		else {
			return;
		}
		bmp = Bitmap.createBitmap(width, height, fmt);
		ByteBuffer bytes = ByteBuffer.wrap(data);
		bmp.copyPixelsFromBuffer(bytes);
		sharePhotoBmp(bmp, null);
	}
	
	public void sharePhotoFile(String photoFile) {
		if (mIsSharing) {
			return;
		}
		Bitmap bmp = null;
		// The seven-character "assets/" prefix is stripped, so "assets/img/a.png" is opened as
		// "img/a.png" from the APK assets. Any other string is read as a file path. A decode that
		// yields null ends silently in sharePhotoBmp.
		if (photoFile.startsWith("assets/")) {
			String file = photoFile.substring(7);
			InputStream inputStream = null;
			try {
				inputStream = mAct.getAssets().open(file);
				bmp = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		else {
			bmp = BitmapFactory.decodeFile(photoFile);
		}
		sharePhotoBmp(bmp, null);
	}
	
	/**
	 * This path does not check mIsSharing, unlike the other share entry points.
	 */
	public void shareScreenShot() {
		Bitmap bmp = RSCActivity.getScreenShot();
		sharePhotoBmp(bmp, null);
	}

	/**
	 * Collects bitmaps and optional tagged friend ids, then builds one photo share when run on the
	 * UI thread. An empty list shares nothing.
	 */
	class sharePhotoBmpsRunnable implements java.lang.Runnable {
		private ArrayList<Bitmap> mBmps = null;
		private ArrayList<String> mTagFriends = null;
		public sharePhotoBmpsRunnable() {
			mBmps = new ArrayList<Bitmap>();
		}
		public void addPhoto(Bitmap bmp) {
			mBmps.add(bmp);
		}
		public void setTagFriends(String[] tagFriends) {
			// A null or empty tag array leaves the content without people ids.
			if (tagFriends != null && tagFriends.length > 0) {
				mTagFriends = new ArrayList<String>(Arrays.asList(tagFriends));
			}
			else {
				mTagFriends = null;
			}
		}
		public void run() {
			int bmpNum = mBmps.size();
			if (bmpNum > 0) {
				ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>(bmpNum);
				for (int i = 0; i < bmpNum; ++i) {
					photos.add(new SharePhoto.Builder().setBitmap(mBmps.get(i)).build());
				}
				SharePhotoContent.Builder requestPar = new SharePhotoContent.Builder();
				requestPar.setPhotos(photos);
				if (mTagFriends != null) {
					requestPar.setPeopleIds(mTagFriends);
				}
				SharePhotoContent content = requestPar.build();
				startSharing(content);
			}
		}
	}

	/**
	 * Shares a link with an optional title, description, image and tagged friends. Null URLs are
	 * passed as null rather than parsed. caption is not used.
	 */
	public void publishStory(final String name, final String caption, final String description, final String[] tagFriends, final String linkUrl, final String picUrl) {
		if (mIsSharing) {
				return;
		}
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShareLinkContent.Builder requestPar = new ShareLinkContent.Builder();
				requestPar.setContentUrl(linkUrl != null ? Uri.parse(linkUrl) : null);
				requestPar.setContentTitle(name);
				requestPar.setContentDescription(description);
				requestPar.setImageUrl(picUrl != null ? Uri.parse(picUrl) : null);
				requestPar.setPeopleIds(tagFriends != null ? Arrays.asList(tagFriends) : null);
				startSharing(requestPar.build());
			}
		});
	}

	/**
	 * Every share entry point goes through the dialog. mIsSharing is set only by shareContent, and
	 * the dialog callbacks only clear it.
	 */
	private void startSharing(ShareContent content) {
		shareWithDialog(content);
	}

	/**
	 * Posts through ShareApi without showing a dialog. mIsSharing stays true until one of the
	 * three callbacks clears it.
	 */
	private void shareContent(final ShareContent content) {
		mIsSharing = true;
		ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				mIsSharing = false;
				dispatchShareResult(true, content);
			}

			@Override
			public void onCancel() {
				mIsSharing = false;
				dispatchShareResult(false, content);
			}

			@Override
			public void onError(FacebookException error) {
				Log.e(LOGTAG, "Share content failed! " + error.toString());
				mIsSharing = false;
				dispatchShareResult(false, content);
			}
		});
	}

	/**
	 * Routes the result by content type: photo to notifySharedImage, video to notifyVideoShared,
	 * link to notifyPublish. Any other type is not reported.
	 */
	private void dispatchShareResult(boolean isSucc, final ShareContent content) {
		if (content instanceof SharePhotoContent) {
			notifySharedImage(isSucc);
		}
		else if (content instanceof ShareVideoContent) {
			int paramVal = 0;
			Integer storedVal = mShareVideoParam.get(content);
			if (storedVal != null) {
				paramVal = storedVal;
				mShareVideoParam.remove(content);
			}
			notifyVideoShared(isSucc, "share-video", paramVal);
		}
		else if (content instanceof ShareLinkContent) {
			notifyPublish(isSucc);
		}
	}

	private void shareWithDialog(final ShareContent content) {
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ShareDialog shareDlg = new ShareDialog(mAct);
				// When the dialog cannot show this content, failure is reported at once and no
				// callback is registered.
				if (shareDlg.canShow(content, ShareDialog.Mode.AUTOMATIC)) {
					shareDlg.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
						@Override
						public void onSuccess(Sharer.Result result) {
							mIsSharing = false;
							dispatchShareResult(true, content);
						}
						@Override
						public void onCancel() {
							mIsSharing = false;
							dispatchShareResult(false, content);
						}
						@Override
						public void onError(FacebookException error) {
							Log.e(LOGTAG, "Share content failed! " + error.toString());
							mIsSharing = false;
							dispatchShareResult(false, content);
						}
					});
					shareDlg.show(content);
				}
				else {
					dispatchShareResult(false, content);
				}
			}
		});
	}

	/**
	 * After a publish-permission login, this shares directly when permission is granted. On cancel
	 * or error it falls back to the share dialog.
	 */
	private class RequestPublishPermissionCallback implements FacebookCallback<LoginResult> {
		ShareContent mSharingContent;
		RequestPublishPermissionCallback(ShareContent content) {
			mSharingContent = content;
		}

		@Override
		public void onSuccess(LoginResult result) {
			shareContent(mSharingContent);
		}

		@Override
		public void onCancel() {
			shareWithDialog(mSharingContent);
		}

		@Override
		public void onError(FacebookException error) {
			Log.e(LOGTAG, "Request publish permission failed! " + error.toString());
			shareWithDialog(mSharingContent);
		}
	}

	public void notifyVideoShared(boolean isSucc, String shareType, int paramValue) {
	}

	class GetProfileRunnable implements Runnable {
		private String mProfileId;
		public GetProfileRunnable(String profileId) {
			mProfileId = profileId;
		}

		/**
		 * The picture URL is built from the SDK's Graph API version, the profile id and the
		 * current token. Without a token it only logs.
		 */
		public void run() {
			try {
				String version = FacebookSdk.getGraphApiVersion();
				AccessToken token = AccessToken.getCurrentAccessToken();
				if (token != null) {
					String accessToken = token.getToken();
					String urlStr = "https://graph.facebook.com/" + version + "/" + mProfileId + "/picture?type=normal&access_token=" + accessToken;
					downloadProfilePic(urlStr);
				}
				else {
					Log.e(LOGTAG,"AccessToken is NULL");
				}
			} 
			catch (NullPointerException e) {
				Log.e(LOGTAG,"GetProfile error :"+e);
			}
		}
		/**
		 * okHttpClient is created on first use and shared by every picture download. enqueue
		 * delivers both callbacks off the main thread, so retries are posted to the main looper.
		 */
		private void downloadProfilePic(String urlStr) {
			if (okHttpClient == null) {
				okHttpClient = new OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).connectTimeout(30, TimeUnit.SECONDS).build();
			}
			Request request = (new Request.Builder()).url(urlStr).get().build();
			okHttpClient.newCall(request).enqueue(new Callback() {
				// A failed download retries after 30 seconds from the UI thread. Each further failure
				// schedules another attempt, with no limit.
				public void onFailure(Call call, IOException e) {
					delayFetchProfilePic delay = new delayFetchProfilePic(mProfileId);
					new Handler(Looper.getMainLooper()).postDelayed(delay, 30000);
				}

				public void onResponse(Call call, Response response) throws IOException {
					byte[] buffer = null;
					ResponseBody body = response.body();
					if (body != null) {
						buffer = body.bytes();
						// An empty body or an HTTP error status neither notifies nor retries.
						if (buffer.length > 0 && response.isSuccessful()) {
							notifyOnFetchedProfilePic(buffer, mProfileId);
						}
					}
					else {
						delayFetchProfilePic delay = new delayFetchProfilePic(mProfileId);
						new Handler(Looper.getMainLooper()).postDelayed(delay, 30000);
					}
				}
			});
		}
	}
	//====== CPP Callbacks

	public void notifyLogin(boolean success) {
		// Native callbacks must run on the GL thread, so each notify method wraps its call in
		// runOnGLThread.
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onLogin(success);
			}
		});
	}
	
	/**
	 * Also reached from profileTracker when the profile disappears. On success it ends the Parse
	 * session if one remains and resets every cached field and flag, so the next login and fetches
	 * start from scratch.
	 */
	public void notifyLogout(boolean success) {		
		if (success) {
			if(ParseUser.getCurrentUser()!=null)
				ParseUser.logOut();
			mCurrentUser = null;
			mUserLastName = null;
			mUserFirstName = null;
			mUserEmail = null;
			mUserName = null;
			mUserId = null;
			mRequestList = null;
			mFriendList = null;
			mIsFriendListReady = false;
			mIsRequestListReady = false;
			mIsFetchingFriend = false;
			mIsFetchingProfile = false;
			mIsFetchingRequest = false;
		}
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onLogout(success);
			}
		});
	}

	/**
	 * Implemented in the native game library, and invoked only from GL-thread runnables in this
	 * class.
	 */
	protected native void onLogin(boolean success);
	protected native void onLogout(boolean success);

	public void notifyOnFetchedProfilePic(final byte[] buffer, final String userId) {
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onFetchedProfilePic(buffer, userId);
			}
		});		
	}
	
	/**
	 * Receives the Facebook id of the signed-in user after each profile fetch, before the profile
	 * callback runs.
	 */
	protected native void setDBOwnerById(String facebookId);
	protected native void onFetchedProfilePic(byte[] buffer, String userId);
	
	public void notifyFetchedFriendList(boolean success) {
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onFetchedFriendList(success);
			}
		});		
	}	
	protected native void onFetchedFriendList(boolean success);
	
	public void notifyFetchedRequests(boolean success) {
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onFetchedRequests(success);
			}
		});
	}
	protected native void onFetchedRequests(boolean success);
	
	public void notifyRequestSent(final String message, final boolean success, final String[] friends) {
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onRequestSent(message, success, friends);
			}
		});
	}
	protected native void onRequestSent(String hash, boolean success, String[] sent);
	
	/**
	 * Uses the same native entry point as notifyRequestSent, so native code gets item sends and
	 * item asks through onRequestSent.
	 */
	public void notifyItemSent(final String message, final boolean success, final String[] friends) {
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onRequestSent(message, success, friends);
			}
		});
	}
	
	public void notifyRequestDeleted(final String requestId, final boolean success) {
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onRequestDeleted(requestId, success);
			}
		});
	}

	protected native void onRequestDeleted(String deletedRequest, boolean success);
	public void notifyPublish(final boolean success) {
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onPublishStory(success);
			}
		});
	}
	public native void onPublishStory(boolean success);

	public void notifySharedImage(final boolean success) {
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onSharedImage(success);
			}
		});
	}
	public native void onSharedImage(boolean success);

	public void notifyInvationSent(final boolean success) {
		mAct.runOnGLThread(new Runnable() {
			public void run() {
				onInvitationSent(success);
			}
		});
	}
	protected native void onInvitationSent(boolean success);

	/**
	 * Re-posts the picture fetch to the UI thread after the retry delay.
	 */
	private class delayFetchProfilePic implements Runnable {
		private String mProfileId;
		public delayFetchProfilePic(String profileId) {
			mProfileId = profileId;
		}
		@Override
		public void run() {
			fetchProfilePic(mProfileId);
		}
	}

	/*====================== permission prefix  ======================*/
	public static final String PERMISSION_PUBLISH_ACTIONS = "publish_actions";

	public static final String PERMISSION_PUBLIC_PROFILE = "public_profile";
	public static final String PERMISSION_USER_FRIENDS = "user_friends";
	public static final String PERMISSION_EMAIL = "email";
	
	public static final String LOGTAG = "MSSNSControllerFacebook";
	
	/**
	 * Reads the SDK's current token each time, so logins and logouts done elsewhere are reflected
	 * right away.
	 */
	public static boolean isAccessTokenValid() {
		return testAccessTokenValid(AccessToken.getCurrentAccessToken());
	}
	
	public static boolean isPermissionGranted(String permission) {
		return testTokenHasPermission(AccessToken.getCurrentAccessToken(), permission);
	}
	
	public static boolean testTokenHasPermission(AccessToken token, String permission) {
		// Validity is tested first, so a null token returns false before getPermissions is
		// reached.
		return testAccessTokenValid(token) && (token.getPermissions().contains(permission));
	}
	
		/**
	  * Test if a specific access token is non-null and has not expired.
	  *
	  * @param token The token to test
	  * @return true if the token is valid
	  */
	 public static boolean testAccessTokenValid(AccessToken token) {
	   return token != null && !token.isExpired();
	 }
	
	/**
	 * One shared client for all picture downloads. Its retry delay and timeouts are set in
	 * downloadProfilePic.
	 */
	private static OkHttpClient okHttpClient = null;
	/**
	 * Column names of the Parse user record that getMyProfileRequest writes. The constructor reads
	 * the same columns using literal strings.
	 */
	private static final String FIELD_EMAIL = "email";
	private static final String FIELD_FACEBOOK_ID = "facebookId";
	private static final String FIELD_SNS_NAME = "snsName";	
	private static final String REQUEST_MESSAGE_INVITE = "Invitation";	
	
}
