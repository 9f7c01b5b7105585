/*
 * Stand-in for Google Play services' ResultCallback (a Google network service, neither served here
 * nor rebuilt).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
