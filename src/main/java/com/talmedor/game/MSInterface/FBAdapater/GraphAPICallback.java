/*
 * Receives the outcome of a Graph API request through separate hooks for an error and for a
 * response.
 */
package com.talmedor.game.MSInterface.FBAdapater;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

public interface GraphAPICallback
{
    void handleError(final FacebookRequestError error);
    void handleResponse(final GraphResponse response);
}
