/*
 * Fills the same static SummitUtils.mSummits and mSummitCodeNames lists that LoadSummitsNearbyTask
 * fills, so whichever of the two tasks ran last decides their contents. doInBackground clears
 * those lists, runs one equality-filtered query and turns each row into a Summit and a label.
 * onPostExecute sends INTENT_SUMMITS_LOADED with the labels under the "summits" extra.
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
import ro.valnedor.sotaspotter.summits.Summit;
import ro.valnedor.sotaspotter.summits.SummitUtils;

/**
 * Loads every summit of one association and region into the shared SummitUtils lists in query
 * order and broadcasts their labels. Parameters are the SotaDatabaseHelper, then the association
 * name and the region name as Strings. Distance and bearing are left unset.
 */
public class LoadSummitsTask extends AsyncTask<Object, Void, Void> {

    private static final String TAG = "LoadSummitsTask";

    /**
     * Differs from the nearby task's action, so receivers can tell which of the two queries
     * produced the labels.
     */
    public static final String INTENT_SUMMITS_LOADED = "ro.valnedor.sotaspotter.summits.loaded";

    /**
     * Same order as the COLUMN_ constants below; the two must change together.
     */
    private static final String[] PROJECTION_SUMMITS = new String[] {
            "_id",                  // 0
            "SummitCode",           // 1
            "AssociationName",      // 2
            "RegionName",           // 3
            "SummitName",           // 4
            "AltM",                 // 5
            "AltFt",                // 6
            "Longitude",            // 7
            "Latitude",             // 8
            "Points",               // 9
            "BonusPoints",          // 10
            "ActivationCount",      // 11
            "ActivationDate",       // 12
            "ActivationCall"        // 13
    };

    private static final int COLUMN_ID = 0;
    private static final int COLUMN_SUMMIT_CODE = 1;
    private static final int COLUMN_ASSOCIATION_NAME = 2;
    private static final int COLUMN_REGION_NAME = 3;
    private static final int COLUMN_SUMMIT_NAME = 4;
    private static final int COLUMN_ALTITUDE_METERS = 5;
    private static final int COLUMN_ALTITUDE_FEET = 6;
    private static final int COLUMN_LONGITUDE = 7;
    private static final int COLUMN_LATITUDE = 8;
    private static final int COLUMN_POINTS = 9;
    private static final int COLUMN_BONUS_POINTS = 10;
    private static final int COLUMN_ACTIVATION_COUNT = 11;
    private static final int COLUMN_ACTIVATION_DATE = 12;
    private static final int COLUMN_ACTIVATION_CALL = 13;

    /**
     * Held weakly so the task does not keep the Context alive; a null from get() means it was
     * collected.
     */
    private final WeakReference<Context> contextRef;
    private final ArrayList<String> listSummits;

    public LoadSummitsTask(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.listSummits = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Object... params) {
        Cursor cursor = null;
        // Cleared before the context check, so a collected context leaves the shared lists empty.
        SummitUtils.mSummitCodeNames.clear();
        SummitUtils.mSummits.clear();
        SotaDatabaseHelper dbHelper = (SotaDatabaseHelper)params[0];
        // Both values must be Strings and must equal the stored names, since the selection matches
        // on equality.
        String IN_ASSOCIATION_NAME = (String)params[1];
        String IN_REGION_NAME = (String)params[2];
        Context context = contextRef.get();
        if (null == context)
            return null;
        try {
            String selection = "AssociationName=? and "+
                    "RegionName=?";
            String[] selectionArgs = {IN_ASSOCIATION_NAME,IN_REGION_NAME};
            cursor = dbHelper.query(
                    context,
                    PROJECTION_SUMMITS,
                    selection,
                    selectionArgs,
                    "SummitCode",
                    "SummitCode");
            // An early return still closes the cursor in finally, and onPostExecute still
            // broadcasts the empty list.
            if (null == cursor) {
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
                // "XX/YY-012" gives "[012] name". A code without "-" gets "[--] name" in
                // listSummits only and produces no Summit, so listSummits can be longer than
                // mSummits.
                String[] summitCodeParts = summitCode.split("-");
                if (summitCodeParts.length < 2) {
                    listSummits.add("[--] " + summitName);
                    continue;
                }
                // Labels are added in query order alongside mSummits, so index i of
                // mSummitCodeNames describes index i of mSummits.
                listSummits.add("["+summitCodeParts[1]+"] " + summitName);
                SummitUtils.mSummitCodeNames.add("["+summitCodeParts[1]+"] " + summitName);

                Summit summit = new Summit();
                summit.mSummitCode      = summitCode;
                summit.mAssociationName = cursor.getString(COLUMN_ASSOCIATION_NAME);
                summit.mRegionName      = cursor.getString(COLUMN_REGION_NAME);
                summit.mSummitName      = summitName;
                summit.mAltitudeMeters  = cursor.getString(COLUMN_ALTITUDE_METERS);
                summit.mAltitudeFeet    = cursor.getString(COLUMN_ALTITUDE_FEET);
                summit.mLongitude       = cursor.getString(COLUMN_LONGITUDE);
                summit.mLatitude        = cursor.getString(COLUMN_LATITUDE);
                summit.mPoints          = cursor.getString(COLUMN_POINTS);
                summit.mBonusPoints     = cursor.getString(COLUMN_BONUS_POINTS);
                summit.mActivationCount = cursor.getString(COLUMN_ACTIVATION_COUNT);
                summit.mActivationDate  = cursor.getString(COLUMN_ACTIVATION_DATE);
                summit.mActivationCall  = cursor.getString(COLUMN_ACTIVATION_CALL);
                SummitUtils.mSummits.add(summit);
            }
        }
        catch (SQLiteDatabaseCorruptException ex) {
            // Errors are logged, not rethrown; summits read before the error stay in the lists,
            // and their labels are still broadcast.
            Utils.LogE(context, TAG, "SQLite database corrupt exception: " + ex.getMessage());
        }
        catch (SQLiteException ex) {
            Utils.LogE(context, TAG, "SQLite exception: " + ex.getMessage());
        }
        catch (IllegalStateException ex) {
            Utils.LogE(context, TAG, "Illegal state exception: " + ex.getMessage());
        }
        finally {
            // The cursor is closed on every path, including the early returns.
            if (null != cursor)
                cursor.close();
        }
        return null;
    }

    /**
     * onPostExecute runs on the main thread once doInBackground has returned; no broadcast is sent
     * if the context has been collected.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        Intent intent = new Intent(INTENT_SUMMITS_LOADED);
        intent.putStringArrayListExtra("summits",listSummits);
        Context context = contextRef.get();
        if (null != context) {
            context.sendBroadcast(intent);
        }
    }
}
