/*
 * Keeps the app's spot filters in memory and in the "filters" table of the configuration database.
 * loadFilters reads every row in priority order, rebuilds Filter objects and appends them to two
 * parallel synchronized lists. dbAdd, dbUpdate and dbDelete change a row and the matching list
 * entry, treating each filter's priority as its list index. dbReorder rewrites priorities so they
 * equal list positions again. getBand maps a spot frequency to the Filter.Band used by
 * Filter.match.
 */
package ro.valnedor.sotaspotter.filters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.ConfigDatabaseHelper;

public final class FilterUtils {
    private static final String TAG = "FilterUtils";

    // Database.
    private final static String[] PROJECTION = new String[]{
            "_id",              // 0
            "priority",         // 1
            "type",             // 2
            "action",           // 3
            "bandvalue",        // 4
            "modevalue",        // 5
            "callvalue",        // 6
            "associationvalue", // 7
            "regionvalue",      // 8
            "summitvalue"       // 9
    };
    /**
     * Shared helper obtained lazily by loadFilters and dbReorder only. dbAdd, dbUpdate and
     * dbDelete use it without that check, so one of those two must have run earlier in the
     * process. Each operation closes it at the end, and the next call reuses the same object.
     */
    private static ConfigDatabaseHelper cfgDbHelper = null;
    /**
     * Positions in PROJECTION. The cursor is read by position, so these must stay in step with
     * that array's order.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_FILTER_PRIORITY = 1;
    private static final int COLUMN_FILTER_TYPE = 2;
    private static final int COLUMN_FILTER_ACTION = 3;
    private static final int COLUMN_BAND_FILTER_VALUE = 4;
    private static final int COLUMN_MODE_FILTER_VALUE = 5;
    private static final int COLUMN_CALL_FILTER_VALUE = 6;
    private static final int COLUMN_ASSOCIATION_FILTER_VALUE = 7;
    private static final int COLUMN_REGION_FILTER_VALUE = 8;
    private static final int COLUMN_SUMMIT_FILTER_VALUE = 9;
    private static final ArrayList<String> mFilterNamesUnsynchronized = new ArrayList<>();
    private static final ArrayList<Object> mFiltersUnsynchronized = new ArrayList<>();
    /**
     * Parallel lists: entry i of mFilterNames is the toString label of entry i of mFilters, as of
     * the last load, add or update. mFilters holds Object, so readers cast its entries to Filter.
     */
    static final List<String> mFilterNames = Collections.synchronizedList(mFilterNamesUnsynchronized);
    public static final List<Object> mFilters = Collections.synchronizedList(mFiltersUnsynchronized);
    /**
     * Set true at the end of loadFilters even when reading rows threw and the error was caught. It
     * stays unchanged when the cursor is null or closed, and clearFilters resets it.
     */
    public static boolean filtersLoaded = false;

    private FilterUtils() {
    }


