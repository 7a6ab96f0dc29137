/*
 * Stand-in for the Facebook client's session store (no registry serves it), written from this
 * project's callers: it keeps the session's access token in the app's SharedPreferences.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {

    private static final String PREFS = "facebook-session";
    private static final String KEY_TOKEN = "access_token";

    /** The session last saved or restored: the one that FBRequest calls through. */
    private static Facebook sSession = new Facebook();

    public static boolean save(Facebook session, Context context) {
        sSession = session;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // Only the token is stored, while the Facebook sample's store also saves the token's
        // expiry.
        editor.putString(KEY_TOKEN, session.getAccessToken());
        return editor.commit();
    }

    public static boolean restore(Facebook session, Context context) {
        sSession = session;
        session.setAccessToken(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null));
        return session.isSessionValid();
    }

    public static Facebook getSession() {
        return sSession;
    }
}
