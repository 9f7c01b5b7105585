package com.velnevia.drunkenmasters;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.velnevia.drunkenmasters.messages.MessageObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import java.util.ArrayList;

/**
 * Another phone near the one under test: a second client of the Nearby stand-in, which records
 * what it receives and publishes what the test says.
 */
class OtherPhone {

    final String hash;
    final String name;
    final ArrayList<MessageObject> received = new ArrayList<>();
    private final GoogleApiClient client;

    OtherPhone(String hash, String name) {
        this.hash = hash;
        this.name = name;
        client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Nearby.MESSAGES_API).build();
        client.connect();
        // Idling lets the connection finish before subscribing.
        shadowOf(Looper.getMainLooper()).idle();
        Nearby.Messages.subscribe(client, new MessageListener() {
            @Override
            public void onFound(Message message) {
                // fromNearbyMessage throws on content that is not a MessageObject. Every publisher
                // in these tests sends one.
                received.add(MessageObject.fromNearbyMessage(message));
            }
        });
    }

    void publish(String json) {
        // Messages sent from here always have ownMessage set to false.
        Nearby.Messages.publish(client, MessageObject.newNearbyMessage(
                new MessageObject(hash, name, json, false)));
    }

    /** The content of each message received, in order. */
    ArrayList<String> contents() throws JSONException {
        ArrayList<String> contents = new ArrayList<>();
        for (MessageObject message : received) {
            // This throws JSONException for a message without a content field.
            contents.add(new JSONObject(message.getMessage()).getString("content"));
        }
        return contents;
    }

    void leave() {
        // After this, the phone receives and publishes nothing more, so each test disconnects it
        // in @After.
        client.disconnect();
    }

    /**
     * The lobby and the game animate without end, so frames wait for time to pass instead of
     * running at once (which would never end).
     */
    static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Lets time pass frame by frame, as on a phone: a message queued behind a pending layout goes
     * on only after the next frame.
     */
    static void passTime(long millis) {
        // Time is rounded up to whole 16 ms frames. For example, passTime(100) runs 7 frames,
        // which is 112 ms, and 0 runs none.
        for (long passed = 0; passed < millis; passed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
