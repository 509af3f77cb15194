package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Function;

/** Builds the Graph responses that a test answers with (their constructors are package-private). */
public class GraphAnswers {
    /** Answers with this JSON body. */
    public static Function<GraphRequest, GraphResponse> ok(String json) {
        return request -> {
            try {
                return new GraphResponse(request, null, json, new JSONObject(json));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Answers with this JSON array body: a reply that carries no JSON object. */
    public static Function<GraphRequest, GraphResponse> array(String json) {
        return request -> {
            try {
                return new GraphResponse(request, null, json, new JSONArray(json));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public static GraphResponse error(GraphRequest request, int httpStatus) {
        try {
            JSONObject error = new JSONObject().put("message", "error " + httpStatus).put("type", "GraphMethodException").put("code", 100);
            JSONObject result = new JSONObject().put("code", httpStatus).put("body", new JSONObject().put("error", error));
            return new GraphResponse(request, null, FacebookRequestError.checkResponseAndCreateError(result, result, null));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
