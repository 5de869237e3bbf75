/*
 * Robolectric tests for sharing a compass picture to Facebook and Twitter. setUp opens the compass
 * with wind, clicks its share button and builds ShareActivity from the intent the compass started.
 * Each test then logs in through the sidebar, posts through the share and comment dialogs, and
 * checks Request.POSTS, the stub servers' tweets and pictures, stored access tokens and the
 * picture file. Request.POSTS is cleared first so its counts reflect only the current test.
 */
package com.pelrodex.seawolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Request;
import com.pelrodex.seawolf.share.ShareActivity;
import com.pelrodex.seawolf.share.twitter.TwitterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTwitterTest {

    private SharedPreferences preferences;
    private ShareActivity share;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
        Request.POSTS.clear();
        CompassActivity compass = Phone.compassWithWind();
        compass.findViewById(R.id.pic_share_button).performClick();
        // The share activity is built with the intent the compass started, so it receives whatever
        // the compass put in it.
        share = Robolectric.buildActivity(ShareActivity.class, shadowOf(compass).getNextStartedActivity()).setup().get();
        Phone.idle();
    }

    /** The share dialog's row, then the comment dialog's OK */
    private void shareWithComment(int row, String comment) throws InterruptedException {
        // Row 0 leads to Facebook and row 1 to Twitter as the tests use them; the row's view is
        // built through the adapter and clicked, then the comment dialog is filled and confirmed.
        share.findViewById(R.id.pic_share_button).performClick();
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        rows.getAdapter().getView(row, null, rows).performClick();
        AlertDialog commentDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) commentDialog.findViewById(R.id.comment_edittext)).setText(comment);
        commentDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A pause of about 1.5 s so the posting started by OK can finish or fail before the
        // assertions.
        Phone.waitUntil(() -> false, 1500);
    }

    private String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The Twitter login button, then the user's approval in the web view */
    private void logInTwitter() throws InterruptedException {
        Phone.clickSidebarEntry(share, "Twitter");
        Button login = share.findViewById(R.id.twitterLoginButton);
        assertEquals("Log in with Twitter", login.getText().toString());
        login.performClick();
        assertTrue(Phone.waitUntil(() -> webView() != null, 10000));
        WebView webView = webView();
        // Passing the callback URL with an oauth_verifier to the WebViewClient plays the user's
        // approval in the page; the test then waits for TWITTER_ACCESS_TOKEN to be stored.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                TwitterManager.CALLBACK_URL + "?oauth_token=t&oauth_verifier=approved");
        assertTrue(Phone.waitUntil(() -> preferences.getString("TWITTER_ACCESS_TOKEN", null) != null, 10000));
        Phone.idle();
    }

    private static WebView webView() {
        // Null until a dialog exists whose content's first child is a WebView, so it can be polled
        // while the login page is still coming up.
        if (ShadowDialog.getLatestDialog() == null) return null;
        View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        View child = content == null ? null : ((android.view.ViewGroup) content).getChildAt(0);
        return child instanceof WebView ? (WebView) child : null;
    }

    @Test
    public void facebookLogsInSharesThePictureAndLogsOut() throws Exception {
        Phone.clickSidebarEntry(share, "Facebook");
        View loginLayout = share.findViewById(R.id.facebook_login_button_layout);
        assertEquals(View.VISIBLE, loginLayout.getVisibility());

        share.findViewById(R.id.facebookLoginButton).performClick();
        // A login click stores a Facebook token and hides the login layout; the same button later
        // logs out and clears the token.
        assertNotNull(preferences.getString("FACEBOOK_ACCESS_TOKEN", null));
        assertEquals(View.GONE, loginLayout.getVisibility());

        shareWithComment(0, "Breezy today");
        assertEquals(1, Request.POSTS.size());
        assertEquals("Breezy today", Request.POSTS.get(0).getString("message"));
        // A successful post carries the comment and non-empty picture bytes, and afterwards the
        // local picture file no longer exists.
        assertTrue(Request.POSTS.get(0).getByteArray("picture").length > 0);
        assertFalse(share.getShareManager().getPicture().exists());

        share.findViewById(R.id.facebookLoginButton).performClick();
        assertNull(preferences.getString("FACEBOOK_ACCESS_TOKEN", null));
    }

    @Test
    public void facebookPostWithoutLoginAsksToLogIn() throws Exception {
        shareWithComment(0, "Breezy today");

        // Without a token nothing is posted; confirming the alert brings up the login layout.
        assertEquals(share.getString(R.string.alert_not_logged_fb), latestMessage());
        assertTrue(Request.POSTS.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(View.VISIBLE, share.findViewById(R.id.facebook_login_button_layout).getVisibility());
    }

    @Test
    public void twitterLogsInThroughOAuthPostsThePictureAndLogsOut() throws Exception {
        logInTwitter();
        assertEquals(View.GONE, share.findViewById(R.id.twitter_login_button_layout).getVisibility());

        shareWithComment(1, "Libeccio in Napoli");
        // The stub server keeps tweets and pictures in parallel lists, so the picture sits at the
        // tweet's index; 0xFF 0xD8 are the JPEG start bytes.
        assertTrue(Phone.waitUntil(() -> Phone.servers.tweets.contains("Libeccio in Napoli"), 10000));
        byte[] picture = Phone.servers.pictures.get(Phone.servers.tweets.indexOf("Libeccio in Napoli"));
        assertTrue(picture.length > 2 && picture[0] == (byte) 0xFF && picture[1] == (byte) 0xD8); // a JPEG

        Phone.clickSidebarEntry(share, "Twitter");
        Button logout = share.findViewById(R.id.twitterLoginButton);
        // Once logged in, the same button reads Log out, and clicking it removes the stored token.
        assertEquals("Log out", logout.getText().toString());
        logout.performClick();
        assertNull(preferences.getString("TWITTER_ACCESS_TOKEN", null));
    }

    @Test
    public void twitterRefusesWithoutLoginAndTellsATooLongComment() throws Exception {
        shareWithComment(1, "Libeccio");
        assertEquals(share.getString(R.string.alert_not_logged_twitter), latestMessage());

        logInTwitter();
        StringBuilder longComment = new StringBuilder();
        // Thirty copies of a 10-character phrase make a 300-character comment, which must be
        // refused with the too-long alert.
        for (int i = 0; i < 30; i++) longComment.append("Libeccio! ");
        shareWithComment(1, longComment.toString());
        assertTrue(Phone.waitUntil(() -> share.getString(R.string.alert_comment_too_long_tw).equals(latestMessage()), 10000));
        assertFalse(Phone.servers.tweets.contains(longComment.toString()));
        // the failure keeps the picture for another try and ends the progress dialog
        assertTrue(share.getShareManager().getPicture().exists());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof android.app.ProgressDialog && dialog.isShowing());
    }
}
