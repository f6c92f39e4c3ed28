/*
 * Runs one sync pass for the app. When the sync extras carry the sync_spots flag, it requests
 * spots and alerts through SOTARestClient and hands each JSON array reply to IncomingSpots or
 * IncomingAlerts. It then checks two timestamps in the default shared preferences. Once about six
 * hours have passed, it downloads the SMS gateways XML with downloadUrl and merges it into the
 * ConfigContract.SmsGateway provider through updateSmsGateways. If automatic updates are on, it
 * also sanity-checks the local summits database and refreshes it through updateSummitsDatabase,
 * whose rebuild runs on a background thread that outlives onPerformSync.
 */
package ro.valnedor.sotaspotter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.exceptions.SOTARestClientException;
import ro.valnedor.sotaspotter.filters.FilterUtils;
import ro.valnedor.sotaspotter.net.IncomingAlerts;
import ro.valnedor.sotaspotter.net.IncomingSpots;
import ro.valnedor.sotaspotter.net.SOTARestClient;
import ro.valnedor.sotaspotter.net.SmsGatewaysXmlParser;
import ro.valnedor.sotaspotter.net.SummitsDatabaseDownloader;
import ro.valnedor.sotaspotter.net.SummitsDatabaseXmlParser;
import ro.valnedor.sotaspotter.notifications.Notification;
import ro.valnedor.sotaspotter.notifications.NotificationUtils;
import ro.valnedor.sotaspotter.provider.ConfigContract;

/**
 * Define a sync adapter for the app.
 * Fetches spots and alerts when a sync asks for them. About every 6 hours it also refreshes
 * the SMS gateways list and the summits database from their XML descriptions.
 */
