/*
 * Base activity for the SeaWolf screens: it holds the app's preferences, the shared WindManager,
 * the billing helper and the sidebar for its subclasses. onCreate opens the "SeaWolfPreferences"
 * file, registers this activity for its changes and shows one interstitial ad per process at most.
 * The pro status lives in the "PRO_VERSION" preference: the inventory query clears it when the pro
 * SKU is not owned, and both that query and a successful purchase call the subclass's
 * handleNoAdsPurchase. Subclasses supply handleNoAdsPurchase, setupSidebar and getShareManager,
 * and must set sidebar before setupSidebarHint runs.
 */
package com.pelrodex.seawolf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.InterstitialAd;
import com.pelrodex.seawolf.forecast.ForecastManager;
import com.pelrodex.seawolf.forecast.location.FavouriteLocation;
import com.pelrodex.seawolf.share.ShareManager;
import com.pelrodex.seawolf.tools.sidebar.SidebarView;
import com.pelrodex.seawolf.windmanager.WindManager;

import java.util.Vector;

/**
 * Base of every SeaWolf screen: preferences, the pro purchase, ads, analytics and the sidebar
 */
public abstract class SeaWolfActivity extends FragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String NO_ADS_SKU = "seawolf_pro";
    private static final String BASE64_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
    private static final int PURCHASE_REQUEST_CODE = 10001;

    protected SharedPreferences preferences;
    protected WindManager windManager;
    protected SidebarView sidebar;
    protected IabHelper iabHelper;
    /**
     * When true, an owned pro SKU calls handleNoAdsPurchase again even though PRO_VERSION is
     * already set, so a subclass can re-apply the pro state on restore.
     */
    private boolean forceRestorePurchase = false;

    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Returns when iabHelper is null or the query failed; PRO_VERSION then keeps whatever
            // value it had.
            if (iabHelper == null || result.isFailure()) return;
            if (inventory.hasPurchase(NO_ADS_SKU)) {
                // The handler runs only when the preference is not yet true, unless a restore is
                // forced, so repeated queries do not reapply the pro state each time.
                if (!isProVersion() || forceRestorePurchase) handleNoAdsPurchase();
            } else {
                // commit writes the change synchronously, so isProVersion reads false straight
                // after.
                preferences.edit().putBoolean("PRO_VERSION", false).commit();
            }
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, String sku) {
            // Only a success for NO_ADS_SKU counts; a failure or any other SKU shows the
            // not_purchased toast instead.
            if (result.isSuccess() && NO_ADS_SKU.equals(sku)) {
                handleNoAdsPurchase();
                sendAnalyticsEvent("Purchase", "Completed", NO_ADS_SKU, -1);
            } else {
                Toast.makeText(SeaWolfActivity.this, getString(R.string.not_purchased), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("SeaWolfPreferences", MODE_PRIVATE);
        // Registered here and unregistered in onDestroy, so the listener lives exactly as long as
        // the activity.
        preferences.registerOnSharedPreferenceChangeListener(this);
        windManager = WindManager.getInstance(this);
        // isProVersion reads preferences, so it must come after they are opened above. The static
        // flag in SeaWolfApplication keeps this to one interstitial per process, and subclasses
        // opt out by overriding shouldShowIntertitial.
        if (shouldShowIntertitial() && !isProVersion() && !SeaWolfApplication.isInterstitialShown) {
            new InterstitialAd(this).show();
            SeaWolfApplication.isInterstitialShown = true;
        }
    }

    @Override
    protected void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public boolean isProVersion() {
        return preferences.getBoolean("PRO_VERSION", false);
    }

    /**
     * Connects to the billing service and restores the pro version when it has been bought
     */
    protected void startIabHelperSetup() {
        // An existing helper is reused; the inventory is queried only after setup succeeds and
        // while the helper is still set.
        if (iabHelper == null) iabHelper = new IabHelper(this, BASE64_PUBLIC_KEY);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess() && iabHelper != null) iabHelper.queryInventoryAsync(inventoryListener);
            }
        });
    }

    /**
     * Starts the purchase of the pro version
     */
    public void launchPurchaseFlow() {
        if (iabHelper == null) startIabHelperSetup();
        iabHelper.launchPurchaseFlow(this, NO_ADS_SKU, PURCHASE_REQUEST_CODE, purchaseListener);
    }

    protected void setForceRestorePurchase(boolean forceRestorePurchase) {
        this.forceRestorePurchase = forceRestorePurchase;
    }

    public void sendAnalyticsEvent(String category, String action, String label, long value) {
        EasyTracker.getInstance(this).send(MapBuilder.createEvent(category, action, label, value).build());
    }

    /**
     * Shows the sidebar hint the first time this screen is opened
     */
    protected void setupSidebarHint(String hint) {
        // The key holds the concrete class's simple name, for example
        // "SIDEBAR_HINT_ForecastActivity", so each screen shows its hint once.
        String key = "SIDEBAR_HINT_" + getClass().getSimpleName();
        if (!preferences.getBoolean(key, false)) {
            sidebar.setupHint(hint);
            preferences.edit().putBoolean(key, true).commit();
        }
    }

    /**
     * Suggests the favourite places while the user types in the search view
     */
    protected void setAutocompleteSearch(SearchView searchView, AdapterView.OnItemClickListener listener, int color) {
        // Looks up the SearchView's inner text field by its platform id; when no such view exists
        // the method returns and leaves the search view unchanged.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView textView = (AutoCompleteTextView) searchView.findViewById(id);
        if (textView == null) return;
        textView.setTextColor(color);
        textView.setHintTextColor(color);
        Vector<String> places = new Vector<>();
        for (FavouriteLocation location : ForecastManager.getInstance().getFavouriteLocations(false))
            places.add(location.getLocationName());
        textView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, places));
        // A threshold of 1 shows suggestions from the first typed character.
        textView.setThreshold(1);
        textView.setOnItemClickListener(listener);
    }

    /**
     * Default for every screen; a subclass overrides it to never show the interstitial.
     */
    protected boolean shouldShowIntertitial() {
        return true;
    }

    protected abstract void handleNoAdsPurchase();

    protected abstract void setupSidebar();

    public abstract ShareManager getShareManager();
}
