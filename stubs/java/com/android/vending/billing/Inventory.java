// Stand-in for the in-app billing helper (billing, not rebuilt): what the user owns.
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

    private final Set<String> owned;

    Inventory(Set<String> owned) {
        this.owned = new HashSet<>(owned);
    }

    public boolean hasPurchase(String sku) {
        return owned.contains(sku);
    }
}
