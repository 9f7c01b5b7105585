/*
 * Stand-in for Google Play services' Nearby Messages (a Google network service, neither served here
 * nor rebuilt): an in-process broker between stand-in clients. A published message stays published
 * by its client until unpublished or the client disconnects, and is handed on the main looper to
 * every listener subscribed from another client, including ones that subscribe later. A client
 * never receives its own messages. Calls succeed only for a connected client.
 */
package com.google.android.gms.nearby.messages;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike Play services, messages travel only between clients in this process.
 */
public class Messages {

    private final Map<GoogleApiClient, ArrayList<Message>> published = new LinkedHashMap<>();
    private final Map<GoogleApiClient, ArrayList<MessageListener>> subscribed = new LinkedHashMap<>();

    public PendingResult<Status> publish(GoogleApiClient client, Message message) {
        if (client.isConnected()) {
            entries(published, client).add(message);
            for (Map.Entry<GoogleApiClient, ArrayList<MessageListener>> subscriber : subscribed.entrySet()) {
                if (subscriber.getKey() != client) {
                    for (MessageListener listener : subscriber.getValue()) {
                        deliver(subscriber.getKey(), listener, message);
                    }
                }
            }
        }
        return new PendingResult<>(new Status(client.isConnected()));
    }

    public PendingResult<Status> unpublish(GoogleApiClient client, Message message) {
        if (client.isConnected()) {
            // Subscribers get no onLost here, unlike Play services.
            entries(published, client).remove(message);
        }
        return new PendingResult<>(new Status(client.isConnected()));
    }

    public PendingResult<Status> subscribe(GoogleApiClient client, MessageListener listener) {
        if (client.isConnected()) {
            entries(subscribed, client).add(listener);
            for (Map.Entry<GoogleApiClient, ArrayList<Message>> publisher : published.entrySet()) {
                if (publisher.getKey() != client) {
                    for (Message message : publisher.getValue()) {
                        deliver(client, listener, message);
                    }
                }
            }
        }
        return new PendingResult<>(new Status(client.isConnected()));
    }

    public PendingResult<Status> unsubscribe(GoogleApiClient client, MessageListener listener) {
        if (client.isConnected()) {
            entries(subscribed, client).remove(listener);
        }
        return new PendingResult<>(new Status(client.isConnected()));
    }

    /**
     * Forgets everything the client published and subscribed; called when it disconnects.
     */
    public void drop(GoogleApiClient client) {
        published.remove(client);
        subscribed.remove(client);
    }

    private static <T> ArrayList<T> entries(Map<GoogleApiClient, ArrayList<T>> map, GoogleApiClient client) {
        if (!map.containsKey(client)) {
            map.put(client, new ArrayList<T>());
        }
        return map.get(client);
    }

    private void deliver(final GoogleApiClient client, final MessageListener listener, final Message message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Nothing reaches a listener that was unsubscribed, or a client that left, meanwhile.
                if (subscribed.containsKey(client) && subscribed.get(client).contains(listener)) {
                    listener.onFound(message);
                }
            }
        });
    }
}
