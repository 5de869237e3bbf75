// Stand-in for the in-app billing helper (billing, not rebuilt): the result of a billing call.
package com.android.vending.billing;

public class IabResult {

    private final boolean success;

    IabResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
