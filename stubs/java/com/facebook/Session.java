// Stand-in for the Facebook SDK (not served, sign-in): a session that opens at once with a new
// token when asked (the user's login is the host's part) and closes when asked.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private String accessToken;
    private boolean opened;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        activeSession = new Session();
        activeSession.accessToken = UUID.randomUUID().toString();
        activeSession.opened = true;
        if (callback != null) callback.call(activeSession, SessionState.OPENED, null);
        return activeSession;
    }

    public boolean isOpened() {
        return opened;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        opened = false;
        accessToken = null;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return opened;
    }
}
