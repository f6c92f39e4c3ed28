// Stand-in for Firebase Cloud Messaging's message: the real one is built by Google Play services
// from what Google's servers send. Here a caller builds it from the sender ("/topics/<name>" for a
// topic message) and the data payload. It carries data only, so it has no notification payload.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data != null ? new HashMap<>(data) : new HashMap<>();
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
