/*
 * Robolectric tests of the app's purchase, ad, analytics, update-check and backup behaviour. setUp
 * resets the phone through Phone.setUp, marks the tutorial as seen in SeaWolfPreferences and plays
 * a fix near Naples before any screen is built. The pro state follows the no-ads purchase set on
 * IabHelper, not a PRO_VERSION preference written by hand. The update checks read marketCode from
 * whichever data file StubServers was last started on.
 */
package com.pelrodex.seawolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IabHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.pelrodex.seawolf.backup.SWBackupAgent;
import com.pelrodex.seawolf.map.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ProAdsAnalyticsUpdateTest {

    /**
     * The application and its SeaWolfPreferences, fetched after Phone.setUp so that they belong to
     * this test's environment.
     */
    private Application application;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        application = RuntimeEnvironment.getApplication();
        preferences = application.getSharedPreferences("SeaWolfPreferences", Context.MODE_PRIVATE);
        // Uses commit rather than apply, so the flag is written before any activity reads it.
        preferences.edit().putBoolean("noMoreTutorial", true).commit();
        Phone.playLocation(40.85, 14.27);
    }

    @Test
    public void buyingFromTheStoreThatAnswersUnpaidKeepsTheBasicVersion() throws Exception {
        CompassActivity compass = Phone.compassWithWind();

        // setUp left the purchase unowned. So after the offer is accepted, the store's answer
        // keeps the compass basic, with its one banner child.
        Phone.clickSidebarEntry(compass, compass.getString(R.string.action_inapp));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(compass.getString(R.string.get_pro_version), shadowOf(offer).getMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();

        assertEquals(compass.getString(R.string.not_purchased), ShadowToast.getTextOfLatestToast());
        assertFalse(compass.isProVersion());
        assertEquals(1, ((ViewGroup) compass.findViewById(R.id.banner_include)).getChildCount());
    }

    @Test
    public void proVersionWrittenByHandIsTakenBackWhenTheProcessStartsWithoutTheSplash() throws Exception {
        // PRO_VERSION is set to true by hand, while the purchase stays unowned; the screens below
        // must still come up basic.
        preferences.edit().putBoolean("PRO_VERSION", true).commit();
        application.onCreate(); // Android re-creates the screens of a process that died

        CompassActivity compass = Phone.compassWithWind();
        assertFalse(compass.isProVersion());
        assertEquals(1, ((ViewGroup) compass.findViewById(R.id.banner_include)).getChildCount());
        // Built without an intent, as after a process restart, yet it still hides search like a
        // basic map.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        Phone.idle();
        assertEquals(View.INVISIBLE, map.findViewById(R.id.search_view).getVisibility());
    }

    @Test
    public void ownedPurchaseMakesTheCompassProAndTheMapPurchaseRestoresIt() throws Exception {
        IabHelper.setOwnedForTest(SeaWolfActivity.NO_ADS_SKU, true);
        CompassActivity compass = Phone.compassWithWind();
        assertTrue(compass.isProVersion());
        assertNull(compass.findViewById(R.id.banner_include));

        // bought on the map: the map switches to pro and the compass restores the purchase from its result
        preferences.edit().putBoolean("PRO_VERSION", false).commit();
        compass.onMapButtonClicked(null);
        Intent mapIntent = shadowOf(compass).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
        Phone.idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.search_view).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.banner_include).getVisibility());
        // The compass receives the map's result code for the map intent and from it restores pro,
        // even though PRO_VERSION was cleared.
        shadowOf(compass).receiveResult(mapIntent, shadowOf(map).getResultCode(), null);
        Phone.idle();
        assertTrue(compass.isProVersion());
    }

    @Test
    public void basicScreensShowAdsOnceAndProScreensNone() throws Exception {
        CompassActivity compass = Phone.compassWithWind();
        assertEquals(1, ((ViewGroup) compass.findViewById(R.id.banner_include)).getChildCount());
        assertFalse(SeaWolfApplication.isInterstitialShown);

        compass.onMapButtonClicked(null);
        // Opening the map from a basic compass shows the interstitial; the back press on the
        // compass clears the flag again.
        Robolectric.buildActivity(MapActivity.class, shadowOf(compass).getNextStartedActivity()).setup();
        assertTrue(SeaWolfApplication.isInterstitialShown);
        compass.onBackPressed();
        assertFalse(SeaWolfApplication.isInterstitialShown);

        // Set after the basic part, so the second compass starts as pro. The map it opens neither
        // shows the interstitial nor fills the banner.
        IabHelper.setOwnedForTest(SeaWolfActivity.NO_ADS_SKU, true);
        CompassActivity pro = Phone.compassWithWind();
        pro.onMapButtonClicked(null);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(pro).getNextStartedActivity()).setup().get();
        assertFalse(SeaWolfApplication.isInterstitialShown);
        assertEquals(0, ((ViewGroup) map.findViewById(R.id.banner_include)).getChildCount());
    }

    @Test
    public void menuChoicesAreSentToAnalytics() throws Exception {
        CompassActivity compass = Phone.compassWithWind();
        // Clears the hits from the compass start, so index 0 is the menu click's event.
        EasyTracker.HITS.clear();

        Phone.clickSidebarEntry(compass, compass.getString(R.string.not_show_real_wind));

        Map<String, String> hit = EasyTracker.HITS.get(0);
        assertEquals("Menu item", hit.get("&ec"));
        assertEquals("Real wind indicator hidden", hit.get("&el"));
    }

    @Test
    public void newerVersionIsAnnouncedOnceAndLeadsToTheStore() throws Exception {
        // The data file's update data gives marketCode 3, above the app's code of 1, so an update
        // dialog is expected.
        StubServers.start(getClass().getResource("/no-stations.json").getPath()); // marketCode 3
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // The check runs in the background; storing 3 as the last checked code is the sign that it
        // finished.
        assertTrue(Phone.waitUntil(() -> preferences.getInt("SEAWOLF_LAST_VERSION_CODE_CHECKED", 0) == 3, 10000));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available: SeaWolf 1.2", shadowOf(update).getMessage());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("market://details?id=com.pelrodex.seawolf", shadowOf(compass).getNextStartedActivity().getDataString());

        // Clears the recorded dialogs. The second compass finds 3 already checked and must show
        // none within a second.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(CompassActivity.class).setup();
        // Waits the full second with a condition that is never true, only to let background work
        // run.
        Phone.waitUntil(() -> false, 1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sameVersionOrNoAnswerAnnouncesNothing() throws Exception {
        Robolectric.buildActivity(CompassActivity.class).setup(); // marketCode 1, as the app
        Phone.waitUntil(() -> false, 1000);
        StubServers.start(getClass().getResource("/malformed-station.json").getPath()); // no update data
        Robolectric.buildActivity(CompassActivity.class).setup();
        Phone.waitUntil(() -> false, 1000);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Neither case stores a checked code, so the default 0 is read back.
        assertEquals(0, preferences.getInt("SEAWOLF_LAST_VERSION_CODE_CHECKED", 0));
    }

    @Test
    public void preferencesAreBackedUpBySWBackupAgent() {
        // The manifest names SWBackupAgent, and building that agent must not throw.
        assertEquals(SWBackupAgent.class.getName(), application.getApplicationInfo().backupAgentName);
        Robolectric.setupBackupAgent(SWBackupAgent.class);
    }
}
