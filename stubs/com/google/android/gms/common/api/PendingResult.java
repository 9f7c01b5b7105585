/*
 * Stand-in for Google Play services' PendingResult (a Google network service, neither served here
 * nor rebuilt): the stand-in broker answers at once, so the result is already there.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * The callback runs at once, unlike Play services, which posts it.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