    /**
     * Appends rows to the lists without clearing them first, so the lists must be emptied
     * beforehand to avoid duplicates, as clearFilters and the dbDelete fallback do. Rows come
     * sorted by priority, so list index i normally holds the filter with priority i.
     */
    public static void loadFilters(Context context) {
        if (cfgDbHelper == null)
            cfgDbHelper = ConfigDatabaseHelper.getHelper(context);

        Utils.LogI(context, TAG, "Loading filters");
        Cursor cursor = cfgDbHelper.query(context, "filters", PROJECTION, null, null,
                "priority");

        // On a null or closed cursor the method returns before any row is read, leaving the lists
        // and filtersLoaded unchanged.
        if (cursor == null) {
            Utils.LogE(context, TAG, "The cursor is null.");
            return;
        }

        if (cursor.isClosed()) {
            Utils.LogE(context, TAG, "The cursor is closed.");
            return;
        }

        try {
            Utils.LogI(context, TAG, "Loaded " + cursor.getCount() + " filters.");

            EnumSet<Filter.FilterType> filterType = EnumSet.noneOf(Filter.FilterType.class);
            EnumSet<Filter.FilterAction> filterAction = EnumSet.noneOf(Filter.FilterAction.class);
            EnumSet<Filter.Band> bandFilter = EnumSet.noneOf(Filter.Band.class);
            EnumSet<Filter.Mode> modeFilter = EnumSet.noneOf(Filter.Mode.class);

            while (cursor.moveToNext()) {
                // Both columns are read with getInt and widened to long.
                long filterId        = cursor.getInt(COLUMN_ID);
                long filterPriority  = cursor.getInt(COLUMN_FILTER_PRIORITY);

                try {
                    filterType = Utils.decode(context, cursor.getInt(COLUMN_FILTER_TYPE), Filter.FilterType.class);
                    filterAction = Utils.decode(context, cursor.getInt(COLUMN_FILTER_ACTION), Filter.FilterAction.class);
                    bandFilter = Utils.decode(context, cursor.getInt(COLUMN_BAND_FILTER_VALUE), Filter.Band.class);
                    modeFilter = Utils.decode(context, cursor.getInt(COLUMN_MODE_FILTER_VALUE), Filter.Mode.class);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Utils.LogE(context, TAG, "Array index out of bounds exception: " + e.getMessage());
                }

                final String callFilterValue     = cursor.getString(COLUMN_CALL_FILTER_VALUE);
                final String associationFilterValue     = cursor.getString(COLUMN_ASSOCIATION_FILTER_VALUE);
                final String regionFilterValue     = cursor.getString(COLUMN_REGION_FILTER_VALUE);
                final String summitFilterValue     = cursor.getString(COLUMN_SUMMIT_FILTER_VALUE);

                Filter filter = new Filter();
                filter.setId(filterId);
                filter.setPriority(filterPriority);
                filter.setFilterType(filterType);
                filter.setFilterAction(filterAction);
                filter.setBandFilterValue(bandFilter);
                filter.setModeFilterValue(modeFilter);
                filter.setCallFilterValue(callFilterValue);
                List<String> associationValues = new ArrayList<>();
                // List columns hold the List.toString text written by dbAdd and dbUpdate, for
                // example "[SE, DL]". The outer brackets are stripped and the rest is split on ",
                // " into ["SE", "DL"]. Text without "[" becomes a one-entry list. Null, or text
                // shorter than two characters, leaves the filter's list null, and match then fails
                // that criterion.
                if (associationFilterValue != null && associationFilterValue.length() >= 2) {
                    if (associationFilterValue.contains("[")) {
                        String parts[] = associationFilterValue.substring(1, associationFilterValue.length() - 1).split(", ");
                        if (parts.length >= 1)
                            Collections.addAll(associationValues, parts);
                        else
                            Utils.LogE(context, TAG,
                                    "Failed to parse associations filter string: " + associationFilterValue);
                    } else {
                        associationValues.add(associationFilterValue);
                    }
                    filter.setAssociationFilterValue(associationValues);
                }
                List<String> regionValues = new ArrayList<>();
                // Same parsing as associations, so "[SE]" becomes ["SE"] and a plain "SE" also
                // becomes ["SE"].
                if (regionFilterValue != null && regionFilterValue.length() >= 2) {
                    if (regionFilterValue.contains("[")) {
                        String parts[] = regionFilterValue.substring(1, regionFilterValue.length() - 1).split(", ");
                        if (parts.length >= 1) {
                            Collections.addAll(regionValues, parts);
                        }
                        else {
                            Utils.LogE(context, TAG,
                                    "Failed to parse regions filter string: " + regionFilterValue);
                        }
                    } else {
                        regionValues.add(regionFilterValue);
                    }
                    filter.setRegionFilterValue(regionValues);
                }
                List<String> summitValues = new ArrayList<>();
                // Same parsing again, so "[005, 012]" becomes ["005", "012"].
                if (summitFilterValue != null && summitFilterValue.length() >= 2) {
                    if (summitFilterValue.contains("[")) {
                        String parts[] = summitFilterValue.substring(1, summitFilterValue.length() - 1).split(", ");
                        if (parts.length >= 1)
                            Collections.addAll(summitValues, parts);
                        else
                            Utils.LogE(context, TAG,
                                    "Failed to parse summits filter string: " + summitFilterValue);
                    } else {
                        summitValues.add(summitFilterValue);
                    }
                    filter.setSummitFilterValue(summitValues);
                }

                Utils.LogI(context, TAG, "Found filter: " + filter.toString());

                // The name is added together with the filter so that index i of both lists refers
                // to the same filter.
                mFilterNames.add(filter.toString());
                mFilters.add(filter);
            }
        } catch (IllegalStateException e) {
            // An error while reading rows ends the loop. Rows already read stay in the lists, and
            // finally still closes the cursor.
            Utils.LogE(context, TAG, "Illegal state exception: " + e.getMessage());
        } catch (SQLiteDatabaseCorruptException e) {
            Utils.LogE(context, TAG, "SQLite database corrupt exception: " + e.getMessage());
        } finally {
            cursor.close();
        }

        cfgDbHelper.close();
        filtersLoaded = true;
    }

