/*
 * Receives Firebase Cloud Messaging traffic and turns spot messages from the sota_spots_2 topic
 * into local feed entries. Each message is logged and its sender checked, and only a sender equal
 * to /topics/sota_spots_2 is handled: its data map is read field by field into a
 * SpotsFeedParser.Item, passed to IncomingSpots.updateLocalFeedData and counted with an analytics
 * event. Token refreshes are only logged.
 */
package ro.valnedor.sotaspotter.firebase;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.net.IncomingSpots;
import ro.valnedor.sotaspotter.net.SpotsFeedParser;

public class FirebaseMessagingService_ extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessagingService_";
    public static final String SPOTS_TOPIC_NAME = "sota_spots_2";
    /**
     * FCM reports topic messages with getFrom set to /topics/ followed by the topic name, so this
     * is the exact string onMessageReceived compares against.
     */
    private static final String SPOTS_TOPIC_FROM = "/topics/" + SPOTS_TOPIC_NAME;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Utils.LogD(getApplicationContext(), TAG, "Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Utils.LogD(getApplicationContext(), TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Utils.LogD(getApplicationContext(), TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Utils.LogD(getApplicationContext(), TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // A message with no sender cannot be matched to the topic, so it is logged as an error and
        // dropped; messages from any other sender fail the check below and are ignored.
        if (remoteMessage.getFrom()==null) {
            Utils.LogE(getApplicationContext(), TAG, "Cannot determine topic");
            return;
        }

        if (remoteMessage.getFrom().equals(SPOTS_TOPIC_FROM)) {
            // Missing keys give null from the data map and go to the Item constructor as null; no
            // field is required at this point.
            String id = remoteMessage.getData().get("id");
            String timeStamp = remoteMessage.getData().get("timeStamp");
            String comments = remoteMessage.getData().get("comments");

            String callsign = remoteMessage.getData().get("callsign");
            String associationCode = remoteMessage.getData().get("associationCode");
            String summitCode = remoteMessage.getData().get("summitCode");
            String activatorCallsign = remoteMessage.getData().get("activatorCallsign");
            String activatorName = remoteMessage.getData().get("activatorName");
            String frequency = remoteMessage.getData().get("frequency");
            String mode = remoteMessage.getData().get("mode");
            // Only mode is normalised, e.g. "ssb" becomes "SSB"; the null check keeps an absent
            // mode from throwing.
            if (mode != null) {
                mode = mode.toUpperCase();
            }
            String summitDetails = remoteMessage.getData().get("summitDetails");
            String highlightColor = remoteMessage.getData().get("highlightColor");

            SpotsFeedParser.Item parsedFeedItem = new SpotsFeedParser.Item(getApplicationContext(), id, timeStamp, comments,
                    callsign, associationCode, summitCode, activatorCallsign, activatorName,
                    frequency, mode, summitDetails, highlightColor);

            // A fresh IncomingSpots is created for each message.
            IncomingSpots incomingSpots = new IncomingSpots();
            incomingSpots.updateLocalFeedData(getApplicationContext(), parsedFeedItem);

            // Logged only after updateLocalFeedData returns, so an exception there skips the
            // event.
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseEvents.RECEIVED_SPOT_VIA_FCM, null);
        }
    }
}
