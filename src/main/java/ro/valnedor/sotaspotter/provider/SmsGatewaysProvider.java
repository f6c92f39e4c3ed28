/*
 * Exposes the smsgateways table of the configuration database under its own authority, through a
 * collection URI and a single-row URI whose last segment is the row _ID. The static UriMatcher
 * turns each URI into a route code, and every operation switches on it. Reads attach the request
 * URI to the cursor, and writes notify observers of the request URI, so open cursors are told to
 * reload after inserts, updates and deletes made through this provider.
 */
package ro.valnedor.sotaspotter.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import java.util.Objects;

import ro.valnedor.sotaspotter.common.db.ConfigDatabaseHelper;
import ro.valnedor.sotaspotter.common.db.SelectionBuilder;

/**
 * Provides access to the sms gateways.
 */
public class SmsGatewaysProvider extends ContentProvider {

    // Route value constants; must be unique within this file
    // These values are switch labels for this provider's matcher only, so they just need to be
    // distinct among themselves.
    private static final int ROUTE_GATEWAYS = 1;
    /**
     * ROUTE_GATEWAYS_ID covers one gateway row whose _ID is the last path segment.
     */
    private static final int ROUTE_GATEWAYS_ID = 2;

    // Helper object for accessing the underlying database
    private ConfigDatabaseHelper mDatabaseHelper;

    /**
     * The helper comes from ConfigDatabaseHelper.getHelper instead of being constructed here; this
     * provider asks it for a database handle only inside query, insert, delete and update.
     */
    @Override
    public boolean onCreate() {
        mDatabaseHelper = ConfigDatabaseHelper.getHelper(getContext());
        return true;
    }

    // URI string
    private static final String AUTHORITY = "ro.valnedor.sotaspotter.ConfigContract";

    /**
     * URI matcher for incoming URI requests.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // Populate the URI matcher
    static {
        // AUTHORITY equals ConfigContract.CONTENT_AUTHORITY, so SmsGateway.CONTENT_URI and the
        // per-row URIs that insert returns route back here.
        sUriMatcher.addURI(AUTHORITY, "smsgateways", ROUTE_GATEWAYS);
        // The * segment accepts any text, e.g. smsgateways/3 gives ROUTE_GATEWAYS_ID with id "3".
        sUriMatcher.addURI(AUTHORITY, "smsgateways/*", ROUTE_GATEWAYS_ID);
    }

    /**
     * Unknown URIs throw rather than yield null.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ROUTE_GATEWAYS:
                return ConfigContract.SmsGateway.CONTENT_TYPE;
            case ROUTE_GATEWAYS_ID:
                return ConfigContract.SmsGateway.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        Cursor cursor;
        switch (sUriMatcher.match(uri)) {
            // The _ID condition is added first, then control falls through so the collection case
            // adds the table name and the caller's selection to the same builder.
            case ROUTE_GATEWAYS_ID:
                String id = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", id);
                // falls through
            case ROUTE_GATEWAYS:
                builder.table(ConfigContract.SmsGateway.TABLE_NAME)
                        .where(selection, selectionArgs);
                cursor = builder.query(getContext(), db, projection, sortOrder);
                // The cursor watches the request URI, so the notifyChange calls in the write
                // methods reach it.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Only the collection URI accepts inserts; insertOrThrow throws on failure, and the new row id
     * is appended to CONTENT_URI, so id 5 yields smsgateways/5 under this authority.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Uri insertionResultUri;
        long insertionResultId;
        switch (sUriMatcher.match(uri)) {
            case ROUTE_GATEWAYS:
                insertionResultId =
                        db.insertOrThrow(ConfigContract.SmsGateway.TABLE_NAME, null, values);
                insertionResultUri =
                        Uri.parse(ConfigContract.SmsGateway.CONTENT_URI + "/" + insertionResultId);
                Objects.requireNonNull(getContext()).getContentResolver()
                        .notifyChange(uri, null, false);
                break;
            case ROUTE_GATEWAYS_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return insertionResultUri;
    }

    /**
     * The single-row case binds the path segment as an argument next to the caller's selection;
     * the returned count is what the builder reports.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case ROUTE_GATEWAYS:
                count = builder.table(ConfigContract.SmsGateway.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .delete(getContext(), db);
                break;
            case ROUTE_GATEWAYS_ID:
                String id = uri.getLastPathSegment();
                count = builder.table(ConfigContract.SmsGateway.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", id)
                        .where(selection, selectionArgs)
                        .delete(getContext(), db);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers are notified after any matched delete, including one that removed no rows.
        Objects.requireNonNull(getContext()).getContentResolver().notifyChange(uri, null, false);
        return count;
    }

    /**
     * Same routing as delete, with values applied to the matched rows.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder();
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case ROUTE_GATEWAYS:
                count = builder.table(ConfigContract.SmsGateway.TABLE_NAME)
                        .where(selection, selectionArgs)
                        .update(getContext(), db, values);
                break;
            case ROUTE_GATEWAYS_ID:
                String id = uri.getLastPathSegment();
                count = builder.table(ConfigContract.SmsGateway.TABLE_NAME)
                        .where(BaseColumns._ID + "=?", id)
                        .where(selection, selectionArgs)
                        .update(getContext(), db, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // As with delete, notification happens whatever the count.
        Objects.requireNonNull(getContext()).getContentResolver().notifyChange(uri, null, false);
        return count;
    }
}
