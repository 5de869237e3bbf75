// Stand-in for the Facebook SDK (not served, sign-in).
package com.facebook;

public enum SessionState {OPENED, CLOSED}
