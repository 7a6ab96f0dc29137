/*
 * Stand-in for the fbconnect library's REST request (no registry serves it), written from this
 * project's callers: it makes an old REST API call through the Facebook client of the session
 * last saved or restored, and hands the parsed JSON result, or the failure, to its delegate.
 */
package com.codecarpet.fbconnect;

import android.os.Bundle;

import com.facebook.android.SessionStore;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FBRequest {

    /** Receives the outcome of a call; both callbacks do nothing unless overridden. */
    public static abstract class FBRequestDelegate {
        public void requestDidLoad(FBRequest request, Object result) {
        }

        public void requestDidFailWithError(FBRequest request, Throwable error) {
        }
    }

    private final FBRequestDelegate mDelegate;

    private FBRequest(FBRequestDelegate delegate) {
        mDelegate = delegate;
    }

    public static FBRequest requestWithDelegate(FBRequestDelegate delegate) {
        return new FBRequest(delegate);
    }

    /** Calls a REST method, such as "facebook.fql.query", with its parameters. */
    public void call(String method, Map<String, String> params) {
        Bundle parameters = new Bundle();
        parameters.putString("method", method.startsWith("facebook.") ? method.substring("facebook.".length()) : method);
        for (Map.Entry<String, String> param : params.entrySet()) {
            parameters.putString(param.getKey(), param.getValue());
        }
        Object result;
        try {
            result = new JSONTokener(SessionStore.getSession().request(parameters)).nextValue();
            if (result instanceof JSONObject && ((JSONObject) result).has("error_code")) {
                throw new IOException(((JSONObject) result).optString("error_msg"));
            }
        } catch (Exception e) {
            mDelegate.requestDidFailWithError(this, e);
            return;
        }
        mDelegate.requestDidLoad(this, result);
    }
}
