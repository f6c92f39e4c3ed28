/*
 * Builds three display lists in the background: every association, then the regions of a chosen
 * association, then the summits of a chosen association and region, each entry in the form "[code]
 * name". Each stage reads the list filled by the stage before it to turn the caller's value into a
 * full name for its query. The lists are fields written by doInBackground and read by
 * onPostExecute, which sends them in one broadcast. The context is held weakly and fetched again
 * before each stage, so any stage whose context is gone is skipped.
 */
package ro.valnedor.sotaspotter.dbtasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;

public class LoadCustomTask extends AsyncTask<Object, Void, Void> {
    private static final String TAG = "LoadCustomTask";
    /**
     * Action of the result broadcast; receivers read the extras "associations", "regions" and
     * "summits", each absent when its list is empty.
     */
    public static final String INTENT_CUSTOM_LOADED = "ro.valnedor.sotaspotter.custom.loaded";

    private static final String[] PROJECTION_ASSOCIATIONS = new String[]{"_id", "SummitCode", "AssociationName"};
    private static final String[] PROJECTION_REGIONS = new String[]{"_id", "SummitCode", "RegionName"};
    private static final String[] PROJECTION_SUMMITS = new String[]{"_id", "SummitCode", "SummitName"};

    /**
     * Indexes are positions in the projections above; the name column is third in all three
     * projections, which is why the three name indexes share the value 2.
     */
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_SUMMIT_CODE = 1;
    private static final int COLUMN_ASSOCIATION_NAME = 2;
    private static final int COLUMN_REGION_NAME = 2;
    private static final int COLUMN_SUMMIT_NAME = 2;

    /**
     * A weak reference lets the task run without keeping the context alive; once it is collected,
     * later queries are skipped and no broadcast is sent.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Written only in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work has finished.
     */
    private final ArrayList<String> listAssociations = new ArrayList<>();
    private final ArrayList<String> listRegions = new ArrayList<>();
    private final ArrayList<String> listSummits = new ArrayList<>();

    public LoadCustomTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Parameters must arrive in this order: the database helper, the association (may be null)
        // and the region (may be null).
        SotaDatabaseHelper databaseHelper = (SotaDatabaseHelper) params[0];
        String currentAssociation = (String) params[1];
        String currentRegion = (String) params[2];

