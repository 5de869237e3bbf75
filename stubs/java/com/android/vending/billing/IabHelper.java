// Stand-in for the in-app billing helper (billing, not rebuilt). The store answers unpaid: nothing
// is owned and every purchase flow ends unpaid. Only a test's own call to setOwnedForTest makes an
// item owned. Answers come on the main thread after the call, as the billing service's do.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String sku);
    }

    private static final Set<String> owned = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /** For tests only: the store answers that the user owns this item. */
    public static void setOwnedForTest(String sku, boolean isOwned) {
        if (isOwned) owned.add(sku);
        else owned.remove(sku);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(true));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(owned);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(true), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        final boolean paid = owned.contains(sku);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(paid), sku);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void post(Runnable runnable) {
        if (!disposed) handler.post(runnable);
    }
}
