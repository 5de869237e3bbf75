// Stand-in for the Facebook SDK (not served, sign-in): a Graph request, answered from the session's
// state. With no open session it fails with error 190 (invalid token); otherwise the post is kept
// in POSTS, as the Graph server would keep it.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public static final List<Bundle> POSTS = new ArrayList<>();

    private final Session session;
    private final Bundle parameters;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.parameters = parameters;
    }

    public Response executeAndWait() {
        if (session == null || !session.isOpened()
                || !session.getAccessToken().equals(parameters.getString("access_token"))) {
            return new Response(new FacebookRequestError(190));
        }
        POSTS.add(parameters);
        return new Response(null);
    }
}
