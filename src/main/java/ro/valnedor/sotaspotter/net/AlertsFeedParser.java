/*
 * Turns a JSON array of summit alerts into Item objects and gives each one the points of its
 * summit from a local SQLite table. parseJSON reads eleven string fields from each array element
 * and builds an Item from them. The Item constructor stores those fields and then queries the
 * table by the combined association and summit code. The database helper is a single static field
 * shared by the parser and every Item, filled by whichever of the two runs first.
 */
package ro.valnedor.sotaspotter.net;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.SotaDatabaseHelper;

class AlertsFeedParser {

    private static final String TAG = "AlertsFeedParser";
    /**
     * Static, so it is created once from the first Context seen and then reused by all parsers and
     * all Items.
     */
    private static SotaDatabaseHelper sotaDbHelper;

    AlertsFeedParser(Context context) {
        if (sotaDbHelper == null) {
            sotaDbHelper = SotaDatabaseHelper.getHelper(context);
        }
    }

    /**
     * If any field of an element is missing or not readable as a string, the JSONException is
     * logged and that element is left out, so the returned list can be shorter than the array and
     * is empty for an empty array.
     */
    List<Item> parseJSON(final Context context, final JSONArray jsonArray) {
        final List<Item> items = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                final JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                final String id = jsonObject.getString("id");
                final String timeStamp = jsonObject.getString("timeStamp");
                final String dateActivated = jsonObject.getString("dateActivated");
                final String associationCode = jsonObject.getString("associationCode");
                final String summitCode = jsonObject.getString("summitCode");
                final String summitDetails = jsonObject.getString("summitDetails");
                final String posterCallsign = jsonObject.getString("posterCallsign");
                final String activatingCallsign = jsonObject.getString("activatingCallsign");
                final String activatorName = jsonObject.getString("activatorName");
                final String frequency = jsonObject.getString("frequency");
                final String comments = jsonObject.getString("comments");
                // Building the Item runs a database query, so each element parsed costs one
                // lookup.
                final Item item = new Item(context, id, timeStamp, dateActivated, associationCode, summitCode, summitDetails,
                        posterCallsign, activatingCallsign, activatorName, frequency, comments);

                items.add(item);

            } catch (JSONException e) {
                Utils.LogE(context, TAG, "Error: " + e.getMessage());
            }
        }

        return items;
    }

    public static class Item {

        final String id;
        final String timeStamp;
        final String dateActivated;
        final String associationCode;
        final String summitCode;
        /**
         * Not final because it is set after the other fields by computeSummitPoints; it stays null
         * when no row matches or the query fails.
         */
        String summitPoints;
        final String summitDetails;
        final String posterCallsign;
        final String activatingCallsign;
        final String activatorName;
        final String frequency;
        final String comments;

        /**
         * Fills the helper itself in case an Item is built without a parser having been created
         * first.
         */
        private void computeSummitPoints(Context context) {
            if (sotaDbHelper == null) {
                sotaDbHelper = SotaDatabaseHelper.getHelper(context);
            }

            final String[] projections = new String[]{"_id", "Points"};
            final String selection = "SummitCode=?";
            // The table key joins both codes with a slash, so association "W7A" and summit
            // "AZ-001" are looked up as "W7A/AZ-001".
            final String[] selectionArgs = new String[]{this.associationCode + "/" + this.summitCode};
            final String sortOrder = "Points";

            Cursor cursor = null;
            try {
                // SQLiteDatabaseCorruptException is a subclass of SQLiteException, so it has to be
                // caught first. The finally block closes the cursor on every path.
                cursor = sotaDbHelper.query(context, projections, selection, selectionArgs, sortOrder, sortOrder);
                // Every matching row overwrites the value, so the Points column of the last row
                // returned is the one kept.
                while (cursor.moveToNext()) {
                    this.summitPoints = cursor.getString(1);
                }
            } catch (SQLiteDatabaseCorruptException e) {
                Utils.LogE(context, TAG, "SQLite database corrupt exception: " + e.getMessage ());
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

        Item(Context context,
             final String id,
             final String timeStamp,
             final String dateActivated,
             final String associationCode,
             final String summitCode,
             final String summitDetails,
             final String posterCallsign,
             final String activatingCallsign,
             final String activatorName,
             final String frequency,
             final String comments) {
            this.id = id;
            this.timeStamp = timeStamp;
            this.dateActivated = dateActivated;
            this.associationCode = associationCode;
            this.summitCode = summitCode;
            this.summitDetails = summitDetails;
            this.posterCallsign = posterCallsign;
            this.activatingCallsign = activatingCallsign;
            this.activatorName = activatorName;
            this.frequency = frequency;
            this.comments = comments;
            // Must run after the field assignments, because the query key is built from
            // associationCode and summitCode.
            computeSummitPoints(context);
        }
    }

}
