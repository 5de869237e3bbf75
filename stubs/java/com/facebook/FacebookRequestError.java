// Stand-in for the Facebook SDK (not served, sign-in): the error of a request.
package com.facebook;

public final class FacebookRequestError {

    private final int errorCode;

    FacebookRequestError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
