package ro.valnedor.sotaspotter.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Spots feed contract. Defines the structure of the spots Content Provider
 * content URIs by defining the authority of the provider, paths, base URIs, Item URI, MIME type.
 */
public class SpotsFeedContract {

    /**
     * The authority for the spots provider.
     */
    public static final String CONTENT_AUTHORITY = "ro.valnedor.sotaspotter";

    /**
     * The content URI for the top-level spots authority.
     **/
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Path component for "spot"-type resources.
     **/
    private static final String PATH_ITEMS = "spots";

    /**
     * Columns supported by "spots (received)" records.
     */
    public static class Item implements BaseColumns {
        /**
         * MIME type for lists of spots.
         */
        static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.sotaspotter.spots";

        /**
         * MIME type for individual spots.
         */
        static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.sotaspotter.spot";

        /** Fully qualified URI for "item" resources. */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_ITEMS).build();

        /** Table name. */
        public static final String TABLE_NAME = "spots";

        /**
         * This "id" column is separate from the inherited BaseColumns._ID ("_id"). The two names
         * differ only by the underscore, so pick the constant for the column you actually mean.
         */
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_ACTIVATOR_CALLSIGN = "activatorcallsign";
        public static final String COLUMN_NAME_ACTIVATOR_NAME = "activatorname";
        public static final String COLUMN_NAME_ASSOCIATION_CODE = "associationcode";
        public static final String COLUMN_NAME_FREQUENCY = "frequency";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_MODE = "mode";
        /**
         * SotaContract.Summit spells this column "SummitCode". SQLite treats column names
         * case-insensitively, so keep the two constants apart when one query names both tables.
         */
        public static final String COLUMN_NAME_SUMMIT_CODE = "summitcode";
        public static final String COLUMN_NAME_COMMENTS = "comments";
        public static final String COLUMN_NAME_HIGHLIGHT_COLOR = "highlightcolor";
        public static final String COLUMN_NAME_SUMMIT_DETAILS = "summitdetails";
        public static final String COLUMN_NAME_SUMMIT_POINTS = "summitpoints";
        /**
         * This is a different column from COLUMN_NAME_ACTIVATOR_CALLSIGN; the two must not be
         * swapped.
         */
        public static final String COLUMN_NAME_CALLSIGN = "callsign";
    }

    /**
     * To prevent someone from accidentally instantiating the contract class,
     * make the constructor private.
     */
    private SpotsFeedContract() {}
}
