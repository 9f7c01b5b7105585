/*
 * Stand-in for Google Play services' GoogleApiClient (a Google network service, neither served
 * here nor rebuilt): a client of the in-process Nearby broker in Nearby.Messages. connect() starts
 * connecting, and the client is connected when onConnected is reported later on the main looper;
 * disconnect() drops its subscriptions and publications. An activity auto-manages one client at a
 * time, until stopAutoManage, which also disconnects it.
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
import java.util.HashSet;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static final HashSet<Activity> managingActivities = new HashSet<>();

    private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private boolean connecting = false;
    private boolean connected = false;

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = connecting;
                connecting = false;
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
        connecting = false;
        connected = false;
        Nearby.Messages.drop(this);
    }

    public void stopAutoManage(Activity activity) {
        managingActivities.remove(activity);
        disconnect();
    }

    public static class Builder {
        private final GoogleApiClient client = new GoogleApiClient();
        private Activity managingActivity;

        public Builder(Context context) {
        }

        /**
         * This only records the activity. Play services also connects and disconnects the client
         * with the activity's start and stop.
         */
        public Builder enableAutoManage(Activity activity, OnConnectionFailedListener listener) {
            managingActivity = activity;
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
            if (managingActivity != null && !managingActivities.add(managingActivity)) {
                throw new IllegalStateException("Already managing a GoogleApiClient with id 0");
            }
            return client;
        }
    }
}
