/*
 * Stand-in for Google Play services' Nearby entry point (a Google network service, neither served
 * here nor rebuilt): Messages is one in-process broker shared by every stand-in client.
 */
package com.google.android.gms.nearby;

import com.google.android.gms.nearby.messages.Messages;

public class Nearby {

    public static final Object MESSAGES_API = new Object();

    public static final Messages Messages = new Messages();
}
