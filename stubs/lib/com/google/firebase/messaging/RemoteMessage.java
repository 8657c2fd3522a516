/*
 * Stand-in for Firebase Cloud Messaging's message (see README): a data message.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) { this.data = new HashMap<>(data); }

    public Map<String, String> getData() { return Collections.unmodifiableMap(data); }
}
