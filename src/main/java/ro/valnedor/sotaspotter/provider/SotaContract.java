package ro.valnedor.sotaspotter.provider;

import android.provider.BaseColumns;

/**
 * SOTA summits helper class.
 * Defines table and column names for the summits data.
 */
public class SotaContract {

    /**
     * To prevent someone from accidentally instantiating the contract class,
     * making the constructor private.
     */
    private SotaContract() {}

    /*
     * Inner class that defines the table contents.
     * Implements BaseColumns, so rows also have the inherited _ID and _COUNT names. Unlike the
     * spots table, these column names are mixed case.
     */
    public static class Summit implements BaseColumns {
        public static final String TABLE_NAME = "summits";
        public static final String COLUMN_NAME_ASSOCIATION_NAME = "AssociationName";
        public static final String COLUMN_NAME_REGION_NAME = "RegionName";
        public static final String COLUMN_NAME_SUMMIT_NAME = "SummitName";
        public static final String COLUMN_NAME_ACTIVATION_DATE = "ActivationDate";
        public static final String COLUMN_NAME_ACTIVATION_COUNT = "ActivationCount";
        public static final String COLUMN_NAME_LATITUDE = "Latitude";
        public static final String COLUMN_NAME_LONGITUDE = "Longitude";
        /**
         * Altitude is kept in both units as separate columns, so neither one is derived from the
         * other when reading.
         */
        public static final String COLUMN_NAME_ALTITUDE_METERS = "AltM";
        public static final String COLUMN_NAME_ALTITUDE_FEET = "AltFt";
        public static final String COLUMN_NAME_POINTS = "Points";
        public static final String COLUMN_NAME_BONUS_POINTS = "BonusPoints";
        public static final String COLUMN_NAME_ACTIVATION_CALL = "ActivationCall";
        public static final String COLUMN_NAME_SUMMIT_CODE = "SummitCode";
    }
}
