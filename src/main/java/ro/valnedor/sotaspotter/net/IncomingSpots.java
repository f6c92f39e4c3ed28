/*
 * Merges spots into the local spots content provider, either from a whole JSON feed during a sync
 * or from one already parsed item. Both entry points make sure the shared filter and notification
 * lists are loaded, then run two passes in order. The first pass re-checks every stored spot
 * against the current filters and deletes the rejected ones. The second filters the incoming
 * spots, updates changed rows, deletes rows gone from the feed, trims the table to a cap, inserts
 * new spots and raises notifications for them. Each pass collects ContentProviderOperations and
 * applies them in one applyBatch call. A null SyncResult turns off the sync counters and the
 * stale-row deletes.
 */
package ro.valnedor.sotaspotter.net;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.filters.Filter;
import ro.valnedor.sotaspotter.filters.FilterUtils;
import ro.valnedor.sotaspotter.notifications.Notification;
import ro.valnedor.sotaspotter.notifications.NotificationUtils;
import ro.valnedor.sotaspotter.provider.SpotsFeedContract;

/**
 * Holds no state of its own; the filters and notifications it consults are static lists in
 * FilterUtils and NotificationUtils, shared with other code and locked while read.
 */
public class IncomingSpots {
    /**
     * Maximum number of spots
     */
    private static final int MAX_NUMBER_OF_SPOTS = 50;

    /**
     * Content provider query projection for spots.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "id",
            "timestamp",
            "comments",
            "callsign",
            "associationcode",
            "summitcode",
            "activatorcallsign",
            "activatorname",
            "frequency",
            "mode",
            "summitdetails",
            "highlightcolor",
            "summitpoints"
    };

    /**
     * Column indexes in the projection.
     * These indexes must follow the order of PROJECTION. Adding or moving a column there needs
     * matching changes here and in both cursor loops.
     */
    private static final int COLUMN_INTERNAL_ID = 0;
    private static final int COLUMN_ID = 1;
    private static final int COLUMN_TIMESTAMP = 2;
    private static final int COLUMN_COMMENTS = 3;
    private static final int COLUMN_CALLSIGN = 4;
    private static final int COLUMN_ASSOCIATION_CODE = 5;
    private static final int COLUMN_SUMMIT_CODE = 6;
    private static final int COLUMN_ACTIVATOR_CALLSIGN = 7;
    private static final int COLUMN_ACTIVATOR_NAME = 8;
    private static final int COLUMN_FREQUENCY = 9;
    private static final int COLUMN_MODE = 10;
    private static final int COLUMN_SUMMIT_DETAILS = 11;
    private static final int COLUMN_HIGHLIGHT_COLOR = 12;
    private static final int COLUMN_SUMMIT_POINTS = 13;

    /**
     * Log tag passed to every Utils log call in this class.
     */
    private static final String TAG = "IncomingSpots";

