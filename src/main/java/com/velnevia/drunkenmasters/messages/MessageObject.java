/*
 * Converts a MessageObject to and from the bytes of a Nearby Message. The four fields become one
 * JSON object, encoded as UTF-8 and tagged with the type. Reading parses those bytes back into a
 * new object. For non-null fields, a message written by newNearbyMessage reads back with the same
 * four values.
 */
package com.velnevia.drunkenmasters.messages;

import com.google.android.gms.nearby.messages.Message;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * What one device tells the others over Nearby: the sender's hash and name and the message text.
 * It travels as JSON in a Nearby Message of type "Message".
 */
public class MessageObject {

    /**
     * Nearby tags every message built here with this one type string.
     */
    private static final String TYPE = "Message";

    private String userId;
    private String userName;
    private String message;
    /**
     * Written into the JSON with the other fields, but no getter is shown for it.
     */
    private boolean ownMessage;

    public MessageObject(String userId, String userName, String message, boolean ownMessage) {
        this.userId = userId;
        this.userName = userName;
        this.message = message;
        this.ownMessage = ownMessage;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getMessage() {
        return message;
    }

    public static Message newNearbyMessage(MessageObject messageObject) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", messageObject.userId);
            json.put("userName", messageObject.userName);
            json.put("message", messageObject.message);
            // JSONObject.put throws only for non-finite numbers, so this catch is not reached with
            // these values. A null field is dropped from the object rather than stored, and
            // reading such a message back then fails.
            json.put("ownMessage", messageObject.ownMessage);
        } catch (JSONException ignored) {
        }
        return new Message(json.toString().getBytes(StandardCharsets.UTF_8), TYPE);
    }

    public static MessageObject fromNearbyMessage(Message message) {
        try {
            // A missing key, a value of the wrong type or bytes that are not JSON raise
            // JSONException. This is rethrown as an unchecked IllegalArgumentException, so a
            // listener that receives some other message fails here unless it catches.
            JSONObject json = new JSONObject(new String(message.getContent(), StandardCharsets.UTF_8));
            return new MessageObject(json.getString("userId"), json.getString("userName"),
                    json.getString("message"), json.getBoolean("ownMessage"));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a MessageObject", e);
        }
    }
}
