/*
 * Replacement for Parse's Facebook utilities (not served here), written from its callers: logs in
 * to Facebook through the real Facebook SDK, then logs the Parse user in with that token as the
 * "facebook" authData through the real Parse SDK.
 */
package com.parse.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import bolts.Task;

public class ParseFacebookUtils {
    private static final String AUTH_TYPE = "facebook";
    private static CallbackManager sCallbackManager = null;

    public static void initialize(Context context) {
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        if (sCallbackManager == null) {
            sCallbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * A current, unexpired token that holds the permissions is used as it is; otherwise the
     * Facebook login runs on the UI thread. The callback is answered on the UI thread.
     */
    public static void logInWithReadPermissionsInBackground(final Activity activity,
            final Collection<String> permissions, final LogInCallback callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired() && token.getPermissions().containsAll(permissions)) {
            logInParse(token, callback);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LoginManager manager = LoginManager.getInstance();
                manager.registerCallback(sCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult result) {
                        logInParse(result.getAccessToken(), callback);
                    }

                    @Override
                    public void onCancel() {
                        callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "Facebook login was cancelled"));
                    }

                    @Override
                    public void onError(FacebookException error) {
                        callback.done(null, new ParseException(error));
                    }
                });
                try {
                    manager.logInWithReadPermissions(activity, permissions);
                } catch (FacebookException e) {
                    callback.done(null, new ParseException(e));
                }
            }
        });
    }

    private static void logInParse(AccessToken token, final LogInCallback callback) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> authData = new HashMap<>();
        authData.put("id", token.getUserId());
        authData.put("access_token", token.getToken());
        authData.put("expiration_date", format.format(token.getExpires()));
        ParseUser.logInWithInBackground(AUTH_TYPE, authData).continueWith(task -> {
            Exception error = task.getError();
            if (error == null) {
                callback.done(task.getResult(), null);
            } else {
                callback.done(null, error instanceof ParseException ? (ParseException) error : new ParseException(error));
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /** Takes only the login's results: the others belong to the dialogs' own callback managers. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return sCallbackManager != null && requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()
                && sCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
