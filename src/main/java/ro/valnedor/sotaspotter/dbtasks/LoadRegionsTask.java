/*
 * Loads the regions of one association from the summit database on a background thread and
 * broadcasts them as display labels. doInBackground takes a SotaDatabaseHelper and an association
 * name, queries matching rows and turns each summit code into a "[region] name" label collected in
 * listRegions. onPostExecute then sends INTENT_REGIONS_LOADED carrying that list, if the context
 * is still reachable.
 */
package ro.valnedor.sotaspotter.dbtasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;

public class LoadRegionsTask extends AsyncTask<Object, Void, Void> {

    /**
     * Receivers read the labels from this broadcast's "regions" string-list extra.
     */
    public static final String INTENT_REGIONS_LOADED = "ro.valnedor.sotaspotter.regions." +
            "loaded";

    /**
     * The order of these columns fixes the COLUMN_ indexes below, so adding or moving one means
     * renumbering them.
     */
    private static final String[] PROJECTION_REGIONS = { BaseColumns._ID,
            "SummitCode",
            "RegionName"
    };

    private static final int COLUMN_ID = 0;
    private static final int COLUMN_SUMMIT_CODE = 1;
    private static final int COLUMN_REGION_NAME = 2;

    /**
     * Held weakly so the running task does not keep the context alive; once it is collected, both
     * the query and the broadcast are skipped.
     */
    private final WeakReference<Context> mContextRef;
    /**
     * Written on the background thread and read in onPostExecute; it stays empty when the query
     * fails, so receivers then get an empty list.
     */
    private final ArrayList<String> listRegions = new ArrayList<String>();

    private static final String TAG = "LoadRegionsTask";

    public LoadRegionsTask(Context context) {
        mContextRef = new WeakReference<Context>(context);
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Callers must pass the helper first and the association name second, or these casts throw
        // ClassCastException.
        SotaDatabaseHelper helper   = (SotaDatabaseHelper) params[0];
        String associationName      = (String) params[1];

        Context context = mContextRef.get();

        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = helper.query(context, PROJECTION_REGIONS,
                        "AssociationName=?", new String[] { associationName }, "RegionName",
                        "SummitCode");
                if (cursor == null) {
                    Utils.LogE(context, TAG,
                            "The cursor is null.");
                } else if (cursor.isClosed()) {
                    Utils.LogE(context, TAG,
                            "The cursor is closed.");
                }
                else {
                    Utils.LogI(context, TAG,
                            "Loaded " + cursor.getCount() + " regions.");
                    // Example: summit code "W2/NS-001" splits on "/" into "W2" and "NS-001", then
                    // "NS-001" splits on "-" into "NS", giving "[NS] " plus the region name; codes
                    // without a "/" add nothing.
                    while (cursor.moveToNext()) {
                        final String summitCode = cursor.getString(COLUMN_SUMMIT_CODE);
                        final String regionName = cursor.getString(COLUMN_REGION_NAME);
                        // The region code is the part after "/" and before "-" in the summit code
                        String[] split = summitCode.split("/");
                        if (split.length >= 2) {
                            String regionCode = split[1];
                            split = regionCode.split("-");
                            if (split.length >= 1) {
                                listRegions.add("[" + split[0] + "] " + regionName);
                            }
                            else {
                                listRegions.add("[--] " + regionName);
                            }
                        }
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

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Sent even when the list is empty, so a listener always learns that loading finished
        // while the context exists.
        Intent intent = new Intent(INTENT_REGIONS_LOADED);
        intent.putStringArrayListExtra("regions", listRegions);
        final Context context = mContextRef.get();
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

}
