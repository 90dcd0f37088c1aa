/*
 * Stand-in for Google's push service (Firebase Cloud Messaging), which can't be had here: a push,
 * built from its data map by whoever delivers it. A data push carries no notification.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Object getNotification() {
        return null;
    }
}