    /**
     * Reads the "switch_default_filter" preference, which decides what happens to a spot that no
     * filter matches. When the preference has never been set the default of true applies, so
     * unmatched spots are accepted.
     */
    private Filter.FilterAction getDefaultFilterAction(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("switch_default_filter", true)) {
            return Filter.FilterAction.FA_ACCEPT;
        } else {
            return Filter.FilterAction.FA_DROP;
        }
    }

    /**
     * Sync entry point for a full JSON feed. The existing-spot pass runs and applies its own batch
     * before the incoming pass queries the table, so the incoming pass counts rows for the cap
     * only after the filter deletes are gone.
     */
    public void updateLocalFeedData(Context context, JSONArray json, final SyncResult syncResult) {
        if (!Utils.checkGooglePlayServices(context, null)) {
            Utils.LogW(context, TAG, "Play services unavailable."+
                    " Skipping sync.");
            // Nothing is read or written when the Play services check fails; the sync simply ends.
            return;
        }

        // Loads the filters only when the shared flag says they are not loaded yet, so repeated
        // syncs reuse the same list.
        if (!FilterUtils.filtersLoaded) {
            FilterUtils.loadFilters(context);
        }

        if (!NotificationUtils.notificationsLoaded) {
            NotificationUtils.loadNotifications(context);
        }

        Filter.FilterAction defaultFilterAction = getDefaultFilterAction(context);
        filterExistingSpots(context, defaultFilterAction, syncResult);
        filterIncomingSpots(context, defaultFilterAction, null, json, syncResult);
    }

    /**
     * Entry point for a single spot. It has no Play services check and passes no SyncResult, so
     * local rows missing from this one-item "feed" are kept rather than deleted, and no counters
     * are updated.
     */
    public void updateLocalFeedData(Context context, SpotsFeedParser.Item item) {
        if (!FilterUtils.filtersLoaded) {
            FilterUtils.loadFilters(context);
        }

        if (!NotificationUtils.notificationsLoaded) {
            NotificationUtils.loadNotifications(context);
        }

        Filter.FilterAction defaultFilterAction = getDefaultFilterAction(context);
        filterExistingSpots(context, defaultFilterAction, null);
        filterIncomingSpots(context, defaultFilterAction, item, null, null);
    }

    /**
     * Exactly one of item and json must be non-null; the item is wrapped in a one-element list and
     * the JSON is parsed into items. Other combinations are logged and the method returns with no
     * changes.
     */
    private void filterIncomingSpots(final Context context, Filter.FilterAction defaultFilterAction,
                                final SpotsFeedParser.Item item,
                                final JSONArray json, final SyncResult syncResult) {
        List<SpotsFeedParser.Item> items;
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor c = null;
        SpotsFeedParser spotsFeedParser = new SpotsFeedParser(context);

        // No selection and no sort order, so every stored spot comes back in the provider's
        // default order; the trimming step below relies on that order.
        c = contentResolver.query(SpotsFeedContract.Item.CONTENT_URI,
                PROJECTION, null, null, null);

        // A null or closed cursor leaves the table as it is; nothing is filtered or inserted.
        if (c == null) {
            Utils.LogE(context, TAG, "The cursor is null.");
            return;
        }

        if (c.isClosed()) {
            Utils.LogE(context, TAG, "The cursor is closed.");
            return;
        }

        // Every update, delete and insert for this pass goes into this list and is applied
        // together at the end.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        try {
            if ((item != null) && (json == null)) {
                items = new ArrayList<>();
                items.add(item);
            } else if ((item == null) && (json != null)){
                // Parse incoming JSON feed into items
                items = spotsFeedParser.parseJSON(context, json);
            } else {
                Utils.LogE(context, TAG, "Invalid parameters");
                return;
            }

            // Incoming spots accepted by the filters, keyed by spot id
            Map<String, SpotsFeedParser.Item> incomingspots = new HashMap<>();
            for (SpotsFeedParser.Item spot : items) {
                Utils.LogD(context, TAG, "Filtering incoming spot " +
                        spot.activatorCallsign);
                // Starts as accept, but is only read when a filter matched, in which case it has
                // already been replaced by that filter's actions.
                EnumSet<Filter.FilterAction> filterAction = EnumSet.of(Filter.FilterAction.FA_ACCEPT);
                boolean isMatch = false;
                // Locked so the shared filter list cannot change while it is walked. Filters are
                // tried in list order and the first match decides; later filters are never
                // consulted for that spot.
                synchronized (FilterUtils.mFilters) {
                    for (final Object o : FilterUtils.mFilters) {
                        final Filter filter = (Filter) o;
                        isMatch = filter.match(context, spot);
                        if (isMatch) {
                            Utils.LogD(context, TAG, "Matched!");
                            filterAction = filter.getFilterAction();
                            break;
                        }
                    }
                }

                if (isMatch) {
                    // A filter's action is a set; the spot is kept when the set contains
                    // FA_ACCEPT, whatever else it holds.
                    if (filterAction.contains(Filter.FilterAction.FA_ACCEPT)) {
                        Utils.LogD(context, TAG, "Accepting spot " + spot.activatorCallsign);
                        // Keyed by spot id, so when the feed carries the same id twice the later
                        // item replaces the earlier one.
                        incomingspots.put(spot.id, spot);
                    } else {
                        Utils.LogD(context, TAG, "Dropping spot " + spot.activatorCallsign);
                    }
                } else {
                    // No filter matched, so the preference-based default decides.
                    if (defaultFilterAction.equals(Filter.FilterAction.FA_ACCEPT)) {
                        Utils.LogD(context, TAG, "Accepting spot " + spot.activatorCallsign +
                                " (default action)");
                        incomingspots.put(spot.id, spot);
                    } else {
                        Utils.LogD(context, TAG, "Dropping spot " + spot.activatorCallsign +
                                " (default action)");
                    }
                }
            }

            // Get list of local items
            c.moveToPosition(-1);
            // Local rows scheduled for deletion below as no longer in the feed
            HashSet<Integer> staleIds = new HashSet<>();
            // numEntries counts every stored row, whether it ends up updated, deleted or left
            // alone.
            while (c.moveToNext()) {
                if (syncResult != null) {
                    syncResult.stats.numEntries++;
                }

                final int localId = c.getInt(COLUMN_INTERNAL_ID);
                final String localSpotId = c.getString(COLUMN_ID);
                final String localTimestamp = c.getString(COLUMN_TIMESTAMP);
                final String localComments = c.getString(COLUMN_COMMENTS);
                final String localCallsign = c.getString(COLUMN_CALLSIGN);
                final String localAssociationCode = c.getString(COLUMN_ASSOCIATION_CODE);
                final String localSummitCode = c.getString(COLUMN_SUMMIT_CODE);
                final String localActivatorCallsign = c.getString(COLUMN_ACTIVATOR_CALLSIGN);
                final String localActivatorName = c.getString(COLUMN_ACTIVATOR_NAME);
                final String localFrequency = c.getString(COLUMN_FREQUENCY);
                final String localMode = c.getString(COLUMN_MODE);
                final String localSummitDetails = c.getString(COLUMN_SUMMIT_DETAILS);
                final String localHighlightColor = c.getString(COLUMN_HIGHLIGHT_COLOR);
                final String localSummitPoints = c.getString(COLUMN_SUMMIT_POINTS);

                // Matched on the feed's id column, not on the provider's internal _id, which is
                // only used to build row URIs.
                SpotsFeedParser.Item match = incomingspots.get(localSpotId);
                if (match != null) {
                    // Item exists. Remove from incoming, check update.
                    incomingspots.remove(localSpotId);
                    Uri existingUri = SpotsFeedContract.Item.CONTENT_URI.buildUpon()
                            .appendPath(Integer.toString(localId)).build();

                    // Check to see if at least one field present in the incoming spot is different
                    boolean changed = (match.timestamp != null) && !match.timestamp.equals(localTimestamp);
                    changed |=        (match.comments != null) && !match.comments.equals(localComments);
                    changed |=        (match.callsign != null) && !match.callsign.equals(localCallsign);
                    changed |=        (match.associationCode != null) && !match.associationCode.equals(localAssociationCode);
                    changed |=        (match.summitCode != null) && !match.summitCode.equals(localSummitCode);
                    changed |=        (match.activatorCallsign != null) && !match.activatorCallsign.equals(localActivatorCallsign);
                    changed |=        (match.activatorName != null) && !match.activatorName.equals(localActivatorName);
                    changed |=        (match.frequency != null) && !match.frequency.equals(localFrequency);
                    changed |=        (match.mode != null) && !match.mode.equals(localMode);
                    changed |=        (match.summitDetails != null) && !match.summitDetails.equals(localSummitDetails);
                    changed |=        (match.highlightColor != null) && !match.highlightColor.equals(localHighlightColor);
                    changed |=        (match.summitPoints != null) && !match.summitPoints.equals(localSummitPoints);

                    if (changed) {
                        Utils.LogI(context, TAG, "Scheduling update: " + existingUri);
                        // The update writes every column from the incoming spot, including fields
                        // that are null in it.
                        batch.add(ContentProviderOperation.newUpdate(existingUri)
                                .withValue("id", match.id)
                                .withValue("timestamp", match.timestamp)
                                .withValue("comments", match.comments)
                                .withValue("callsign", match.callsign)
                                .withValue("associationcode", match.associationCode)
                                .withValue("summitcode", match.summitCode)
                                .withValue("activatorcallsign", match.activatorCallsign)
                                .withValue("activatorname", match.activatorName)
                                .withValue("frequency", match.frequency)
                                .withValue("mode", match.mode)
                                .withValue("summitdetails", match.summitDetails)
                                .withValue("highlightcolor", match.highlightColor)
                                .withValue("summitpoints", match.summitPoints)
                                .build());
                        if (syncResult != null) {
                            syncResult.stats.numUpdates++;
                        }
                    } else {
                        Utils.LogD(context, TAG, "No action: " + existingUri);
                    }
                } else {
                    // Entry is no longer in the feed. Delete it, but only during a sync.
                    if (syncResult != null) {
                        Uri deleteUri = SpotsFeedContract.Item.CONTENT_URI.buildUpon()
                                .appendPath(Integer.toString(localId)).build();
                        Utils.LogI(context, TAG, "Scheduling delete: " + deleteUri);
                        batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                        // Recorded so the trimming step below neither counts this row towards the
                        // total nor schedules a second delete for it.
                        staleIds.add(localId);
                        syncResult.stats.numDeletes++;
                    }
                }
            }
            // Rewinds the cursor so the trimming loop starts again from the first stored row.
            c.moveToPosition(-1);

            // Delete local spots beyond the maximum number of spots
            int numberOfSpots = c.getCount() - staleIds.size() + incomingspots.size();
            // With an empty table there is nothing to trim, so a first feed larger than
            // MAX_NUMBER_OF_SPOTS is inserted in full.
            if ((c.getCount() > 0) && (numberOfSpots > MAX_NUMBER_OF_SPOTS)) {
                // Deletes the first rows in cursor order until local rows plus new spots come to
                // MAX_NUMBER_OF_SPOTS. At this point incomingspots holds only spots with no local
                // row, so 45 local rows and 10 new spots give 55, and the first 5 cursor rows are
                // deleted. The query passes no sort order, so rows come in the provider's default
                // order. Rows already scheduled for deletion above are neither counted nor
                // deleted again.
                for (int i = numberOfSpots; (i > MAX_NUMBER_OF_SPOTS) && c.moveToNext(); i--) {
                    final int localId = c.getInt(COLUMN_INTERNAL_ID);
                    if (staleIds.contains(localId)) {
                        // Cancels the loop's decrement, so a skipped stale row does not count as
                        // one of the rows removed for the cap.
                        i++;
                        continue;
                    }
                    Uri deleteUri = SpotsFeedContract.Item.CONTENT_URI.buildUpon()
                            .appendPath(Integer.toString(localId)).build();
                    Utils.LogI(context, TAG, "Scheduling delete: " + deleteUri);
                    batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                    if (syncResult != null) {
                        syncResult.stats.numDeletes++;
                    }
                }
            }

            // Add entries for spots which were not already in the database
            for (SpotsFeedParser.Item i : incomingspots.values()) {
                Utils.LogI(context, TAG, "Scheduling insert: item_id=" + i.id);

                batch.add(ContentProviderOperation.newInsert(SpotsFeedContract.Item.CONTENT_URI)
                        .withValue("id", i.id)
                        .withValue("timestamp", i.timestamp)
                        .withValue("comments", i.comments)
                        .withValue("callsign", i.callsign)
                        .withValue("associationcode", i.associationCode)
                        .withValue("summitcode", i.summitCode)
                        .withValue("activatorcallsign", i.activatorCallsign)
                        .withValue("activatorname", i.activatorName)
                        .withValue("frequency", i.frequency)
                        .withValue("mode", i.mode)
                        .withValue("summitdetails", i.summitDetails)
                        .withValue("highlightcolor", i.highlightColor)
                        .withValue("summitpoints", i.summitPoints)
                        .build());
                if (syncResult != null) {
                    syncResult.stats.numInserts++;
                }

                Utils.LogI(context, TAG, "Passing spot through notifications chain: " + i.activatorCallsign);
                // Stays empty unless a notification rule matches; an unmatched spot raises no
                // notification at all.
                EnumSet<Notification.NotificationType> permittedTypes = EnumSet.noneOf(Notification.NotificationType.class);
                boolean isMatch = false;
                // Locked like the filter list; rules are tried in order and the first match
                // supplies the notification types.
                synchronized (NotificationUtils.mNotifications) {
                    for (final Object o : NotificationUtils.mNotifications) {
                        final Notification notification = (Notification) o;
                        isMatch = notification.match(context, i);
                        if (isMatch) {
                            Utils.LogD(context, TAG, "Matched!");
                            permittedTypes = notification.getNotificationType();
                            break;
                        }
                    }
                }

                if (isMatch) {
                    Utils.LogD(context, TAG, "Triggering notification for spot " + i.activatorCallsign);
                    try {
                        // The spot id, parsed as an int, is used as the notification id, so the
                        // same spot id reuses one notification slot. Notifications are shown while
                        // the batch is being built, before applyBatch runs. The text joins
                        // association and summit code with "/", and frequency and mode with a
                        // space.
                        Utils.showSpotNotification(context, i.activatorCallsign,
                                i.associationCode + "/" + i.summitCode,
                                i.frequency + " " + i.mode,
                                permittedTypes,
                                "spots_notification_channel", Integer.parseInt(i.id));
                    } catch (NumberFormatException e) {
                        Utils.LogE(context, TAG, "Could not trigger notification for spot " +
                                i.activatorCallsign + ": Number format exception: " + e.getMessage());
                    }
                }
            }

            Utils.LogI(context, TAG, "Merge solution ready. Applying batch update");
            // Applies all operations of this pass through the provider authority in one call, even
            // when the batch is empty. notifyChange then tells observers of the spots URI to
            // reload, with syncToNetwork false so the change does not request another sync.
            contentResolver.applyBatch("ro.valnedor.sotaspotter", batch);
            contentResolver.notifyChange(SpotsFeedContract.Item.CONTENT_URI, // URI where data was modified
                    null, // No local observer
                    false); // IMPORTANT: Do not sync to network

        } catch (final OperationApplicationException e) {
            Utils.LogE(context, TAG, "Operation application exception: " + e.toString());
            if (syncResult != null) {
                syncResult.databaseError = true;
            }
        } catch (final RemoteException e) {
            Utils.LogE(context, TAG, "Remote exception: " + e.toString());
            if (syncResult != null) {
                syncResult.databaseError = true;
            }
        }

        // Reached after a successful apply or a caught batch failure, so the cursor is closed on
        // both paths.
        batch.clear();
        c.close();
    }

    /**
      * Scan local database and see if entries still match the filters.
      * If they don't, remove spots from the database.
      *
      * @param context used for content access and logging
      * @param defaultFilterAction action applied when no filter matches
      * @param syncResult sync stats recording errors, updates etc.
      */
     private void filterExistingSpots(final Context context,
                                      Filter.FilterAction defaultFilterAction,
                                      final SyncResult syncResult) {
         // Runs before filterIncomingSpots on both entry points and applies its own separate
         // batch.
         final ContentResolver contentResolver = context.getContentResolver();

         Utils.LogI(context, TAG, "Fetching local entries for merge");
         // Reads every stored spot in the provider's default order; a null or closed cursor skips
         // the re-check entirely.
         Cursor c = contentResolver.query(SpotsFeedContract.Item.CONTENT_URI,
                 PROJECTION, null, null, null);
         if (c == null) {
             Utils.LogE(context, TAG, "The cursor is null.");
             return;
         }

         if (c.isClosed()) {
             Utils.LogE(context, TAG, "The cursor is closed.");
             return;
         }

         Utils.LogI(context, TAG, "Found " + c.getCount() +
                 " local items. Computing merge solution...");
         final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
         // Only deletes are scheduled here; stored rows are never updated or inserted by this
         // pass.
         try {
             // Get list of local items and check if we need to delete any of them.
             while (c.moveToNext()) {
                 final int localId = c.getInt(COLUMN_INTERNAL_ID);
                 final String localSpotId = c.getString(COLUMN_ID);
                 final String localTimestamp = c.getString(COLUMN_TIMESTAMP);
                 final String localComments = c.getString(COLUMN_COMMENTS);
                 final String localCallsign = c.getString(COLUMN_CALLSIGN);
                 final String localAssociationCode = c.getString(COLUMN_ASSOCIATION_CODE);
                 final String localSummitCode = c.getString(COLUMN_SUMMIT_CODE);
                 final String localActivatorCallsign = c.getString(COLUMN_ACTIVATOR_CALLSIGN);
                 final String localActivatorName = c.getString(COLUMN_ACTIVATOR_NAME);
                 final String localFrequency = c.getString(COLUMN_FREQUENCY);
                 final String localMode = c.getString(COLUMN_MODE);
                 final String localSummitDetails = c.getString(COLUMN_SUMMIT_DETAILS);
                 final String localHighlightColor = c.getString(COLUMN_HIGHLIGHT_COLOR);

                 // The summit points column is not read here; the Item constructor looks them up again.
                 SpotsFeedParser.Item asExisting = new SpotsFeedParser.Item(context, localSpotId, localTimestamp,
                         localComments, localCallsign, localAssociationCode, localSummitCode,
                         localActivatorCallsign, localActivatorName, localFrequency, localMode,
                         localSummitDetails, localHighlightColor);

                 Utils.LogD(context, TAG, "Filtering existing spot " +
                         asExisting.activatorCallsign);
                 // Same first-match filter logic as the incoming pass, applied to the stored spot
                 // rebuilt as an Item.
                 EnumSet<Filter.FilterAction> filterAction = EnumSet.of(Filter.FilterAction.FA_ACCEPT);
                 boolean isMatch = false;
                 synchronized (FilterUtils.mFilters) {
                     for (final Object o : FilterUtils.mFilters) {
                         final Filter filter = (Filter) o;
                         isMatch = filter.match(context, asExisting);
                         if (isMatch) {
                             Utils.LogD(context, TAG, "Matched!");
                             filterAction = filter.getFilterAction();
                             break;
                         }
                     }
                 }

                 // A stored spot whose first matching filter lacks FA_ACCEPT is deleted by its
                 // internal _id, so a filter added after a spot was stored removes it on the next
                 // update.
                 if (isMatch) {
                     if (filterAction.contains(Filter.FilterAction.FA_ACCEPT)) {
                         Utils.LogD(context, TAG, "Accepting existing spot " + asExisting.activatorCallsign);
                     } else {
                         Utils.LogD(context, TAG, "Dropping existing spot " + asExisting.activatorCallsign);
                         Uri deleteUri = SpotsFeedContract.Item.CONTENT_URI.buildUpon()
                                 .appendPath(Integer.toString(localId)).build();
                         Utils.LogI(context, TAG, "Scheduling delete: " + deleteUri);
                         batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                         if (syncResult != null) {
                             syncResult.stats.numDeletes++;
                         }
                     }
                 } else {
                     // When the default is drop, every stored spot that no filter matches is
                     // deleted. For example, turning the preference off while no filters exist
                     // empties the whole table on the next run.
                     if (defaultFilterAction.equals(Filter.FilterAction.FA_ACCEPT)) {
                         Utils.LogD(context, TAG, "Accepting existing spot " + asExisting.activatorCallsign +
                                 " (default action)");
                     } else {
                         Utils.LogD(context, TAG, "Dropping existing spot " + asExisting.activatorCallsign +
                                 " (default action)");
                         Uri deleteUri = SpotsFeedContract.Item.CONTENT_URI.buildUpon()
                                 .appendPath(Integer.toString(localId)).build();
                         Utils.LogI(context, TAG, "Scheduling delete: " + deleteUri);
                         batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                         if (syncResult != null) {
                             syncResult.stats.numDeletes++;
                         }
                     }
                 }
             }
             Utils.LogI(context, TAG, "Merge solution ready. Applying batch update to delete existing spots");
             // Applied before the incoming pass queries the table, so that pass works from the
             // rows left after these deletes.
             contentResolver.applyBatch("ro.valnedor.sotaspotter", batch);
             contentResolver.notifyChange(SpotsFeedContract.Item.CONTENT_URI, // URI where data was modified
                     null, // No local observer
                     false); // IMPORTANT: Do not sync to network
         } catch (final OperationApplicationException e) {
             // Handled as in the incoming pass: the error is logged and, during a sync,
             // databaseError is set.
             Utils.LogE(context, TAG, "Operation application exception: " + e.toString());
             if (syncResult != null) {
                 syncResult.databaseError = true;
             }
         } catch (final RemoteException e) {
             Utils.LogE(context, TAG, "Remote exception: " + e.toString());
             if (syncResult != null) {
                 syncResult.databaseError = true;
             }
         }

         // The cursor is closed whether the batch was applied or failed with a caught exception.
         batch.clear();
         c.close();
     }
}
