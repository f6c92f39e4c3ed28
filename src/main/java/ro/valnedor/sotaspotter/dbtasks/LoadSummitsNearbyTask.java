/*
 * Finds summits inside a latitude/longitude box around a given position, computes the distance and
 * bearing to each, and keeps them ordered nearest first in the shared SummitUtils lists.
 * doInBackground takes the SotaDatabaseHelper and the current latitude and longitude as Doubles in
 * params. It clears SummitUtils.mSummits and mSummitCodeNames, runs one range query and fills
 * those lists alongside a per-task label list. onPostExecute then broadcasts
 * INTENT_SUMMITS_NEARBY_LOADED with the labels under the "summits" extra. The box comes from a
 * half-width converted to degrees, so rows near its corners can lie farther away than that
 * half-width.
 */
package ro.valnedor.sotaspotter.dbtasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ro.valnedor.sotaspotter.common.Distance;
import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;
import ro.valnedor.sotaspotter.summits.Summit;
import ro.valnedor.sotaspotter.summits.SummitUtils;

public class LoadSummitsNearbyTask extends AsyncTask<Object, Void, Void> {

    private final static String TAG = "LoadSummitsNearbyTask";

    /**
     * Action of the broadcast sent from onPostExecute; it carries the label list under the
     * "summits" extra.
     */
    public static final String INTENT_SUMMITS_NEARBY_LOADED = "ro.valnedor.sotaspotter.summits.nearby.loaded";

