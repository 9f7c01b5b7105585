/*
 * Stand-in for Google Play services' GoogleApiClient (a Google network service, neither served
 * here nor rebuilt): a client of the in-process Nearby broker in Nearby.Messages. connect() marks
 * it connected and reports onConnected later on the main looper; disconnect() drops its
 * subscriptions and publications.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.nearby.Nearby;

import java.util.ArrayList;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private boolean connected = false;

    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    if (connected) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
        Nearby.Messages.drop(this);
    }

    public void stopAutoManage(Activity activity) {
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();

        public Builder(Context context) {
        }

        public Builder enableAutoManage(Activity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}
