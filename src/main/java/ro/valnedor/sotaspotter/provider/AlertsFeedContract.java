package ro.valnedor.sotaspotter.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Field and table name constants for the alerts feed.
 */
public class AlertsFeedContract {

    // Constants
    public static final String CONTENT_AUTHORITY = "ro.valnedor.sotaspotter";

    // Base "content" URI
    private static final Uri BASE_CONTENT_URI =
            Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Holds constants only and cannot be instantiated.
     */
    private AlertsFeedContract() {
    }

    /**
     * Class for the alerts items.
     */
    public static class Item implements BaseColumns {
        // Table name
        public static final String TABLE_NAME = "alerts";

        /**
         * These MIME types are what FeedProvider.getType returns for the alerts list URI and the
         * single-alert URI.
         */
        static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.sotaspotter.alerts";
        static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.sotaspotter.alert";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEMS).build();

        /**
         * Table fields.
         * FeedDatabase builds the alerts table from these names. COLUMN_NAME_ID is the feed's own
         * id and is separate from the _ID primary key.
         */
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_TIME_STAMP = "timestamp";
        public static final String COLUMN_NAME_ASSOCIATION_CODE = "associationcode";
        public static final String COLUMN_NAME_SUMMIT_CODE = "summitcode";
        public static final String COLUMN_NAME_SUMMIT_DETAILS = "summitdetails";
        public static final String COLUMN_NAME_SUMMIT_POINTS = "summitpoints";
        public static final String COLUMN_NAME_POSTER_CALLSIGN = "postercallsign";
        public static final String COLUMN_NAME_ACTIVATING_CALLSIGN = "activatingcallsign";
        public static final String COLUMN_NAME_ACTIVATOR_NAME = "activatorname";
        public static final String COLUMN_NAME_FREQUENCY = "frequency";
        public static final String COLUMN_NAME_DATE_ACTIVATED = "dateactivated";
        public static final String COLUMN_NAME_COMMENTS = "comments";
    }

    /**
     * Path component for "items"-type resources.
     */
    private static final String PATH_ITEMS = "alerts";
}
