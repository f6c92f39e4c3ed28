// Stand-in for Firebase Cloud Messaging's topic subscription: the real one needs Google Play
// services on the device and Google's servers. It keeps the subscribed topics, so that the
// background-sync setting can be seen (getSubscribedTopics). The app ignores the returned Task,
// so the calls return nothing.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final Set<String> TOPICS = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        TOPICS.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        TOPICS.remove(topic);
    }

    /** The topics subscribed now (the live set, shared by the whole process). */
    public static Set<String> getSubscribedTopics() {
        return TOPICS;
    }
}
