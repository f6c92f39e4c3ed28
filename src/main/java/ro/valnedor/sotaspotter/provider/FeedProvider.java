/*
 * Exposes two SQLite tables, spots and alerts, under one content authority, routing each URI by
 * its first path segment to a table and, when a second segment is present, to the single row with
 * that _ID. The static UriMatcher maps the four URI shapes to route codes, and every operation
 * switches on those codes. The nested FeedDatabase helper creates both tables on first open and
 * drops and rebuilds them when the schema version rises. Query, update and delete build their
 * conditions with a SelectionBuilder. Query cursors register on the request URI, and each write
 * then calls notifyChange on the request URI, so those cursors learn of changes. Inserts are
 * accepted only on the collection URIs and return a per-row URI built from the new row id.
 */
package ro.valnedor.sotaspotter.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import java.util.Objects;

import ro.valnedor.sotaspotter.common.db.SelectionBuilder;

/**
 * Provides access to the spots and alerts feeds database.
 */
public class FeedProvider extends ContentProvider {

    // Route value constants; must be unique within this file
    // These values are switch labels for this provider's matcher only, so they just need to be
    // distinct among themselves.
    private static final int SPOTS_ROUTE_ITEMS = 1;
    /**
     * The ITEMS_ID routes cover one row whose _ID is the last path segment; each operation adds
     * that _ID condition alongside the caller's selection.
     */
    private static final int SPOTS_ROUTE_ITEMS_ID = 2;
    private static final int ALERTS_ROUTE_ITEMS = 3;
    private static final int ALERTS_ROUTE_ITEMS_ID = 4;

    // Helper object for accessing the underlying database
    private FeedDatabase mDatabaseHelper;

    /**
     * Only constructs the helper and opens no database file here, so the first getReadableDatabase
     * or getWritableDatabase call is what runs FeedDatabase.onCreate or onUpgrade. Returning true
     * reports the provider as loaded.
     */
    @Override
    public boolean onCreate() {
        mDatabaseHelper = new FeedDatabase(getContext());
        return true;
    }

    // URI strings
    private static final String SPOTS_AUTHORITY = "ro.valnedor.sotaspotter";
    /**
     * Both authorities are the same string, so spots and alerts are told apart only by the first
     * path segment; this value must equal AlertsFeedContract.CONTENT_AUTHORITY for the URIs built
     * there to match here.
     */
    private static final String ALERTS_AUTHORITY = "ro.valnedor.sotaspotter";

