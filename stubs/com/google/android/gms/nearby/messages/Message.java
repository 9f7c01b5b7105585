/*
 * Stand-in for Google Play services' Nearby Message (a Google network service, neither served here
 * nor rebuilt): content bytes and a type.
 */
package com.google.android.gms.nearby.messages;

public class Message {

    private final byte[] content;
    private final String type;

    public Message(byte[] content, String type) {
        this.content = content;
        this.type = type;
    }

    public byte[] getContent() {
        return content;
    }

    public String getType() {
        return type;
    }
}