    /**
     * Empties both lists and marks filters as not loaded, so the next loadFilters starts from
     * empty lists.
     */
    static void clearFilters() {
        mFilterNames.clear();
        mFilters.clear();
        filtersLoaded = false;
    }

    /**
     * Renumbers priorities to match current list positions, writing only rows whose priority
     * differs. Example: after index 1 is removed from priorities 0, 1, 2, the filter now at index
     * 1 still has priority 2 and is updated to 1. The in-memory priority changes only if the row
     * update succeeded, so a failed write leaves the two different and the next reorder tries
     * again.
     */
    static void dbReorder(Context context) {
        if (cfgDbHelper == null)
            cfgDbHelper = ConfigDatabaseHelper.getHelper(context);

        Utils.LogI(context, TAG, "Updating filters");

        // The synchronizedList wrapper uses itself as its lock, so holding it keeps other list
        // operations out while indexes are walked and entries read.
        synchronized (mFilters) {
            for (int i = 0; i < mFilters.size(); i++) {
                Filter f = (Filter) mFilters.get(i);
                if (f.getPriority() != i) {
                    ContentValues cv = new ContentValues();
                    final int priority = i;
                    cv.put("priority", priority);
                    Utils.LogD(context, TAG, "Setting priority for _id " + f.getId() + " to " + priority);
                    int updated = cfgDbHelper.update(context, "filters", cv,
                            new String[]{"_id=?"}, new String[]{String.valueOf(f.getId())});
                    Utils.LogD(context, TAG, "Updated " + updated + " rows.");

                    if (updated == 0) {
                        Utils.LogE(context, TAG, "Error updating filter");
                    } else {
                        f.setPriority(i);
                    }
                }
            }
        }

        cfgDbHelper.close();
    }