    /**
     * URI matcher for incoming URI requests.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Populate the URI matcher
    static {
        sUriMatcher.addURI(SPOTS_AUTHORITY, "spots", SPOTS_ROUTE_ITEMS);
        // The * wildcard matches any single text segment, so a path of spots/42 routes to
        // SPOTS_ROUTE_ITEMS_ID, while a deeper path such as spots/42/x matches nothing and falls
        // to the default cases.
        sUriMatcher.addURI(SPOTS_AUTHORITY, "spots/*", SPOTS_ROUTE_ITEMS_ID);
        sUriMatcher.addURI(ALERTS_AUTHORITY, "alerts", ALERTS_ROUTE_ITEMS);
        sUriMatcher.addURI(ALERTS_AUTHORITY, "alerts/*", ALERTS_ROUTE_ITEMS_ID);
    }

    /**
     * Unknown URIs throw instead of returning null, so callers get an exception for any path
     * outside the four registered shapes.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case SPOTS_ROUTE_ITEMS:
                return SpotsFeedContract.Item.CONTENT_TYPE;
            case SPOTS_ROUTE_ITEMS_ID:
                return SpotsFeedContract.Item.CONTENT_ITEM_TYPE;
            case ALERTS_ROUTE_ITEMS:
                return AlertsFeedContract.Item.CONTENT_TYPE;
            case ALERTS_ROUTE_ITEMS_ID:
                return AlertsFeedContract.Item.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The readable handle may open, create or upgrade the database on first use.
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        Cursor cursor;
        switch (sUriMatcher.match(uri)) {
            // For a single row, the _ID condition is added first and control falls through to the
            // collection case, which adds the table and the caller's own selection to the same
            // builder; for spots/7 the _ID clause is bound to the string "7".
            case SPOTS_ROUTE_ITEMS_ID: {
                String id = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", id);
                // falls through
            }
            case SPOTS_ROUTE_ITEMS:
                builder.table("spots")
                        .where(selection, selectionArgs);
                cursor = builder.query(getContext(), db, projection, sortOrder);
                // Registering the request URI lets this cursor be told of later notifyChange calls
                // that the write methods issue.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case ALERTS_ROUTE_ITEMS_ID: {
                String id = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", id);
                // falls through
            }
            case ALERTS_ROUTE_ITEMS:
                builder.table(AlertsFeedContract.Item.TABLE_NAME)
                        .where(selection, selectionArgs);
                cursor = builder.query(getContext(), db, projection, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Inserts go only to a collection URI; the returned URI appends the new row id, so it matches
     * the single-row route, e.g. id 12 gives the alerts CONTENT_URI followed by /12.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Uri insertionResultUri;
        long insertionResultId;
        switch (sUriMatcher.match(uri)) {
            case SPOTS_ROUTE_ITEMS:
                // insertOrThrow raises an SQLException on failure instead of returning -1, so no
                // URI with a -1 id is built; because _id is an INTEGER PRIMARY KEY, the returned
                // row id is the _ID value.
                insertionResultId = db.insertOrThrow("spots",
                        null, values);
                insertionResultUri = Uri
                        .parse(SpotsFeedContract.Item.CONTENT_URI + "/" + insertionResultId);
                // Observers of the request URI are notified, with no observer passed to skip and
                // no network sync requested.
                Objects.requireNonNull(getContext()).getContentResolver()
                        .notifyChange(uri, null, false);
                break;
            // Single-row URIs reject inserts; the new row's id is always assigned by the table.
            case SPOTS_ROUTE_ITEMS_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            case ALERTS_ROUTE_ITEMS:
                insertionResultId = db.insertOrThrow(AlertsFeedContract.Item.TABLE_NAME,
                        null, values);
                insertionResultUri = Uri
                        .parse(AlertsFeedContract.Item.CONTENT_URI + "/" + insertionResultId);
                Objects.requireNonNull(getContext()).getContentResolver()
                        .notifyChange(uri, null, false);
                break;
            case ALERTS_ROUTE_ITEMS_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return insertionResultUri;
    }

    /**
     * Single-row URIs apply the _ID condition together with the caller's selection and return the
     * number of rows the builder reports as deleted.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case SPOTS_ROUTE_ITEMS:
                count = builder.table("spots")
                        .where(selection, selectionArgs)
                        .delete(getContext(), db);
                break;
            case SPOTS_ROUTE_ITEMS_ID:
                // The path segment goes in as a bound argument, not into the SQL text.
                String id = uri.getLastPathSegment();
                count = builder.table("spots")
                        .where(BaseColumns._ID + "=?", id)
                        .where(selection, selectionArgs)
                        .delete(getContext(), db);
                break;
            case ALERTS_ROUTE_ITEMS:
                count = builder.table(AlertsFeedContract.Item.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(getContext(), db);
                break;
            case ALERTS_ROUTE_ITEMS_ID:
                String id2 = uri.getLastPathSegment();
                count = builder.table(AlertsFeedContract.Item.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", id2)
                        .where(selection, selectionArgs)
                        .delete(getContext(), db);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Notification runs after the switch, so every matched route shares it, and it runs even
        // when count is 0; the default case throws before reaching it.
        Objects.requireNonNull(getContext()).getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Mirrors delete route by route, passing values to the builder for the matched rows and
     * returning the count it reports.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case SPOTS_ROUTE_ITEMS:
                count = builder.table("spots")
                        .where(selection, selectionArgs)
                        .update(getContext(), db, values);
                break;
            case SPOTS_ROUTE_ITEMS_ID:
                String id = uri.getLastPathSegment();
                count = builder.table("spots")
                        .where(BaseColumns._ID + "=?", id)
                        .where(selection, selectionArgs)
                        .update(getContext(), db, values);
                break;
            case ALERTS_ROUTE_ITEMS:
                count = builder.table(AlertsFeedContract.Item.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(getContext(), db, values);
                break;
            case ALERTS_ROUTE_ITEMS_ID:
                String id2 = uri.getLastPathSegment();
                count = builder.table(AlertsFeedContract.Item.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", id2)
                        .where(selection, selectionArgs)
                        .update(getContext(), db, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // As in delete, observers hear of the update even if no row changed.
        Objects.requireNonNull(getContext()).getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Feed database helper.
     */
    private static class FeedDatabase extends SQLiteOpenHelper {

