/*
 * Looks up one summit by its full code on a background thread, publishes the matching rows as
 * Summit objects and labels in the shared SummitUtils lists, and broadcasts the labels under a
 * caller-chosen action. doInBackground clears those shared lists first, takes the helper, summit
 * code and action from its parameters and fills listSummits and SummitUtils row by row.
 * onPostExecute then sends an intent with that action and the "summit" string-list extra.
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
import ro.valnedor.sotaspotter.summits.Summit;
import ro.valnedor.sotaspotter.summits.SummitUtils;

public class LoadSummitTask extends AsyncTask<Object, Void, Void> {

    /**
     * Action values a caller can pass as the third parameter, so one loader can answer either the
     * spots list or the alerts list.
     */
    public static final String INTENT_SUMMIT_LOADED_FOR_SPOTS_LIST = "ro.valnedor.sotaspotter." +
            "summit.loaded.for.spots.list";
    public static final String INTENT_SUMMIT_LOADED_FOR_ALERTS_LIST = "ro.valnedor.sotaspotter." +
            "summit.loaded.for.alerts.list";

    /**
     * Set in doInBackground and read in onPostExecute, so it holds whatever the caller passed as
     * the third parameter.
     */
    private String action;

    /**
     * The order here fixes the COLUMN_ indexes below; every value is later read with getString,
     * numeric columns included.
     */
    private static final String[] PROJECTION_SUMMITS = { BaseColumns._ID,
            "SummitCode",
            "AssociationName",
            "RegionName",
            "SummitName",
            "AltM",
            "AltFt",
            "Longitude",
            "Latitude",
            "Points",
            "BonusPoints",
            "ActivationCount",
            "ActivationDate",
            "ActivationCall"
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

    private final WeakReference<Context> mContextRef;
    /**
     * Broadcast labels; unlike SummitUtils.mSummitCodeNames it also holds "[--]" entries for codes
     * without a "-".
     */
    private final ArrayList<String> listSummits = new ArrayList<String>();

    private static final String TAG = "LoadSummitTask";

    public LoadSummitTask(Context context) {
        mContextRef = new WeakReference<Context>(context);
    }

    @Override
    protected Void doInBackground(Object... params) {
        // The shared lists are emptied before the context check, so even when the context is gone
        // they end up empty and keep no stale summit from an earlier run.
        SummitUtils.mSummitCodeNames.clear();
        SummitUtils.mSummits.clear();

        // Callers must pass helper, summit code and action in this order, or the casts throw
        // ClassCastException.
        SotaDatabaseHelper helper   = (SotaDatabaseHelper) params[0];
        String summitCode           = (String) params[1];
        action                      = (String) params[2];

        Context context = mContextRef.get();


        if (context != null) {
            Cursor cursor = null;
            try {
                cursor = helper.query(context, PROJECTION_SUMMITS,
                        "SummitCode=?", new String[] { summitCode },
                        "SummitName",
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
                            "Loaded " + cursor.getCount() + " summits.");
                    // Rows come only from an exact SummitCode match, so usually zero or one row is
                    // processed.
                    while (cursor.moveToNext()) {
                        final String summitC = cursor.getString(COLUMN_SUMMIT_CODE);
                        final String summitName = cursor.getString(COLUMN_SUMMIT_NAME);
                        // Example: "W2/NS-001" splits into "W2/NS" and "001", giving the label
                        // "[001] " plus the summit name.
                        String[] split = summitC.split("-");
                        if (split.length >= 2) {
                            String sCode = split[1];
                                // The label goes to the broadcast list and the shared names list,
                                // and a Summit is added right after, so within this task
                                // mSummitCodeNames and mSummits grow in pairs and share indexes.
                                listSummits.add("[" + sCode + "] " + summitName);
                                SummitUtils.mSummitCodeNames.add("[" + sCode + "] " + summitName);
                                Summit summit = new Summit();
                                // The full, unsplit code is kept on the Summit, while the label
                                // shows only the part after "-".
                                summit.mSummitCode = summitC;
                                summit.mAssociationName = cursor.getString(COLUMN_ASSOCIATION_NAME);
                                summit.mRegionName = cursor.getString(COLUMN_REGION_NAME);
                                summit.mSummitName = summitName;
                                summit.mAltitudeMeters = cursor.getString(COLUMN_ALTITUDE_METERS);
                                summit.mAltitudeFeet = cursor.getString(COLUMN_ALTITUDE_FEET);
                                summit.mLongitude = cursor.getString(COLUMN_LONGITUDE);
                                summit.mLatitude = cursor.getString(COLUMN_LATITUDE);
                                summit.mPoints = cursor.getString(COLUMN_POINTS);
                                summit.mBonusPoints = cursor.getString(COLUMN_BONUS_POINTS);
                                summit.mActivationCount = cursor.getString(COLUMN_ACTIVATION_COUNT);
                                summit.mActivationDate = cursor.getString(COLUMN_ACTIVATION_DATE);
                                summit.mActivationCall = cursor.getString(COLUMN_ACTIVATION_CALL);
                                SummitUtils.mSummits.add(summit);
                        }
                        else {
                            // Only the broadcast list gets this entry; no Summit is stored, so the
                            // shared lists stay paired.
                            listSummits.add("[--] " + summitName);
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
        // Uses the action passed in rather than a fixed one, so receivers of either list constant
        // can tell which request this answers.
        Intent intent = new Intent(action);
        intent.putStringArrayListExtra("summit", listSummits);
        final Context context = mContextRef.get();
        // Without a reachable context nothing is sent, though SummitUtils was still cleared and
        // possibly filled.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

}
