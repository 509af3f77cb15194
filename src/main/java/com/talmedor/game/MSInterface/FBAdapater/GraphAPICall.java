package com.talmedor.game.MSInterface.FBAdapater;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Graph API request made with the current access token. A response that carries an error
 * goes to the callback's handleError, any other to handleResponse.
 */
public class GraphAPICall {
    private final GraphRequest mRequest;

    private GraphAPICall(String graphPath, Bundle parameters, HttpMethod method, final GraphAPICallback callback) {
        mRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, parameters, method,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            callback.handleError(response.getError());
                        } else {
                            callback.handleResponse(response);
                        }
                    }
                });
    }

    private static Bundle fieldsParameter(String fields) {
        Bundle parameters = new Bundle();
        parameters.putString("fields", fields);
        return parameters;
    }

    public static GraphAPICall callMe(String fields, GraphAPICallback callback) {
        return new GraphAPICall("me", fieldsParameter(fields), HttpMethod.GET, callback);
    }

    public static GraphAPICall callMeFriends(String fields, GraphAPICallback callback) {
        return new GraphAPICall("me/friends", fieldsParameter(fields), HttpMethod.GET, callback);
    }

    public static GraphAPICall callAppRequests(GraphAPICallback callback) {
        return new GraphAPICall("me/apprequests", null, HttpMethod.GET, callback);
    }

    /** The request's graph path is the bare request id, which the callback reads back. */
    public static GraphAPICall deleteRequest(String requestId, GraphAPICallback callback) {
        return new GraphAPICall(requestId, null, HttpMethod.DELETE, callback);
    }

    /** The response's "data" array, or null. */
    public static JSONArray getDataFromResponse(GraphResponse response) {
        JSONObject result = response.getJSONObject();
        return result == null ? null : result.optJSONArray("data");
    }

    public void executeAsync() {
        mRequest.executeAsync();
    }
}