    /**
     * The order of names here defines the COLUMN_ indices below, so adding or reordering a column
     * means updating both together.
     */
    private final static String[] PROJECTION_SUMMITS = new String[] {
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

    private final static int COLUMN_ID = 0;
    private final static int COLUMN_SUMMIT_CODE = 1;
    private final static int COLUMN_ASSOCIATION_NAME = 2;
    private final static int COLUMN_REGION_NAME = 3;
    private final static int COLUMN_SUMMIT_NAME = 4;
    private final static int COLUMN_ALTITUDE_METERS = 5;
    private final static int COLUMN_ALTITUDE_FEET = 6;
    private final static int COLUMN_LONGITUDE = 7;
    private final static int COLUMN_LATITUDE = 8;
    private final static int COLUMN_POINTS = 9;
    private final static int COLUMN_BONUS_POINTS = 10;
    private final static int COLUMN_ACTIVATION_COUNT = 11;
    private final static int COLUMN_ACTIVATION_DATE = 12;
    private final static int COLUMN_ACTIVATION_CALL = 13;

    /**
     * Held weakly so a running task does not keep the Context alive; each use re-reads it and
     * handles null.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Built on the worker thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private final ArrayList<String> listSummits;

    public LoadSummitsNearbyTask(Context context) {
        contextRef = new WeakReference<>(context);
        listSummits = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Object... params) {
        Cursor cursor = null;
        // Cleared before the context check, so the shared lists end up empty if the context is
        // gone or the query yields nothing.
        SummitUtils.mSummitCodeNames.clear();
        SummitUtils.mSummits.clear();
        SotaDatabaseHelper dbHelper = (SotaDatabaseHelper)params[0];
        // params[1] and params[2] must be boxed Doubles; any other type throws ClassCastException
        // on the cast.
        double CURRENT_LATITUDE = (double)params[1];
        double CURRENT_LONGITUDE = (double)params[2];
        double searchHalfWidth = 50000f;
        double m1 = 111132.92;      // latitude calculation term 1
        double m2 = -559.82;        // latitude calculation term 2
        double m3 = 1.175;          // latitude calculation term 3
        double m4 = -0.0023;        // latitude calculation term 4
        double p1 = 111412.84;      // longitude calculation term 1
        double p2 = -93.5;          // longitude calculation term 2
        double p3 = 0.118;          // longitude calculation term 3
        // latlen and longlen give the length of one degree of latitude and of longitude at
        // CURRENT_LATITUDE, in the units of searchHalfWidth, as cosine series; at latitude 0 every
        // cosine is 1, so latlen = 111132.92 - 559.82 + 1.175 - 0.0023 = 110574.27 and longlen =
        // 111412.84 - 93.5 + 0.118 = 111319.46.
        double latlen = m1 + (m2 * Math.cos(2 * Math.toRadians(CURRENT_LATITUDE))) + (m3 * Math.cos(4 * Math.toRadians(CURRENT_LATITUDE))) + (m4 * Math.cos(6 * Math.toRadians(CURRENT_LATITUDE)));
        double longlen = (p1 * Math.cos(Math.toRadians(CURRENT_LATITUDE))) + (p2 * Math.cos(3 * Math.toRadians(CURRENT_LATITUDE))) + (p3 * Math.cos(5 * Math.toRadians(CURRENT_LATITUDE)));
        // At latitude 0, ltdiff = 50000 / 110574.27 ≈ 0.4522 and lgdiff = 50000 / 111319.46 ≈
        // 0.4492 degrees; as latitude nears ±90, longlen falls toward zero and lgdiff grows very
        // large.
        double ltdiff = searchHalfWidth / latlen;
        double lgdiff = searchHalfWidth / longlen;
        // The bounds are plain offsets, used as computed even when they pass ±90 or ±180.
        double latStart = CURRENT_LATITUDE - ltdiff;
        double latEnd = CURRENT_LATITUDE + ltdiff;
        double longStart = CURRENT_LONGITUDE - lgdiff;
        double longEnd = CURRENT_LONGITUDE + lgdiff;
        String IN_LATITUDE_MIN = String.valueOf(latStart);
        String IN_LATITUDE_MAX = String.valueOf(latEnd);
        String IN_LONGITUDE_MIN = String.valueOf(longStart);
        String IN_LONGITUDE_MAX = String.valueOf(longEnd);
        Context context = contextRef.get();
        if (null == context)
            return null;
        try {
            // The comparisons are strict, so rows lying exactly on a bound are left out; CAST
            // makes the comparison numeric.
            String selection = "CAST(Latitude as REAL)>? and "+
                    "CAST(Latitude as REAL)<? and "+
                    "CAST(Longitude as REAL)>? and "+
                    "CAST(Longitude as REAL)<?";
            String[] selectionArgs = {IN_LATITUDE_MIN,IN_LATITUDE_MAX,IN_LONGITUDE_MIN,IN_LONGITUDE_MAX};
            cursor = dbHelper.query(
                    context,
                    PROJECTION_SUMMITS,
                    selection,
                    selectionArgs,
                    "SummitCode",
                    "SummitCode");
            // Returning here still runs the finally block, and onPostExecute still broadcasts the
            // empty label list.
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
                // The label uses the second "-"-separated part, so "XX/YY-012" gives "[012] name".
                // A code with no "-" splits into one part and gets "[--] name" in listSummits
                // only; it never enters the shared lists.
                String[] summitCodeParts = summitCode.split("-");
                if (summitCodeParts.length < 2) {
                    listSummits.add("[--] " + summitName);
                    continue;
                }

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
                // These defaults stay if the coordinates fail to parse, so such a summit has
                // distance 0 and sorts ahead of every summit with a positive distance;
                // mBearingString is then left unset.
                summit.mDistance        = 0;
                summit.mBearing         = 0;
                try {
                    double dlatitude  = Double.parseDouble(summit.mLatitude);
                    double dlongitude = Double.parseDouble(summit.mLongitude);
                    float results[] = new float[3];
                    // Location.distanceBetween writes the distance in metres to results[0] and the
                    // initial bearing to results[1].
                    Location.distanceBetween(CURRENT_LATITUDE, CURRENT_LONGITUDE, dlatitude, dlongitude, results);
                    summit.mDistance = results[0];
                    summit.mBearing = results[1];
                    summit.mBearingString = Distance.bearingString(summit.mBearing);
                }
                catch (NumberFormatException ex) {
                    Utils.LogE(context,TAG, "Number format exception: "+ex.getMessage());
                }
                // Each new summit goes before the first stored one that is strictly farther, so
                // summits at equal distance keep query order. For example, with distances 10 and
                // 30 stored, 20 goes at index 1, while 30 or more is appended. The label goes at
                // the same index in listSummits and mSummitCodeNames.
                if (SummitUtils.mSummits.size() != 0) {
                    // Keep the list sorted by distance
                    boolean inserted = false;
                    for (int i = 0; i < SummitUtils.mSummits.size(); i++) {
                        Summit s = SummitUtils.mSummits.get(i);
                        if (summit.mDistance < s.mDistance) {
                            listSummits.add(i, "[" + summitCodeParts[1] + "] " + summitName);
                            SummitUtils.mSummitCodeNames.add(i, "[" + summitCodeParts[1] + "] " + summitName);
                            SummitUtils.mSummits.add(i, summit);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        listSummits.add("[" + summitCodeParts[1] + "] " + summitName);
                        SummitUtils.mSummitCodeNames.add("[" + summitCodeParts[1] + "] " + summitName);
                        SummitUtils.mSummits.add(summit);
                    }
                }
                else {
                    listSummits.add("["+summitCodeParts[1]+"] " + summitName);
                    SummitUtils.mSummitCodeNames.add("[" + summitCodeParts[1] + "] " + summitName);
                    SummitUtils.mSummits.add(summit);
                }
            }
        }
        catch (SQLiteDatabaseCorruptException ex) {
            // Database errors are logged, not rethrown; summits added before the error stay in the
            // lists and their labels are still broadcast.
            Utils.LogE(context, TAG, "SQLite database corrupt exception: " + ex.getMessage());
        }
        catch (SQLiteException ex) {
            Utils.LogE(context, TAG, "SQLite exception: " + ex.getMessage());
        }
        catch (IllegalStateException ex) {
            Utils.LogE(context, TAG, "Illegal state exception: " + ex.getMessage());
        }
        finally {
            // Closing here releases the cursor on every path, including the early returns and the
            // caught errors.
            if (null != cursor)
                cursor.close();
        }
        return null;
    }

    /**
     * onPostExecute runs on the main thread after doInBackground and sends only the labels; the
     * Summit objects stay in SummitUtils. Nothing is sent if the context has been collected.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Intent intent = new Intent(INTENT_SUMMITS_NEARBY_LOADED);
        intent.putStringArrayListExtra("summits",listSummits);

        Context context = contextRef.get();
        if (null != context) {
            context.sendBroadcast(intent);
        }
    }
}
