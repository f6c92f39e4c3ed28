package ro.valnedor.sotaspotter.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Field and table name constants for the configuration database.
 */
public class ConfigContract {

    // Constants
    public static final String CONTENT_AUTHORITY =
            "ro.valnedor.sotaspotter.ConfigContract";

    // Base "content" URI
    private static final Uri BASE_CONTENT_URI =
            Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Holds constants only and cannot be instantiated.
     */
    private ConfigContract() {
    }

    /**
     * Class for the SMS gateways list.
     */
    public static class SmsGateway implements BaseColumns {
        // Table name
        public static final String TABLE_NAME = "smsgateways";

        /**
         * These MIME types are what SmsGatewaysProvider.getType returns for the gateway list URI
         * and a single-gateway URI.
         */
        static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.sotaspotter.smsgateways";
        static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.sotaspotter.smsgateway";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_SMS_GATEWAYS).build();

        /**
         * Table fields.
         * These column names are used directly in provider selections and projections. Changing
         * one also changes the table schema it refers to.
         */
        public static final String COLUMN_NAME_GATEWAY_COUNTRY = "country";
        public static final String COLUMN_NAME_GATEWAY_CARRIER = "carrier";
        public static final String COLUMN_NAME_GATEWAY_INFO = "info";
        public static final String COLUMN_NAME_GATEWAY_URL = "url";
        public static final String COLUMN_NAME_GATEWAY_NAME = "name";
        public static final String COLUMN_NAME_GATEWAY_NUMBER = "number";
        public static final String COLUMN_NAME_GATEWAY_FORMAT = "format";
    }

    /**
     * Class for the spot list the application is filtering.
     * Filter defines no content URI or MIME type, so no provider here routes to it.
     */
    @SuppressWarnings("unused")
    public static class Filter implements BaseColumns {
        // Table name
        public static final String TABLE_NAME = "filters";

        // Table fields
        public static final String COLUMN_NAME_FILTER_TYPE = "type";
        public static final String COLUMN_NAME_FILTER_ACTION = "action";
        public static final String COLUMN_NAME_FILTER_PRIORITY = "priority";
        public static final String COLUMN_NAME_ASSOCIATION_FILTER_VALUE = "associationvalue";
        public static final String COLUMN_NAME_REGION_FILTER_VALUE = "regionvalue";
        public static final String COLUMN_NAME_SUMMIT_FILTER_VALUE = "summitvalue";
        public static final String COLUMN_NAME_CALL_FILTER_VALUE = "callvalue";
        public static final String COLUMN_NAME_BAND_FILTER_VALUE = "bandvalue";
        public static final String COLUMN_NAME_MODE_FILTER_VALUE = "modevalue";
    }

    /**
     * Class for the spot list the application is monitoring.
     */
    @SuppressWarnings("unused")
    public static class Notification implements BaseColumns {
        // Table name
        public static final String TABLE_NAME = "notifications";

        /**
         * Table fields.
         * Several column names repeat the strings used in Filter, such as "type", "action" and
         * "priority". The two tables use the same names for matching fields.
         */
        public static final String COLUMN_NAME_NOTIFICATION_TYPE = "notificationtype";
        public static final String COLUMN_NAME_FILTER_TYPE = "type";
        public static final String COLUMN_NAME_NOTIFICATION_PRIORITY = "priority";
        public static final String COLUMN_NAME_FILTER_ACTION = "action";
        public static final String COLUMN_NAME_ASSOCIATION_FILTER_VALUE = "associationvalue";
        public static final String COLUMN_NAME_REGION_FILTER_VALUE = "regionvalue";
        public static final String COLUMN_NAME_SUMMIT_FILTER_VALUE = "summitvalue";
        public static final String COLUMN_NAME_CALL_FILTER_VALUE = "callvalue";
        public static final String COLUMN_NAME_BAND_FILTER_VALUE = "bandvalue";
        public static final String COLUMN_NAME_MODE_FILTER_VALUE = "modevalue";
    }

    /**
     * Path component for "smsgateways"-type resources.
     */
    private static final String PATH_SMS_GATEWAYS = "smsgateways";
}
