// Stand-in for the Google Play services client (Google Fit), which is not served: only the members
// this app calls.
package com.google.android.gms.common;

/**
 * Outcome of a failed connection. The stand-in client always connects, so none is made by it.
 */
public class ConnectionResult {
    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