        // Database name
        final static String DATABASE_NAME = "feed.db";

        // Database schema version
        final static int FEED_DATABASE_VERSION = 4;

        // The feed database tables initialization and creation constants
        // Each type string starts with a space so it can be appended straight after a column name.
        private static final String TYPE_TEXT = " TEXT";
        /**
         * Like TYPE_TEXT, starts with a space; COMMA_SEP separates column definitions, and the
         * last column closes with ")" instead.
         */
        private static final String TYPE_INTEGER = " INTEGER";
        private static final String COMMA_SEP = ",";

        // SQL table create statement for the spots. This table stores the
        // spots retrieved from the different spots sources
        private static final String SQL_CREATE_SPOTS_TABLE =
                "CREATE TABLE spots (_id INTEGER PRIMARY KEY,id TEXT,timestamp TEXT,"
                        + "comments TEXT,callsign TEXT,associationcode TEXT,summitcode TEXT,"
                        + "activatorcallsign TEXT,activatorname TEXT,frequency TEXT,mode TEXT,"
                        + "summitdetails TEXT,highlightcolor TEXT,summitpoints TEXT)";

        // SQL table create statement for the alerts. This table stores the
        // alerts retrieved from the different spots sources
        private static final String SQL_CREATE_ALERTS_TABLE =
                "CREATE TABLE " + AlertsFeedContract.Item.TABLE_NAME + " ("
                        + AlertsFeedContract.Item._ID + TYPE_INTEGER + " PRIMARY KEY,"
                        + AlertsFeedContract.Item.COLUMN_NAME_ID + TYPE_TEXT + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_TIME_STAMP + TYPE_TEXT + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_DATE_ACTIVATED + TYPE_TEXT
                        + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_ASSOCIATION_CODE + TYPE_TEXT + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_SUMMIT_CODE + TYPE_TEXT + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_SUMMIT_DETAILS + TYPE_TEXT + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_POSTER_CALLSIGN + TYPE_TEXT + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_ACTIVATING_CALLSIGN + TYPE_TEXT
                        + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_ACTIVATOR_NAME + TYPE_TEXT + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_FREQUENCY + TYPE_TEXT + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_COMMENTS + TYPE_TEXT + COMMA_SEP
                        + AlertsFeedContract.Item.COLUMN_NAME_SUMMIT_POINTS + TYPE_TEXT + ")";

        /**
         * SQL statements for deleting the feed tables.
         * Used only by onUpgrade. IF EXISTS lets the drop succeed even when a table is missing.
         */
        private static final String SQL_DELETE_SPOT_ITEMS =
                "DROP TABLE IF EXISTS spots";
        private static final String SQL_DELETE_ALERT_ITEMS =
                "DROP TABLE IF EXISTS " + AlertsFeedContract.Item.TABLE_NAME;

        /**
         * Initializes the feed SQLite helper.
         */
        FeedDatabase(Context context) {
            // A null cursor factory keeps the default cursors; the version number decides whether
            // onCreate or onUpgrade runs when the file is opened.
            super(context, DATABASE_NAME, null, FEED_DATABASE_VERSION);
        }

        /**
         * Creates the spots and alerts tables.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Runs only when feed.db does not exist yet, and creates both tables during that same
            // open.
            sqLiteDatabase.execSQL(SQL_CREATE_SPOTS_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_ALERTS_TABLE);
        }

        /**
         * Drops the spots and alerts tables and re-creates them.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Any upward version change discards every stored spot and alert, whatever oldVersion
            // was; the tables stay empty until rows are inserted again.
            sqLiteDatabase.execSQL(SQL_DELETE_SPOT_ITEMS);
            sqLiteDatabase.execSQL(SQL_DELETE_ALERT_ITEMS);
            // Recreating through onCreate gives the upgraded database the same schema as a fresh
            // install.
            onCreate(sqLiteDatabase);
        }
    }
}
