/*
 * Stand-in for Google Play services' Status (a Google network service, neither served here nor
 * rebuilt): whether a call of the stand-in Nearby broker succeeded.
 */
package com.google.android.gms.common.api;

public class Status {

    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
