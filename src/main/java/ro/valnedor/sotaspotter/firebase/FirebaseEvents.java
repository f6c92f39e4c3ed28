/*
 * Holds the event names the app passes to FirebaseAnalytics.logEvent, as FiltersActivity and
 * FirebaseMessagingService_ do. Each value begins with ss_ and stays within Firebase's event-name
 * rules of letters, digits and underscores up to 40 characters; the longest here is 30.
 */
package ro.valnedor.sotaspotter.firebase;

public class FirebaseEvents {

    //Custom events

    static final String RECEIVED_SPOT_VIA_FCM = "ss_received_spot_via_fcm";
    /**
     * Unlike these public names, RECEIVED_SPOT_VIA_FCM above is package-private, so only classes
     * in the firebase package, such as FirebaseMessagingService_, can use it.
     */
    public static final String SEND_SPOT_VIA_SMS = "ss_send_spot_via_sms";
    public static final String SEND_SPOT_VIA_INTERNET = "ss_send_spot_via_internet";

    public static final String SPOT_DETAILS = "ss_spot_details";
    public static final String SUMMIT_DETAILS = "ss_summit_details";
    public static final String SUMMIT_DETAILS_DIRECTIONS = "ss_summit_details_directions";
    public static final String ALERT_DETAILS = "ss_alert_details";

    public static final String SUMMITS_DATABASE = "ss_summits_db";
    public static final String SUMMITS_DATABASE_UPDATE_SUCCESS = "ss_summits_db_update_success";
    public static final String SUMMITS_DATABASE_UPDATE_FAILURE = "ss_summits_db_update_failure";

    public static final String FILTERS_LIST = "ss_filters_list";
    public static final String FILTER_SAVE = "ss_filter_save";
    public static final String NOTIFICATIONS_LIST = "ss_notifications_list";
    public static final String NOTIFICATION_SAVE = "ss_notification_save";
    public static final String SMS_GATEWAYS = "ss_sms_gateways";
    public static final String SMS_GATEWAY_PROPERTIES = "ss_sms_gateway_properties";

    public static final String OPEN_HELP = "ss_open_help";
    public static final String OPEN_ABOUT = "ss_open_about";
    public static final String READ_PRIVACY_POLICY = "ss_read_privacy_policy";
    public static final String READ_TERMS_AND_CONDITIONS = "ss_read_terms_and_conditions";

    public static final String FIND_SUMMITS_NEARBY = "ss_find_summits_nearby";
    public static final String FIND_SUMMITS_BY_ASSOCIATION = "ss_find_summits_by_association";

}
