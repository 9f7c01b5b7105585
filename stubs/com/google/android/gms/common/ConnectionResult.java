/*
 * Stand-in for Google Play services' ConnectionResult (a Google network service, neither served
 * here nor rebuilt). The stand-in client never fails to connect, so no result offers a resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Always false here, unlike Play services when a resolution exists.
     */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