class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Log tag passed to every Utils.LogI, LogW and LogE call in this class.
     */
    private static final String TAG = "SyncAdapter";
    /**
     * The two notification IDs differ, so the gateways notice and the summits notice are posted
     * under separate IDs and one does not replace the other.
     */
    private static final int NOTIFICATION_ID_SMS_GATEWAYS_UPDATED = 9001;
    private static final int NOTIFICATION_ID_SUMMITS_DB_UPDATED = 9002;

    /*
     * Network connection timeout, in milliseconds.
     */
    static final int NET_CONNECT_TIMEOUT_MILLIS = 15000;
    /*
     * Network read timeout, in milliseconds.
     */
    static final int NET_READ_TIMEOUT_MILLIS = 10000;

    /**
     * URL address to the "official" SMS gateways updates.
     */
    private static final String SMS_GATEWAYS_URL =
            System.getProperty("sota.downloads.url", "https://downloads.example") + "/SOTA-Spotter/smsgateways.xml";
    /**
     * Upper bound on local SMS gateway rows after a merge; updateSmsGateways deletes the oldest
     * kept rows in cursor order until the projected total fits.
     */
    private static final int MAX_NUMBER_OF_SMS_GATEWAYS = 20;
    /**
     * URL address to the "official" summits database updates.
     */
    static final String SUMMITS_DATABASE_XML_URL =
            System.getProperty("sota.downloads.url", "https://downloads.example") + "/SOTA-Spotter/summitsdb.xml";

    /**
     * Content resolver, for performing database operations.
     */
    private final ContentResolver mContentResolver;

    /**
     * The column order here must match the COLUMN_SMS_GATEWAYS_* indices below, because the cursor
     * is read by position, not by name; inserting a column shifts every index after it.
     */
    private static final String[] PROJECTION_SMS_GATEWAYS = new String[]{
            "_id",
            "name",
            "number",
            "country",
            "carrier",
            "info",
            "url",
            "format"
    };

    // Constants representing column positions from PROJECTION_SMS_GATEWAYS.
    private static final int COLUMN_SMS_GATEWAYS_ID = 0;
    private static final int COLUMN_SMS_GATEWAYS_NAME = 1;
    private static final int COLUMN_SMS_GATEWAYS_NUMBER = 2;
    private static final int COLUMN_SMS_GATEWAYS_COUNTRY = 3;
    private static final int COLUMN_SMS_GATEWAYS_CARRIER = 4;
    private static final int COLUMN_SMS_GATEWAYS_INFO = 5;
    private static final int COLUMN_SMS_GATEWAYS_URL = 6;
    private static final int COLUMN_SMS_GATEWAYS_FORMAT = 7;

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    SyncAdapter(Context context, boolean autoInitialize) {
        // Filters and notifications are loaded here and again in onPerformSync if their static
        // loaded flags are still false, so a sync never runs with them unloaded.
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
        FilterUtils.loadFilters(context);
        NotificationUtils.loadNotifications(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // Only reloads when the static flag reports nothing loaded, so repeated syncs on the same
        // adapter do not reload each time.
        if (!FilterUtils.filtersLoaded) {
            FilterUtils.loadFilters(getContext());
        }
        if(!NotificationUtils.notificationsLoaded) {
            NotificationUtils.loadNotifications(getContext());
        }

        // get default shared preferences
        final SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getContext());

        // The spots and alerts requests run only when the caller put sync_spots = true in the
        // extras; a sync without that extra goes straight to the timed SMS gateway and summits
        // checks.
        final boolean isManualSync = extras.getBoolean("sync_spots", false);

        if(isManualSync) {

            Utils.LogI(getContext(), TAG, "Beginning initial spots synchronization");

            try {
                // SOTARestClientException is caught below and only logged, so a failed spots
                // request still lets the alerts request and both timed checks run.
                SOTARestClient.getSpots(getContext(), "40", "all", null,
                        new JsonHttpResponseHandler() {
                            // A 200 reply whose body parses as a single JSON object lands here and
                            // is ignored; only a JSON array body reaches the spots update.
                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {
                                // called when response HTTP status is "200 OK"
                            }

                            // The three onFailure overloads differ only by how the body parsed
                            // (object, array or raw string); the [1], [2] and [3] tags in the log
                            // tell them apart, and each still calls the base handler.
                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  Throwable e, JSONObject response) {
                                Utils.LogE(getContext(),
                                        TAG,
                                        "Error retrieving spots " +
                                                "[1]: status " + statusCode +
                                                ", response: " + (response != null ?
                                                response.toString() : "null"));
                                super.onFailure(statusCode, headers, e, response);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  Throwable e, JSONArray response) {
                                Utils.LogE(getContext(),
                                        TAG,
                                        "Error retrieving spots " +
                                                "[2]: status " + statusCode +
                                                ", response: " + (response != null ?
                                                response.toString() : "null"));
                                super.onFailure(statusCode, headers, e, response);
                            }

                            // The array reply and the SyncResult of this sync are handed to a
                            // fresh IncomingSpots, which applies them to local data.
                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONArray response) {
                                IncomingSpots incomingSpots = new IncomingSpots();
                                incomingSpots.updateLocalFeedData(getContext(), response, syncResult);
                            }

                            // Raw string failures log the text as received, which may be null if
                            // no body came back.
                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  String res, Throwable e) {
                                Utils.LogE(getContext(),
                                        TAG,
                                        "Error retrieving spots " +
                                                "[3]: status " + statusCode +
                                                ", response: " + res);
                                super.onFailure(statusCode, headers, res, e);
                            }

                        }
                );
            } catch (SOTARestClientException e) {
                // Only the message is logged, so this spots error does not stop the sync.
                Utils.LogE(getContext(),
                        TAG,
                        "SOTA Rest Client exception: " + e.getMessage());
            }

            Utils.LogI(getContext(), TAG, "Initial spots synchronization complete");

            Utils.LogI(getContext(), TAG, "Beginning initial alerts synchronization");

            // Mirrors the spots request above with the same per-overload logging. This call is not
            // inside a try block, so anything it throws ends onPerformSync before the timed
            // checks.
            SOTARestClient.getAlerts(getContext(), null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            // called when response HTTP status is "200 OK"
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable e, JSONObject response) {
                            Utils.LogE(getContext(),
                                    TAG,
                                    "Error retrieving alerts " +
                                            "[1]: status " + statusCode +
                                            ", response: " + (response != null ?
                                            response.toString() : "null"));
                            super.onFailure(statusCode, headers, e, response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable e, JSONArray response) {
                            Utils.LogE(getContext(),
                                    TAG,
                                    "Error retrieving alerts " +
                                            "[2]: status " + statusCode +
                                            ", response: " + (response != null ?
                                            response.toString() : "null"));
                            super.onFailure(statusCode, headers, e, response);
                        }

                        // A JSON array reply goes to IncomingAlerts together with the same
                        // SyncResult used for spots.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONArray response) {
                            IncomingAlerts incomingAlerts = new IncomingAlerts();
                            incomingAlerts.updateLocalFeedData(getContext(), response, syncResult);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String res, Throwable e) {
                            Utils.LogE(getContext(),
                                    TAG,
                                    "Error retrieving alerts " +
                                            "[3]: status " + statusCode +
                                            ", response: " + res);
                            super.onFailure(statusCode, headers, res, e);
                        }

                    }
            );

            Utils.LogI(getContext(), TAG, "Initial alerts synchronization complete");
        }

        // Get current time
        long current_time = System.currentTimeMillis()/1000;

        // Get last SMS gateways list check time
        long last_smsgateways_list_check = (current_time -
                sharedPrefs.getLong("sms_gateways_list_last_checked", 0));

        // If we haven't checked for updated SMS gateways list and it's time to
        // check again...
        if (last_smsgateways_list_check > 21540) { // ~6 hours
            // reset preference
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // The check time is saved before the download is tried, so a failed download is not
            // retried until the next ~6 hour window. With no saved value the default 0 makes the
            // elapsed time equal to the current epoch seconds, so the first sync always checks.
            // 21540 s is 359 minutes, one minute short of 6 hours, so a periodic sync that arrives
            // slightly early still passes the test.
            editor.putLong("sms_gateways_list_last_checked", current_time);
            editor.apply();

            Utils.LogI(getContext(), TAG, "Beginning update of SMS gateways list");
            URL url;
            // Starts null so the finally block can tell whether downloadUrl returned a stream that
            // now needs closing.
            InputStream stream = null;

            try {
                url = new URL(SMS_GATEWAYS_URL);
                try {
                    Utils.LogI(getContext(), TAG, "Streaming data from network: " + url);
                    // The stream is read straight from the network by updateSmsGateways, so it has
                    // to stay open until the merge finishes parsing.
                    stream = downloadUrl(url);
                    updateSmsGateways(stream);
                } catch (XmlPullParserException e) {
                    Utils.LogE(getContext(), TAG, "XML parser exception: " + e.toString());
                    return;
                } catch (RemoteException e) {
                    Utils.LogE(getContext(), TAG, "Remote exception: " + e.toString());
                    return;
                } catch (OperationApplicationException e) {
                    Utils.LogE(getContext(), TAG, "Operation application exception: " + e.toString());
                    return;
                } catch (Exception e) {
                    // This handler also catches IOException thrown by downloadUrl or the parser,
                    // because it comes before the outer catch. It only logs, so the summits step
                    // still runs. The three handlers above it return instead, which skips the
                    // summits check for this sync.
                    Utils.LogE(getContext(), TAG, "Exception: " + e.getMessage());
                } finally {
                    // Closing here happens on every path through the inner try, including the
                    // early returns, and an IOException from close() goes to the outer handler.
                    if (stream != null) {
                        stream.close();
                    }
                }
            } catch (MalformedURLException e) {
                // Only the URL constructor can raise this. A malformed base in the
                // sota.downloads.url system property would fail here on every sync and skip the
                // summits step.
                Utils.LogE(getContext(), TAG, "Malformed URL: " + e.toString());
                return;
            } catch (IOException e) {
                // Reached by an IOException from stream.close() in the finally block; the return
                // skips the summits step.
                Utils.LogE(getContext(), TAG, "IO exception: " + e.toString());
                return;
            }

            Utils.LogI(getContext(), TAG, "SMS gateways list update complete");
        }

        // If summit database automatic updates are enabled...
        if (sharedPrefs.getBoolean("checkbox_summits_database_automatic_update", true)){
            // Get time elapsed since the last summits database check
            long last_summitsdb_check = (current_time -
                    sharedPrefs.getLong("summits_db_last_checked", 0));

            // If we haven't checked for updated summits database and it's time to
            // check again...
            if (last_summitsdb_check > 21540) { // ~6 hours
                // reset preference
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Same timing rule as the SMS gateways check but with its own key, so the two
                // refreshes run on independent six-hour clocks. The timestamp is again written
                // before the attempt.
                editor.putLong("summits_db_last_checked", current_time);
                editor.apply();

                // The query groups by AssociationName, so the row count is the number of distinct
                // associations, not the number of summits.
                String[] projection = {
                        "_id",
                        "SummitCode",
                        "AssociationName",
                };

                // Set when the local summits table looks unusable; it leads to summits_db_version
                // being reset to 0 before the download.
                boolean localDbCorrupted = false;

                String groupBy = "AssociationName";

                Cursor cursor = null;
                Utils.LogI(getContext(), TAG, "* Checking local database...");
                try {
                    // The arguments are the projection, no selection or selection arguments, the
                    // GROUP BY column, and SummitCode as the last argument.
                    cursor = SotaDatabaseHelper.getHelper(getContext()).query(getContext(),
                            projection, null, null, groupBy,
                            "SummitCode");

                    // A null or already closed cursor counts as corruption, the same as a corrupt
                    // database exception.
                    if (cursor == null) {
                        Utils.LogE(getContext(), TAG, "* The cursor is null.");
                        localDbCorrupted = true;
                    }

                    if (cursor != null) {
                        if (cursor.isClosed()) {
                            Utils.LogE(getContext(), TAG, "* The cursor is closed.");
                            localDbCorrupted = true;
                        }
                    }

                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            Utils.LogI(getContext(), TAG, "* Loaded " + cursor.getCount() +
                                    " associations.");
                            // Fewer than 140 distinct associations counts as a damaged or partial
                            // database. For example, a table holding rows for only 120
                            // associations sets the flag and resets the stored version.
                            if (cursor.getCount() < 140) {
                                localDbCorrupted = true;
                            }
                        }
                    }
                } catch (SQLiteDatabaseCorruptException e) {
                    // SQLiteDatabaseCorruptException must be caught before SQLiteException because
                    // it is a subclass; Java rejects a handler that can never be reached.
                    Utils.LogE(getContext(), TAG, "SQLite database corrupt exception: " +
                            e.getMessage());
                    localDbCorrupted = true;
                } catch (SQLiteException e) {
                    // Other SQLite and illegal-state errors are only logged and do not set the
                    // flag, so the stored version is kept.
                    Utils.LogE(getContext(), TAG, "SQLite exception: " + e.getMessage());
                } catch (IllegalStateException e) {
                    Utils.LogE(getContext(), TAG, "Illegal state exception: " + e.getMessage());
                } finally {
                    // The cursor is closed on every path, including after an exception, before the
                    // download starts.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if(localDbCorrupted) {
                    Utils.LogW(getContext(), TAG, "* Resetting local summits database version.");
                    // Reuses the editor from the timestamp write above; the second apply commits
                    // the version reset as a separate change.
                    editor.putInt("summits_db_version", 0);
                    editor.apply();
                }

                Utils.LogI(getContext(), TAG, "Beginning update of summits database");
                URL url;
                InputStream stream = null;

                try {
                    url = new URL(SUMMITS_DATABASE_XML_URL);
                    try {
                        Utils.LogI(getContext(), TAG, "Streaming data from network: " + url);
                        // The same open, parse and close pattern as the SMS gateways step.
                        // updateSummitsDatabase returns as soon as it has started the download
                        // thread, so the stream is closed before the rebuild completes.
                        stream = downloadUrl(url);
                        updateSummitsDatabase(stream);
                    } catch (XmlPullParserException e) {
                        // Returning here is the last step anyway, so this only skips the
                        // completion log below.
                        Utils.LogE(getContext(), TAG, "Xml parser exception: " + e.toString());
                        return;
                    } catch (Exception e) {
                        // Any other failure, including IOException from downloadUrl, is logged and
                        // falls through to the completion log.
                        Utils.LogE(getContext(), TAG, "Exception: " + e.getMessage());
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                } catch (MalformedURLException e) {
                    Utils.LogE(getContext(), TAG, "Malformed URL exception: " + e.toString());
                    return;
                } catch (IOException e) {
                    Utils.LogE(getContext(), TAG, "IO exception: " + e.toString());
                    return;
                }

                // Logged once parsing and the download start are done; the database rebuild may
                // still be running on the background thread.
                Utils.LogI(getContext(), TAG, "Summits database update complete");
            }
        }
    }

    /**
     * Given an InputStream representing a feed from the service, update the local content provider
     * accordingly.
     */
    private void updateSmsGateways(InputStream stream)
            throws IOException, XmlPullParserException, RemoteException,
            OperationApplicationException {

        // The merge works in three passes over the local cursor. First, an optional full wipe when
        // the feed starts with a listupdate item. Second, matching local rows to downloaded items
        // by name, scheduling updates and deletes. Third, trimming kept rows to
        // MAX_NUMBER_OF_SMS_GATEWAYS. Inserts for unmatched items come last, and the whole list is
        // applied as one batch.
        SmsGatewaysXmlParser entryParser = new SmsGatewaysXmlParser(getContext());

        ContentResolver contentResolver = getContext().getContentResolver();

        Utils.LogI(getContext(), TAG, "Fetching local entries for merge");
        Uri uri = ConfigContract.SmsGateway.CONTENT_URI;

        // A null projection order is not requested, so rows come in whatever order the provider
        // returns; the trimming pass later deletes from the front of that order.
        Cursor c = contentResolver.query(uri, PROJECTION_SMS_GATEWAYS, null, null, null);
        if (c == null) {
            Utils.LogE(getContext(), TAG, "The cursor is null.");
            return;
        }

        if (c.isClosed()) {
            Utils.LogE(getContext(), TAG, "The cursor is closed.");
            return;
        }

        Utils.LogI(getContext(), TAG, "Found " + c.getCount() + " local SMS gateways. Computing merge solution...");

        // Pending content provider operations
        ArrayList<ContentProviderOperation> in_order_entries = new ArrayList<>();

        Utils.LogI(getContext(), TAG, "Parsing stream as Atom feed");
        // The whole stream is parsed before any provider change, so a parse error thrown here
        // leaves the local table as it was.
        final List<SmsGatewaysXmlParser.Item> entries = entryParser.parse(stream);

        // Process first <item>; if its name is "listupdate", remove all local entries
        if((entries.size() > 0) && entries.get(0).name.equals("listupdate")) {
            // A first item named listupdate marks a new list version. Every local row is deleted
            // in its own batch, applied right away, before the merge below. The check on size()
            // keeps an empty feed from reaching get(0).
            Utils.LogI(getContext(), TAG, "New SMS gateways list version available. Removing all " +
                    c.getCount() + " local SMS gateways.");

            int id;

            // Each delete targets the row URI built from the content URI plus the row id, so rows
            // are removed one by one rather than with a table-wide delete.
            while (c.moveToNext()) {
                id = c.getInt(COLUMN_SMS_GATEWAYS_ID);
                Uri entryUri = ConfigContract.SmsGateway.CONTENT_URI.buildUpon().appendPath(
                        Integer.toString(id)).build();
                Utils.LogI(getContext(), TAG, "Scheduling delete: " + entryUri);

                in_order_entries.add(ContentProviderOperation.newDelete(entryUri).build());
            }

            // This first batch must be applied before the requery below, so the merge then sees
            // the table after the wipe.
            mContentResolver.applyBatch("ro.valnedor.sotaspotter.ConfigContract",
                    in_order_entries);
            mContentResolver.notifyChange(
                    ConfigContract.SmsGateway.CONTENT_URI,
                    null,                   // No local observer
                    false);

            // Cleared so the deletes already applied are not sent again in the final batch.
            in_order_entries.clear();

            // Remove first <item>, as we have already processed it
            entries.remove(0);

            // Remove SMS gateway preference
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The active gateway settings are removed because the gateway they name may be gone
            // after the wipe; all seven keys go together so no partial gateway stays selected.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.remove("active_sms_gateway_name");
            editor.remove("active_sms_gateway_number");
            editor.remove("active_sms_gateway_country");
            editor.remove("active_sms_gateway_carrier");
            editor.remove("active_sms_gateway_info");
            editor.remove("active_sms_gateway_url");
            editor.remove("active_sms_gateway_format");
            editor.apply();

            // The old cursor still reflects the rows from before the wipe, so it is closed and
            // replaced by a fresh query.
            c.close();

            // Requery the local content provider
            c = contentResolver.query(uri, PROJECTION_SMS_GATEWAYS, null, null, null);
            if (c == null) {
                Utils.LogE(getContext(), TAG, "The cursor is null.");
                return;
            }

            if (c.isClosed()) {
                Utils.LogE(getContext(), TAG, "The cursor is closed.");
                return;
            }

            // Posted only on the listupdate path; an ordinary merge that only updates, inserts or
            // trims rows posts no notification.
            Utils.showNotification(getContext(), getContext().getString(R.string.app_name),
            getContext().getString(R.string.notification_sms_gateways_updated),
                    EnumSet.of(Notification.NotificationType.NT_NOTIFICATION),
                    "general_notification_channel", NOTIFICATION_ID_SMS_GATEWAYS_UPDATED);
        }

        Utils.LogI(getContext(), TAG,"Parsing complete. Found " + entries.size() + " entries");

        // Keyed by name, so when the feed repeats a name the later item replaces the earlier one
        // and only one row is inserted or updated for it.
        HashMap<String, SmsGatewaysXmlParser.Item> smsGateways = new HashMap<>();
        for (SmsGatewaysXmlParser.Item e : entries) {
            smsGateways.put(e.name, e);
        }

        // Find stale data
        int id;
        String name;
        String number;
        String country;
        String carrier;
        String info;
        String url;
        String format;
        Uri entryUri;
        // Local rows scheduled for deletion below as missing from the downloaded list
        HashSet<Integer> staleIds = new HashSet<>();

        // Find SMS gateways to remove
        while (c.moveToNext()) {
            id = c.getInt(COLUMN_SMS_GATEWAYS_ID);
            name = c.getString(COLUMN_SMS_GATEWAYS_NAME);
            number = c.getString(COLUMN_SMS_GATEWAYS_NUMBER);
            country = c.getString(COLUMN_SMS_GATEWAYS_COUNTRY);
            carrier = c.getString(COLUMN_SMS_GATEWAYS_CARRIER);
            info = c.getString(COLUMN_SMS_GATEWAYS_INFO);
            url = c.getString(COLUMN_SMS_GATEWAYS_URL);
            format = c.getString(COLUMN_SMS_GATEWAYS_FORMAT);

            // After a local row claims a name, that name is removed from the map. A second local
            // row with the same name finds no match and is scheduled for deletion, so at most one
            // local row per name survives.
            SmsGatewaysXmlParser.Item match = smsGateways.get(name);
            if (match != null) {
                // We've found an existing SMS gateway for this name
                smsGateways.remove(name);
                entryUri = ConfigContract.SmsGateway.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();

                // Check to see if the entry needs to be updated
                if (((match.name != null) && !match.name.equals(name)) ||
                        ((match.number != null) && !match.number.equals(number)) ||
                        ((match.country != null) && !match.country.equals(country)) ||
                        ((match.carrier != null) && !match.carrier.equals(carrier)) ||
                        ((match.info != null) && !match.info.equals(info)) ||
                        ((match.url != null) && !match.url.equals(url)) ||
                        ((match.format != null) && !match.format.equals(format))) {

                    // Only a non-null downloaded field that differs from the local value triggers
                    // an update. Once an update is scheduled, all seven columns are written, so a
                    // field missing from the feed is stored as null.
                    Utils.LogI(getContext(), TAG, "Scheduling update: " + entryUri);
                    in_order_entries.add(ContentProviderOperation.newUpdate(entryUri)
                            .withValue("name", match.name)
                            .withValue("number", match.number)
                            .withValue("country", match.country)
                            .withValue("carrier", match.carrier)
                            .withValue("info", match.info)
                            .withValue("url", match.url)
                            .withValue("format", match.format)
                            .build());
                } else {
                    Utils.LogI(getContext(), TAG, "No action: " + entryUri);
                }
            } else {
                // Not present in the downloaded list; schedule a delete operation
                entryUri = ConfigContract.SmsGateway.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
                // The id is recorded so the trimming pass does not schedule a second delete or
                // count this row twice.
                Utils.LogI(getContext(), TAG, "Scheduling delete: " + entryUri);
                in_order_entries.add(ContentProviderOperation.newDelete(entryUri).build());
                staleIds.add(id);
            }

        }
        // Rewinds the cursor so the trimming loop can walk the same rows again from the first one.
        c.moveToPosition(-1);

        // For example, 18 local rows kept after the stale deletes plus 5 new items give 23. The
        // first 3 kept rows in cursor order get delete operations to bring the count to 20.
        int count = c.getCount() - staleIds.size() + smsGateways.size();
        // Delete local entries from the start until the total fits within MAX_NUMBER_OF_SMS_GATEWAYS
        while (count > MAX_NUMBER_OF_SMS_GATEWAYS && c.moveToNext()) {
            // Scheduling a delete operation.
            id = c.getInt(COLUMN_SMS_GATEWAYS_ID);
            // Stale rows already have a delete scheduled and were subtracted from count, so
            // skipping them leaves count unchanged. A kept row that was scheduled for an update
            // can still be deleted here, and the update then runs first in the batch.
            if (staleIds.contains(id)) {
                continue;
            }
            entryUri = ConfigContract.SmsGateway.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
            Utils.LogI(getContext(), TAG, "Scheduling delete: " + entryUri);
            in_order_entries.add(ContentProviderOperation.newDelete(entryUri).build());
            count--;
        }

        // Closed before the inserts are built, since only the map is needed from here on.
        c.close();

        // After the matching loop, the map holds only downloaded names with no local row, so every
        // remaining item becomes an insert.
        for (SmsGatewaysXmlParser.Item e : smsGateways.values()) {
            Utils.LogI(getContext(), TAG, "Scheduling insert: SMS gateway " + e.name +
                    " - " + e.number);
            in_order_entries.add(ContentProviderOperation.newInsert(
                    ConfigContract.SmsGateway.CONTENT_URI)
                    .withValue("name", e.name)
                    .withValue("number", e.number)
                    .withValue("country", e.country)
                    .withValue("carrier", e.carrier)
                    .withValue("info", e.info)
                    .withValue("url", e.url)
                    .withValue("format", e.format)
                    .build());
        }
        Utils.LogI(getContext(), TAG, "Merge solution ready. Applying batch update");
        // applyBatch runs the operations in list order: matching updates and deletes first, then
        // trimming deletes, then inserts. Any RemoteException or OperationApplicationException is
        // passed up to onPerformSync.
        mContentResolver.applyBatch("ro.valnedor.sotaspotter.ConfigContract", in_order_entries);
        // Observers of the gateway URI are told the table changed, and the change is not sent to
        // the sync framework as a network sync request.
        mContentResolver.notifyChange(
                ConfigContract.SmsGateway.CONTENT_URI,
                // URI where data was modified
                null,                           // No local observer
                false);
    }

    /**
     * Given an InputStream representing a feed from the service, parse and update the local content
     * provider accordingly.
     */
    private void updateSummitsDatabase(InputStream stream)
            throws IOException, XmlPullParserException {

        // The parser gets the context as well as the stream, so what it returns can depend on
        // local state; an empty list means nothing is downloaded.
        SummitsDatabaseXmlParser entryParser = new SummitsDatabaseXmlParser();

        Utils.LogI(getContext(), TAG, "Parsing stream as Atom feed");
        List<SummitsDatabaseXmlParser.Item> entries = entryParser.parse(getContext(), stream);

        // Only process first item
        if (entries.size() > 0) {
            Utils.LogI(getContext(), TAG, "New summits database version available.");

            // get default shared preferences
            final SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getContext());

            // Only the first item's url, iCount, iVersion and date are used; any further items are
            // ignored.
            SummitsDatabaseXmlParser.Item entry = entries.get(0);

            // Create a downloader
            SummitsDatabaseDownloader downloader =  SummitsDatabaseDownloader.INSTANCE;
            // A shared singleton downloader is started on entry.url. The thread below polls it
            // through isDownloading and reads the saved file back with getDestinationPath.
            downloader.initialize(getContext());
            downloader.start(entry.url, "summits.csv");

            // Wait for download to complete in a separate thread

            Thread t = new Thread(() -> {
                // A separate thread is needed because the download runs in the background and the
                // rebuild has to wait for it to finish without blocking the sync thread.
                try {
                    PowerManager pm =
                            (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

                    PowerManager.WakeLock wakeLock = null;
                    if(pm != null) {
                        // The partial wake lock has a 5 * 60 * 1000 = 300000 ms timeout, so the
                        // system drops it after five minutes even if release below is never
                        // reached, for example after a RuntimeException.
                        wakeLock = pm.newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK,
                                "ro.valnedor.sotaspotter:summitsdbupdate");
                        // Acquire for 5 minutes
                        wakeLock.acquire(5 * 60 * 1000);
                    } else {
                        Utils.LogE(getContext(), TAG, "Could not get the PowerManager");
                    }

                    // Polls once per second; the loop ends only when the downloader reports it is
                    // no longer downloading, with no limit of its own on the wait.
                    while (downloader.isDownloading()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e2) {
                            // An interrupt is only printed and the loop keeps polling, so
                            // interrupting this thread does not stop the wait.
                            e2.printStackTrace();
                        }
                    }

                    Utils.LogI(getContext(), TAG, "Download complete!");

                    Utils.LogI(getContext(), TAG, "Updating summits database...");

                    // entry.iCount is passed along with the downloaded CSV path; the returned
                    // error code decides whether the new version is recorded.
                    SotaDatabaseHelper.SotaDbUpdateError result =
                            SotaDatabaseHelper.getHelper(getContext()).rebuildFromCsv(
                                    getContext(), downloader.getDestinationPath(), entry.iCount, null);

                    // The version and date are stored only on ERROR_SUCCESS. After a failed
                    // rebuild the stored version stays as it was, including the 0 set by the
                    // corruption check.
                    if(result == SotaDatabaseHelper.SotaDbUpdateError.ERROR_SUCCESS) {
                        Utils.showNotification(getContext(), getContext().getString(R.string.app_name),
                                getContext().getString(R.string.notification_summits_database_updated),
                                EnumSet.of(Notification.NotificationType.NT_NOTIFICATION),
                                "general_notification_channel", NOTIFICATION_ID_SUMMITS_DB_UPDATED);

                        // reset preference
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        // Holds the version just installed and the date that came with it, for
                        // later syncs to read.
                        editor.putInt("summits_db_version", entry.iVersion);
                        editor.putString("summits_db_date", entry.date);
                        editor.apply();

                        Utils.LogI(getContext(), TAG, "Summits database update complete!");
                    } else {
                        Utils.LogE(getContext(), TAG, "Summits database update failed: " +
                                result.getString());
                    }

                    // Released only on the normal path; if an exception skips this line, the
                    // five-minute timeout ends the lock.
                    if(wakeLock != null) {
                        wakeLock.release();
                    }
                } catch(RuntimeException ex) {
                    // Runtime failures on this thread are logged instead of being thrown, so they
                    // do not crash the app process; checked exceptions cannot escape the lambda
                    // anyway.
                    Utils.LogE(getContext(), TAG, "Runtime exception: " + ex.getMessage());
                }
            });
            // Started without joining, so updateSummitsDatabase and onPerformSync return while the
            // download and rebuild continue.
            t.start();
        }
        // Logged once parsing ends, whether or not a download thread was started.
        Utils.LogI(getContext(), TAG, "Parsing complete.");
    }

    /**
     * Given a URL, initiate a fetch operation.
     */
    private InputStream downloadUrl(final URL url) throws IOException {

        HttpURLConnection connection;
        // The read timeout is 10 s and the connect timeout 15 s. connect() and getInputStream()
        // throw IOException on network failure, and getInputStream also throws on an HTTP error
        // status. The caller owns the returned stream and closes it in its finally block.
        connection = (HttpURLConnection) url.openConnection();
        // Timeout for reading InputStream set to 10000ms.
        connection.setReadTimeout(NET_READ_TIMEOUT_MILLIS);
        // Timeout for connection.connect() set to 15000ms.
        connection.setConnectTimeout(NET_CONNECT_TIMEOUT_MILLIS);
        // For this use case, set HTTP method to GET.
        connection.setRequestMethod("GET");
        // Already true by default but setting just in case; needs to be true since this request
        // is carrying an input (response) body.
        connection.setDoInput(true);
        // Open communications link (network traffic occurs here).
        connection.connect();

        // Retrieve the response body as an InputStream.
        return connection.getInputStream();
    }
}
