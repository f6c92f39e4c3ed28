/*
 * Merges a freshly downloaded JSON list of alerts into the local alerts content provider,
 * reconciling row by row. updateLocalFeedData parses the array through AlertsFeedParser into a map
 * keyed by alert id. It walks every local row once, scheduling updates for changed matches and
 * deletes for rows missing from the feed, then schedules extra deletes to keep the table near a
 * fixed cap, and finally inserts whatever remains in the map. All changes go out as one applyBatch
 * call followed by a change notification, and the counts are mirrored into the optional
 * SyncResult.
 */
package ro.valnedor.sotaspotter.net;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.provider.AlertsFeedContract;

/**
 * Holds no instance fields, so one instance can serve repeated syncs; all the work happens per
 * call in updateLocalFeedData.
 */
public class IncomingAlerts {

    private static final String TAG = "IncomingAlerts";
    /**
     * Target row count after a sync; the trim step deletes existing rows to approach it but never
     * drops incoming alerts.
     */
    private static final int MAX_NUMBER_OF_ALERTS = 50;
    /**
     * Column indexes into PROJECTION; each must match the position of its name there, so
     * reordering PROJECTION means renumbering these.
     */
    private static final int COLUMN_INTERNAL_ID = 0;
    private static final int COLUMN_ID = 1;
    private static final int COLUMN_TIME_STAMP = 2;
    private static final int COLUMN_DATE_ACTIVATED = 3;
    private static final int COLUMN_ASSOCIATION_CODE = 4;
    private static final int COLUMN_SUMMIT_CODE = 5;
    private static final int COLUMN_SUMMIT_DETAILS = 6;
    private static final int COLUMN_POSTER_CALLSIGN = 7;
    private static final int COLUMN_ACTIVATING_CALLSIGN = 8;
    private static final int COLUMN_ACTIVATOR_NAME = 9;
    private static final int COLUMN_FREQUENCY = 10;
    private static final int COLUMN_COMMENTS = 11;
    private static final int COLUMN_SUMMIT_POINTS = 12;
    /**
     * Every column read back for comparison with the incoming feed, starting with the provider's
     * internal _id used to build per-row URIs.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",
        "id",
        "timestamp",
        "dateactivated",
        "associationcode",
        "summitcode",
        "summitdetails",
        "postercallsign",
        "activatingcallsign",
        "activatorname",
        "frequency",
        "comments",
        "summitpoints"
    };

    /**
     * Needs a Context for the resolver and logging; syncResult may be null, in which case only the
     * database is changed. Order matters: the map is filled before the cursor loop, and each
     * matched id is removed from it, so what survives the loop is exactly the set to insert.
     */
    public void updateLocalFeedData(
            Context context, final JSONArray jsonAlerts, final SyncResult syncResult) {
        // Checking if Google Play Services is available.
        // Without Play Services nothing is queried or changed, and syncResult is left untouched.
        if (!Utils.checkGooglePlayServices(context, null)) {
            Utils.LogW(context, TAG, "Play services unavailable. Skipping sync.");
            return;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        final AlertsFeedParser alertsFeedParser = new AlertsFeedParser(context);
        // No selection or sort order, so all rows come back in the provider's default order, which
        // is also the order the trim step deletes in.
        final Cursor cursor = contentResolver.query(
                AlertsFeedContract.Item.CONTENT_URI, PROJECTION, null, null, null);

        // A null cursor ends the sync with syncResult unchanged, so the failure shows only in the
        // log.
        if (cursor == null) {
            Utils.LogE(context, TAG, "The cursor is null.");
            return;
        }
        if (cursor.isClosed()) {
            Utils.LogE(context, TAG, "The cursor is closed.");
            return;
        }
        // Compile list of operations to update the local database.
        final ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        OperationApplicationException operationApplicationException = null;
        RemoteException remoteException = null;
        try {
            // Building a HashMap to be used for determining if an entry should be
            // inserted, updated, or deleted.
            final HashMap<String, AlertsFeedParser.Item> remoteFeedMap = new HashMap<>();
            final List<AlertsFeedParser.Item> remoteFeed = alertsFeedParser.parseJSON(context, jsonAlerts);
            for (final AlertsFeedParser.Item alertsFeedItem : remoteFeed) {
                // A later item with a repeated id overwrites an earlier one, so the feed
                // contributes at most one row per id.
                remoteFeedMap.put(alertsFeedItem.id, alertsFeedItem);
            }
            // Rewinds before the first moveToNext so the loop starts at row zero.
            cursor.moveToPosition(-1);
            // Local rows scheduled for deletion below as no longer in the feed
            final HashSet<Integer> staleIds = new HashSet<>();
            // Find stale data
            while (cursor.moveToNext()) {
                int id;
                String alertId;
                String timeStamp;
                String dateActivated;
                String associationCode;
                String summitCode;
                String summitDetails;
                String posterCallsign;
                String activatingCallsign;
                String activatorName;
                String frequency;
                String comments;
                String summitPoints;
                // numEntries counts every local row examined, whether it is kept, updated or
                // deleted.
                if (syncResult != null) {
                    syncResult.stats.numEntries++;
                }
                id = cursor.getInt(COLUMN_INTERNAL_ID);
                alertId = cursor.getString(COLUMN_ID);
                timeStamp = cursor.getString(COLUMN_TIME_STAMP);
                dateActivated = cursor.getString(COLUMN_DATE_ACTIVATED);
                associationCode = cursor.getString(COLUMN_ASSOCIATION_CODE);
                summitCode = cursor.getString(COLUMN_SUMMIT_CODE);
                summitDetails = cursor.getString(COLUMN_SUMMIT_DETAILS);
                posterCallsign = cursor.getString(COLUMN_POSTER_CALLSIGN);
                activatingCallsign = cursor.getString(COLUMN_ACTIVATING_CALLSIGN);
                activatorName = cursor.getString(COLUMN_ACTIVATOR_NAME);
                frequency = cursor.getString(COLUMN_FREQUENCY);
                comments = cursor.getString(COLUMN_COMMENTS);
                summitPoints = cursor.getString(COLUMN_SUMMIT_POINTS);
                // Because a matched id is removed from the map, a second local row with the same
                // alert id finds no match and is deleted as stale, collapsing duplicates to one
                // row.
                final AlertsFeedParser.Item match = remoteFeedMap.get(alertId);
                if (match != null) {
                    // Update existing records if data is out of sync
                    remoteFeedMap.remove(alertId);
                    final Uri updateUri = AlertsFeedContract.Item.CONTENT_URI
                            .buildUpon()
                            .appendPath(Integer.toString(id)).build();
                    // A remote field that is null never triggers an update by itself, but if any
                    // other field differs the update writes all remote values, nulls included.
                    // Example: remote frequency null and comments changed gives an update that
                    // also sets frequency to null.
                    if (match.id != null && !match.id.equals(alertId) ||
                        match.timeStamp != null && !match.timeStamp.equals(timeStamp) ||
                        match.dateActivated != null && !match.dateActivated.equals(dateActivated) ||
                        match.associationCode != null && !match.associationCode.equals(associationCode) ||
                        match.summitCode != null && !match.summitCode.equals(summitCode) ||
                        match.summitDetails != null && !match.summitDetails.equals(summitDetails) ||
                        match.posterCallsign != null && !match.posterCallsign.equals(posterCallsign) ||
                        match.activatingCallsign != null && !match.activatingCallsign.equals(activatingCallsign) ||
                        match.activatorName != null && !match.activatorName.equals(activatorName) ||
                        match.frequency != null && !match.frequency.equals(frequency) ||
                        match.comments != null && !match.comments.equals(comments) ||
                        match.summitPoints != null && !match.summitPoints.equals(summitPoints)) {
                        // Update existing record
                        Utils.LogI(context, TAG, "Scheduling update: " + updateUri);
                        // Targets the row through its internal _id path and keeps the stored
                        // alertId as the id value.
                        operationList.add(ContentProviderOperation.newUpdate(updateUri)
                                .withValue("id", alertId)
                                .withValue("timestamp", match.timeStamp)
                                .withValue("dateactivated", match.dateActivated)
                                .withValue("associationcode", match.associationCode)
                                .withValue("summitcode", match.summitCode)
                                .withValue("summitdetails", match.summitDetails)
                                .withValue("postercallsign", match.posterCallsign)
                                .withValue("activatingcallsign", match.activatingCallsign)
                                .withValue("activatorname", match.activatorName)
                                .withValue("frequency", match.frequency)
                                .withValue("comments", match.comments)
                                .withValue("summitpoints", match.summitPoints)
                                .build());
                        if (syncResult != null) {
                            syncResult.stats.numUpdates++;
                        }
                    } else {
                        Utils.LogD(context, TAG, "No action: " + updateUri);
                    }
                } else {
                    // Delete stale records that were not returned from network
                    final Uri deleteUri = AlertsFeedContract.Item.CONTENT_URI
                            .buildUpon()
                            .appendPath(Integer.toString(id)).build();
                    Utils.LogI(context, TAG, "Scheduling delete: " + deleteUri);
                    operationList.add(ContentProviderOperation.newDelete(deleteUri).build());
                    // Remembered so the trim loop below neither counts this row as kept nor
                    // deletes it a second time.
                    staleIds.add(id);
                    if (syncResult != null) {
                        syncResult.stats.numDeletes++;
                    }
                }
            }
            // Drop the oldest local rows so the total stays within the limit.
            cursor.moveToPosition(-1);
            // Counts the rows kept after the stale deletes. Example: 45 kept rows and 10 new
            // alerts give 55, so the loop deletes the first 5 kept rows in cursor order, passing
            // over the stale ones. With 3 local rows and 60 new alerts, only those 3 rows can be
            // deleted and all 60 inserts still follow.
            final int count = cursor.getCount() - staleIds.size() + remoteFeedMap.size();
            // With no local rows there is nothing to trim, and the incoming alerts are inserted
            // even if they exceed the cap.
            if(cursor.getCount() > 0) {
                // Each pass that reaches a kept row schedules one delete; once the cursor runs
                // out, the remaining passes only decrement x and schedule nothing.
                for (int x = count; x > MAX_NUMBER_OF_ALERTS; --x) {
                    if (cursor.moveToNext()) {
                        final int internalId = cursor.getInt(COLUMN_INTERNAL_ID);
                        if (staleIds.contains(internalId)) {
                            // Cancels the loop's decrement so a stale row, already scheduled for
                            // deletion, does not use up one of the trims.
                            ++x;
                            continue;
                        }
                        final Uri deleteUri = AlertsFeedContract.Item.CONTENT_URI.buildUpon()
                                .appendPath(Integer.toString(internalId)).build();
                        Utils.LogI(context, TAG, "Scheduling delete: " + deleteUri);
                        operationList.add(ContentProviderOperation.newDelete(deleteUri).build());
                        if (syncResult != null) {
                            syncResult.stats.numDeletes++;
                        }
                    }
                }
            }
            // Only alerts with no matching local row are left here; HashMap iteration means the
            // inserts are not in feed order.
            for (final AlertsFeedParser.Item postFeedItem : remoteFeedMap.values()) {
                Utils.LogI(context, TAG, "Scheduling insert: id=" + postFeedItem.id);
                operationList.add(ContentProviderOperation.newInsert(
                        AlertsFeedContract.Item.CONTENT_URI)
                        .withValue("id", postFeedItem.id)
                        .withValue("timestamp", postFeedItem.timeStamp)
                        .withValue("dateactivated", postFeedItem.dateActivated)
                        .withValue("associationcode", postFeedItem.associationCode)
                        .withValue("summitcode", postFeedItem.summitCode)
                        .withValue("summitdetails", postFeedItem.summitDetails)
                        .withValue("postercallsign", postFeedItem.posterCallsign)
                        .withValue("activatingcallsign", postFeedItem.activatingCallsign)
                        .withValue("activatorname", postFeedItem.activatorName)
                        .withValue("frequency", postFeedItem.frequency)
                        .withValue("comments", postFeedItem.comments)
                        .withValue("summitpoints", postFeedItem.summitPoints)
                        .build());
                if (syncResult != null) {
                    syncResult.stats.numInserts++;
                }
            }
            Utils.LogI(context, TAG, "Merge solution ready. Applying batch update");
            // Operations run in list order: updates and stale deletes, then trims, then inserts. A
            // failure surfaces as one of the two caught exceptions.
            contentResolver.applyBatch("ro.valnedor.sotaspotter", operationList);
            // Observers of the alerts URI are told to refresh; false asks for no network sync in
            // response to this local change.
            contentResolver.notifyChange(
                    AlertsFeedContract.Item.CONTENT_URI,
                    null,
                    false);
        } catch(final OperationApplicationException e){
            operationApplicationException = e;
        } catch(final RemoteException e){
            remoteException = e;
        }
        // Both exceptions are caught inside the try and reported here, so the cleanup below runs
        // after a successful batch or a caught failure; either exception marks the sync as a
        // database error.
        if(remoteException != null){
            Utils.LogE(context, TAG, "Remote exception: " + remoteException.toString());
            if (syncResult != null) {
                syncResult.databaseError = true;
            }
        } else if (operationApplicationException != null){
            Utils.LogE(context, TAG, "Operation application exception: " + operationApplicationException.toString());
            if (syncResult != null) {
                syncResult.databaseError = true;
            }
        }
        // Releases the scheduled operations and the cursor once the batch has been applied or
        // abandoned.
        operationList.clear();
        cursor.close();
    }
}