        Cursor cursor = null;
        Context context = contextRef.get();
        if (context != null) {
            try {
                cursor = databaseHelper.query(context, PROJECTION_ASSOCIATIONS, null, null, "AssociationName", "SummitCode");
                if (cursor == null) {
                    Utils.LogE(context, TAG, "The cursor is null.");
                    // Returning here still lets onPostExecute run and broadcast whatever lists were
                    // filled.
                    return null;
                }
                if (cursor.isClosed()) {
                    Utils.LogE(context, TAG, "The cursor is closed.");
                    return null;
                }

                Utils.LogI(context, TAG, "Loaded " + cursor.getCount() + " associations.");
                while (cursor.moveToNext()) {
                    String summitCode = cursor.getString(COLUMN_SUMMIT_CODE);
                    String associationName = cursor.getString(COLUMN_ASSOCIATION_NAME);
                    // The text before the first "/" is the association code, so "AB/CD-001" gives
                    // "[AB] name"; only a code made up entirely of slashes splits into no parts
                    // and gets "[--]".
                    String[] parts = summitCode.split("/");
                    if (parts.length < 1) {
                        listAssociations.add("[--] " + associationName);
                    } else {
                        listAssociations.add("[" + parts[0] + "] " + associationName);
                    }
                }
            } catch (SQLiteDatabaseCorruptException e) {
                // Errors are logged, not rethrown, so execution carries on to the next stage with
                // whatever entries were added before the failure.
                Utils.LogE(context, TAG, "SQLite database corrupt exception: " + e.getMessage());
            } catch (SQLiteException e) {
                Utils.LogE(context, TAG, "SQLite exception: " + e.getMessage());
            } catch (IllegalStateException e) {
                Utils.LogE(context, TAG, "Illegal state exception: " + e.getMessage());
            } finally {
                // Runs on every path, including the early returns, so the cursor is closed even
                // when a stage stops partway.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (currentAssociation != null) {
            // Map the given value to the full association name from the "[code] name" entries
            for (String association : listAssociations) {
                // The first entry containing the value wins, so a code such as "AB" turns "[AB]
                // Some Name" into "Some Name"; if nothing matches, the value is used in the query
                // unchanged.
                if (association.contains(currentAssociation)) {
                    String[] parts = association.split("] ");
                    if (parts.length >= 2) {
                        currentAssociation = parts[1];
                    }
                    break;
                }
            }

            // Fetched again because the context may have been collected while the association
            // query ran.
            context = contextRef.get();
            if (context != null) {
                try {
                    cursor = databaseHelper.query(context, PROJECTION_REGIONS, "AssociationName=?", new String[]{currentAssociation}, "RegionName", "SummitCode");
                    if (cursor == null) {
                        Utils.LogE(context, TAG, "The cursor is null.");
                        return null;
                    }
                    if (cursor.isClosed()) {
                        Utils.LogE(context, TAG, "The cursor is closed.");
                        return null;
                    }

                    Utils.LogI(context, TAG, "Loaded " + cursor.getCount() + " regions.");
                    while (cursor.moveToNext()) {
                        String summitCode = cursor.getString(COLUMN_SUMMIT_CODE);
                        String regionName = cursor.getString(COLUMN_REGION_NAME);
                        // Region codes are the part after "/" up to the first "-", so "AB/CD-001"
                        // gives "[CD] name"; codes without a "/" are skipped, not given "[--]".
                        String[] parts = summitCode.split("/");
                        if (parts.length < 2) {
                            continue;
                        }

                        parts = parts[1].split("-");
                        if (parts.length < 1) {
                            listRegions.add("[--] " + regionName);
                        } else {
                            listRegions.add("[" + parts[0] + "] " + regionName);
                        }
                    }
                } catch (SQLiteDatabaseCorruptException e) {
                    Utils.LogE(context, TAG, "SQLite database corrupt exception: " + e.getMessage());
                } catch (SQLiteException e) {
                    Utils.LogE(context, TAG, "SQLite exception: " + e.getMessage());
                } catch (IllegalStateException e) {
                    Utils.LogE(context, TAG, "Illegal state exception: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // With no region given, summits are not loaded; the return still leads to onPostExecute
        // broadcasting the lists gathered so far.
        if (currentRegion == null) {
            return null;
        }
        // Map the given value to the full region name from the "[code] name" entries
        for (String region : listRegions) {
            // Same lookup as for associations: the first region entry containing the value
            // supplies the name used in the summit query.
            if (region.contains(currentRegion)) {
                String[] parts = region.split("] ");
                if (parts.length >= 2) {
                    currentRegion = parts[1];
                }
                break;
            }
        }

        context = contextRef.get();
        if (context != null) {
            try {
                // Both names come from the lookups above, so the summit query matches on full
                // names even when the caller passed codes.
                cursor = databaseHelper.query(context, PROJECTION_SUMMITS, "AssociationName=? and RegionName=?", new String[]{currentAssociation, currentRegion}, "SummitName", "SummitCode");
                if (cursor == null) {
                    Utils.LogE(context, TAG, "The cursor is null.");
                    return null;
                }
                if (cursor.isClosed()) {
                    Utils.LogE(context, TAG, "The cursor is closed.");
                    return null;
                }

                Utils.LogI(context, TAG, "Loaded " + cursor.getCount() + " summits.");
                while (cursor.moveToNext()) {
                    String summitCode = cursor.getString(COLUMN_SUMMIT_CODE);
                    String summitName = cursor.getString(COLUMN_SUMMIT_NAME);
                    // The text after the first "-" is the summit number, so "AB/CD-001" gives
                    // "[001] name"; a code with no "-" gives "[--] name".
                    String[] parts = summitCode.split("-");
                    if (parts.length < 2) {
                        listSummits.add("[--] " + summitName);
                    } else {
                        listSummits.add("[" + parts[1] + "] " + summitName);
                    }
                }
            } catch (SQLiteDatabaseCorruptException e) {
                Utils.LogE(context, TAG, "SQLite database corrupt exception: " + e.getMessage());
            } catch (SQLiteException e) {
                Utils.LogE(context, TAG, "SQLite exception: " + e.getMessage());
            } catch (IllegalStateException e) {
                Utils.LogE(context, TAG, "Illegal state exception: " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // The result value is unused; everything reaches onPostExecute through the three list
        // fields.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // The intent is sent even when all lists are empty, so receivers still learn that loading
        // ended and can check which extras are present.
        final Intent intent = new Intent(INTENT_CUSTOM_LOADED);
        if (listAssociations.size() > 0) {
            intent.putStringArrayListExtra("associations", listAssociations);
        }
        if (listRegions.size() > 0) {
            intent.putStringArrayListExtra("regions", listRegions);
        }
        if (listSummits.size() > 0) {
            intent.putStringArrayListExtra("summits", listSummits);
        }

        // Fetched again on the main thread; if the context has been collected, the results are
        // dropped without a broadcast.
        Context context = contextRef.get();
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }
}