    // Add a filter to the filter list and to the database.
    static void dbAdd(Context context, Filter filter) {
        Utils.LogI(context, TAG, "Adding filter: " + filter.toString());

        // Using the current size keeps priority equal to the new list index. For example, with
        // three filters the new one gets priority 3 and lands at index 3.
        final long priority = mFilters.size();      // Will be added at the end of the list.

        // Add the filter in the database.
        cfgDbHelper.createDataBase(context);
        ContentValues cv = new ContentValues();
        cv.put("priority", priority);
        cv.put("type", Utils.encode(filter.getFilterType()));
        cv.put("action", Utils.encode(filter.getFilterAction()));
        // Only the criteria selected in the type set are written, and the other value columns get
        // no value from this insert. List criteria are stored as List.toString text such as "[SE,
        // DL]", which loadFilters parses back. A selected list criterion whose list is null throws
        // NullPointerException at its toString call.
        if (filter.getFilterType().contains(Filter.FilterType.FT_BAND))
            cv.put("bandvalue", Utils.encode(filter.getBandFilterValue()));
        if (filter.getFilterType().contains(Filter.FilterType.FT_MODE))
            cv.put("modevalue", Utils.encode(filter.getModeFilterValue()));
        if (filter.getFilterType().contains(Filter.FilterType.FT_CALL))
            cv.put("callvalue", filter.getCallFilterValue());
        if (filter.getFilterType().contains(Filter.FilterType.FT_ASSOCIATION))
            cv.put("associationvalue", filter.getAssociationFilterValue().toString());
        if (filter.getFilterType().contains(Filter.FilterType.FT_REGION))
            cv.put("regionvalue", filter.getRegionFilterValue().toString());
        if (filter.getFilterType().contains(Filter.FilterType.FT_SUMMIT))
            cv.put("summitvalue", filter.getSummitFilterValue().toString());

        // The returned row id becomes the filter's id, which dbUpdate and dbReorder use to find
        // this row.
        long id = cfgDbHelper.insert("filters", cv);

        // Add the filter to the internal arrays.
        filter.setPriority(priority);
        filter.setId(id);
        mFilterNames.add(filter.toString());
        mFilters.add(filter);

        cfgDbHelper.close();
    }

    // Update a filter in the filter list and in the database.
    static void dbUpdate(Context context, Filter filter) {
        Utils.LogI(context, TAG, "Adding filter: " + filter.toString());

        final long priority = filter.getPriority();      // Keeps its place in the list.

        // Update the filter in the database.
        cfgDbHelper.createDataBase(context);

        try {
            ContentValues cv = new ContentValues();
            cv.put("priority", priority);
            cv.put("type", Utils.encode(filter.getFilterType()));
            cv.put("action", Utils.encode(filter.getFilterAction()));
            // Value columns of unselected criteria are not written, so the row keeps their earlier
            // contents. loadFilters reads them back, but match and toString ignore them unless
            // that type is selected.
            if (filter.getFilterType().contains(Filter.FilterType.FT_BAND))
                cv.put("bandvalue", Utils.encode(filter.getBandFilterValue()));
            if (filter.getFilterType().contains(Filter.FilterType.FT_MODE))
                cv.put("modevalue", Utils.encode(filter.getModeFilterValue()));
            if (filter.getFilterType().contains(Filter.FilterType.FT_CALL))
                cv.put("callvalue", filter.getCallFilterValue());
            if (filter.getFilterType().contains(Filter.FilterType.FT_ASSOCIATION))
                cv.put("associationvalue", filter.getAssociationFilterValue().toString());
            if (filter.getFilterType().contains(Filter.FilterType.FT_REGION))
                cv.put("regionvalue", filter.getRegionFilterValue().toString());
            if (filter.getFilterType().contains(Filter.FilterType.FT_SUMMIT))
                cv.put("summitvalue", filter.getSummitFilterValue().toString());

            // The row is found by _id, so the priority column can be rewritten in the same update.
            int updated = cfgDbHelper.update(context, "filters", cv,
                    new String[]{"_id=?"}, new String[]{String.valueOf(filter.getId())});
            Utils.LogD(context, TAG, "Updated " + updated + " rows.");

            // The lists change only when exactly one row changed, with priority used as the list
            // index. A priority outside the lists throws IndexOutOfBoundsException, which is
            // caught below after the database row has already been updated.
            if (updated == 1) {
                // Update the internal arrays.
                mFilterNames.set((int) filter.getPriority(), filter.toString());
                mFilters.set((int) filter.getPriority(), filter);
            }
        } catch (IndexOutOfBoundsException e) {
            Utils.LogE(context, TAG, "Failed to update filter in the database: "
                    + "index out of bounds exception: " + e.getMessage());
        }

        cfgDbHelper.close();
    }

