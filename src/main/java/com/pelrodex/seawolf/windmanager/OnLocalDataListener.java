/*
 * Declares two no-argument, no-result callbacks that implementers receive for local data readiness
 * and invalidation.
 */
package com.pelrodex.seawolf.windmanager;

public interface OnLocalDataListener {

    void onLocalDataReady();
    void onLocalDataInvalidated();

}
