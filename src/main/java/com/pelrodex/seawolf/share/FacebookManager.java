/*
 * A lazily created single instance that works on the Facebook SDK's active Session. login opens
 * the active session and lets the SDK show its login UI, and logout closes the session, clears its
 * token, removes the saved FACEBOOK_ACCESS_TOKEN and reports CLOSED to the callback.
 * isFacebookToken is true only when a token was saved and the active session is open.
 */
package com.pelrodex.seawolf.share;

import android.app.Activity;
import android.content.Context;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Logs the user in and out of Facebook
 */
public class FacebookManager {

    private static FacebookManager instance;

    public static FacebookManager get() {
        // Created on the first call and returned from then on.
        if (instance == null) instance = new FacebookManager();
        return instance;
    }

    /**
     * @return true when a token was saved and its session is open
     */
    public boolean isFacebookToken(Activity activity) {
        String token = activity.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE)
                .getString("FACEBOOK_ACCESS_TOKEN", null);
        return token != null && getSession() != null && getSession().isOpened();
    }

    public void login(Activity activity, Session.StatusCallback callback) {
        Session.openActiveSession(activity, true, callback);
    }

    public void logout(Activity activity, Session.StatusCallback callback) {
        Session session = getSession();
        if (session != null) session.closeAndClearTokenInformation();
        activity.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE).edit()
                .remove("FACEBOOK_ACCESS_TOKEN").commit();
        // The callback gets a null session when none was active.
        if (callback != null) callback.call(session, SessionState.CLOSED, null);
    }

    /**
     * Closes a session that failed
     */
    public void errorQuit() {
        Session session = getSession();
        if (session != null) session.closeAndClearTokenInformation();
    }

    public Session getSession() {
        return Session.getActiveSession();
    }
}