    /**
     * Deletes the row whose priority column equals the filter's priority, then removes the same
     * index from both lists and renumbers the rest through dbReorder. This depends on stored
     * priorities being unique and equal to list positions.
     */
    static void dbDelete(Context context, Filter filter) {
        final long priority = filter.getPriority();
        Utils.LogI(context, TAG, "Deleting filter: " + priority);

        cfgDbHelper.createDataBase(context);
        // Delete the filter from the database.
        int deleted = cfgDbHelper.delete(context, "filters",
                new String[]{"priority=?"},
                new String[]{String.valueOf(priority)});
        Utils.LogD(context, TAG, "Deleted " + deleted + " rows.");

        if (deleted == 1) {
            try {
                mFilterNames.remove((int) priority);
                mFilters.remove((int) priority);
            } catch (Exception e) {
                // If removing from the lists fails, both lists are cleared and rebuilt from the
                // table so they match the database again.
                Utils.LogW(context, TAG, "Failed to remove filter from filter list: " + e.getMessage() +
                                    " Reloading all filters from the database...");
                mFilterNames.clear();
                mFilters.clear();
                loadFilters(context);
            }
        }

        // Runs even when no row was deleted. It closes the helper itself, and the helper is then
        // closed once more.
        dbReorder(context);
        cfgDbHelper.close();
    }

    /**
     * freq is in MHz, so 1.8 means 1800 kHz. Each range includes its lower bound and excludes its
     * upper one: 7.0 and 9.999 give B_40M, 10.0 gives B_30M, and 14.062 gives B_20M. Values below
     * 1.8, from 150 up to 430, and from 440 up to 1240 return null, as does NaN, since every
     * comparison with it is false.
     */
    static Filter.Band getBand(double freq) {
        // 160m: 1800 kHz - 3500 kHz;
        if (freq >= 1.8 && freq < 3.5)
            return Filter.Band.B_160M;
        // 80m: 3500 kHz- 5000 kHz;
        else if (freq >= 3.5 && freq < 5)
            return Filter.Band.B_80M;
        // 60m: 5000 kHz - 7000 kHz;
        else if (freq >= 5 && freq < 7)
            return Filter.Band.B_60M;
        // 40m: 7000 kHz - 10000 kHz;
        else if (freq >= 7 && freq < 10)
            return Filter.Band.B_40M;
        // 30m: 10000 kHz - 14000 kHz;
        else if (freq >= 10 && freq < 14)
            return Filter.Band.B_30M;
        // 20m: 14000 kHz - 18000 kHz;
        else if (freq >= 14 && freq < 18)
            return Filter.Band.B_20M;
        // 17m: 18000 kHz - 21000 kHz;
        else if (freq >= 18 && freq < 21)
            return Filter.Band.B_17M;
        // 15m: 21000 kHz - 24000 kHz;
        else if (freq >= 21 && freq < 24)
            return Filter.Band.B_15M;
        // 12m: 24000 kHz - 28000 kHz;
        else if (freq >= 24 && freq < 28)
            return Filter.Band.B_12M;
        // 10m: 28000 kHz - 50000 kHz;
        else if (freq >= 28 && freq < 50)
            return Filter.Band.B_10M;
        // 6m: 50000 kHz - 70000 kHz;
        else if (freq >= 50 && freq < 70)
            return Filter.Band.B_6M;
        // 4m: 70000 kHz - 144000 kHz;
        else if (freq >= 70 && freq < 144)
            return Filter.Band.B_4M;
            // 2m: 144000 kHz - 150000 kHz;
        else if (freq >= 144 && freq < 150)
            return Filter.Band.B_2M;
            // 70cm: 430000 kHz - 440000 kHz;
        else if (freq >= 430 && freq < 440)
            return Filter.Band.B_70CM;
            // 23cm: 1240000 kHz and above;
        else if (freq >= 1240)
            return Filter.Band.B_23CM;

        // null means no band, which Filter.match treats as a non-match.
        return null;
    }
}
