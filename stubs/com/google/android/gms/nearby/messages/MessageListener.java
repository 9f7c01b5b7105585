/*
 * Stand-in for Google Play services' Nearby MessageListener (a Google network service, neither
 * served here nor rebuilt).
 */
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {

    public abstract void onFound(Message message);

    public void onLost(Message message) {
    }
}
