/*
 * Logs the user in to Twitter with OAuth and posts pictures. login() gets a request token on a
 * background thread and shows Twitter's approval page in a WebView dialog. When that page
 * redirects to CALLBACK_URL, the verifier is traded for an access token, which is saved in
 * SeaWolfPreferences. createTwitter() builds the client from those saved credentials, so it runs
 * again whenever they change. Results go to the ShareManager of the activity, which must therefore
 * be a SeaWolfActivity.
 */
package com.pelrodex.seawolf.share.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrodex.seawolf.SeaWolfActivity;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Logs the user in and out of Twitter (OAuth: the user approves SeaWolf in a web view) and posts pictures
 */
public class TwitterManager {

    private static final String TAG = TwitterManager.class.getSimpleName();
    private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /**
     * The approval page redirects here when the user answers; shouldOverrideUrlLoading recognises
     * it by this prefix.
     */
    public static final String CALLBACK_URL = "seawolf://twitter";
    /**
     * Preference keys of the saved access token; the presence of TOKEN alone decides
     * isAlreadyLoggedIn().
     */
    private static final String TOKEN = "TWITTER_ACCESS_TOKEN";
    private static final String TOKEN_SECRET = "TWITTER_ACCESS_TOKEN_SECRET";

    private final Activity activity;
    private final SharedPreferences preferences;
    /**
     * Replaced by createTwitter() in the constructor and in logout(), so it always reflects the
     * credentials saved at that moment.
     */
    private Twitter twitter;
    /**
     * Written by login()'s background task and read by getAccessToken(), so the approval flow must
     * start with login().
     */
    private RequestToken requestToken;

    public TwitterManager(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
        createTwitter();
    }

    private void createTwitter() {
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setOAuthConsumerKey(CONSUMER_KEY).setOAuthConsumerSecret(CONSUMER_SECRET);
        // Without saved credentials the client has only the consumer key, which is enough to ask
        // for a request token.
        if (isAlreadyLoggedIn()) {
            builder.setOAuthAccessToken(preferences.getString(TOKEN, null))
                    .setOAuthAccessTokenSecret(preferences.getString(TOKEN_SECRET, null));
        }
        twitter = new TwitterFactory(builder.build()).getInstance();
    }

    public boolean isAlreadyLoggedIn() {
        return preferences.getString(TOKEN, null) != null;
    }

    /**
     * Asks Twitter for a request token and shows its approval page; the approval comes back to CALLBACK_URL
     */
    public void login() {
        // Network calls cannot run on the main thread. THREAD_POOL_EXECUTOR lets this task run
        // alongside other AsyncTasks instead of waiting in the serial queue.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    return requestToken.getAuthenticationURL();
                } catch (TwitterException e) {
                    Log.e(TAG, "Error while asking a request token: " + e.toString());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String url) {
                // A null URL means the exception was already logged in doInBackground; the
                // ShareManager is told with a generic exception.
                if (url == null) {
                    ((SeaWolfActivity) activity).getShareManager().handleTwitterException(new TwitterException("login failed"));
                } else {
                    showApprovalPage(url);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showApprovalPage(String url) {
        final Dialog dialog = new Dialog(activity);
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load Twitter's own pages, such as the sign-in
                // form. Returning true for the callback stops it from loading the custom scheme.
                if (!url.startsWith(CALLBACK_URL)) return false;
                dialog.dismiss();
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                // If the redirect has no oauth_verifier, for example when the user refuses, the
                // dialog just closes and nothing is reported.
                if (verifier != null) getAccessToken(verifier);
                return true;
            }
        });
        webView.loadUrl(url);
        dialog.setContentView(webView);
        dialog.show();
    }

    private void getAccessToken(final String verifier) {
        new AsyncTask<Void, Void, TwitterException>() {
            @Override
            protected TwitterException doInBackground(Void... params) {
                try {
                    // commit() writes synchronously on this background thread, so the token is
                    // stored before onPostExecute reports success.
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    preferences.edit().putString(TOKEN, accessToken.getToken())
                            .putString(TOKEN_SECRET, accessToken.getTokenSecret()).commit();
                    return null;
                } catch (TwitterException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(TwitterException e) {
                // onPostExecute runs on the main thread, so the ShareManager can update its views
                // here.
                if (e != null) ((SeaWolfActivity) activity).getShareManager().handleTwitterException(e);
                else ((SeaWolfActivity) activity).getShareManager().hideTwitterLoginLayout();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void logout() {
        // The old credentials are removed first, so the rebuilt client holds none.
        preferences.edit().remove(TOKEN).remove(TOKEN_SECRET).commit();
        createTwitter();
        ((SeaWolfActivity) activity).getShareManager().hideTwitterLoginLayout();
    }

    /**
     * Posts the comment with the picture of the ShareManager
     *
     * @return twitterException as it was given when the picture is posted, else the failure
     */
    public TwitterException uploadPhoto(Editable comment, TwitterException twitterException) {
        // The status update runs on the caller's thread. On success the argument comes back
        // unchanged, for example null stays null; only a failure here replaces it.
        try {
            StatusUpdate status = new StatusUpdate(comment.toString());
            status.setMedia(((SeaWolfActivity) activity).getShareManager().getPicture());
            twitter.updateStatus(status);
        } catch (TwitterException e) {
            twitterException = e;
        }
        return twitterException;
    }
}
