/*
 * Turns a JSON array of spot objects into Item objects and attaches to each one the summit points
 * looked up in the local SOTA database. parseJSON reads the string fields of each object and
 * builds an Item, and the Item's constructor runs one database query for its summit. The database
 * helper is a static field shared by all parsers and items, filled lazily either by the parser
 * constructor or by the first lookup, so an Item can be built even when no parser exists.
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

public class SpotsFeedParser {

    private static final String TAG = "SpotsFeedParser";

    /**
     * Static, so the helper is fetched once and then reused by every parser and item.
     */
    private static SotaDatabaseHelper sotaDbHelper;

    SpotsFeedParser(Context context) {

        if (sotaDbHelper == null) {
            sotaDbHelper = SotaDatabaseHelper.getHelper(context);
        }
    }

    /**
     * One spot. Every field except summitPoints is fixed at construction; summitPoints is set by
     * the lookup and stays null when no database row matches or the query fails.
     */
    public static class Item {
        final String id;
        final String timestamp;
        final String comments;
        final String callsign;
        public final String associationCode;
        public final String summitCode;
        public final String activatorCallsign;
        final String activatorName;
        public final String frequency;
        public final String mode;
        final String summitDetails;
        final String highlightColor;
        String summitPoints;

        public Item(Context context, String id, String timestamp,
                    String comments, String callsign,
                    String associationCode, String summitCode,
                    String activatorCallsign, String activatorName,
                    String frequency, String mode,
                    String summitDetails, String highlightColor) {
            this.id = id;
            this.timestamp = timestamp;
            this.comments = comments;
            this.callsign = callsign;
            this.associationCode = associationCode;
            this.summitCode = summitCode;
            this.activatorCallsign = activatorCallsign;
            this.activatorName = activatorName;
            this.frequency = frequency;
            this.mode = mode;
            this.summitDetails = summitDetails;
            this.highlightColor = highlightColor;
            // Runs a database query on the calling thread each time an Item is created.
            computeSummitPoints(context);
        }

        private void computeSummitPoints(Context context) {

            if (sotaDbHelper == null) {
                sotaDbHelper = SotaDatabaseHelper.getHelper(context);
            }

            String[] projection = {
                    "_id",
                    "Points"
            };
            // Database summit codes join the association and summit codes with a slash, so "G" and
            // "LD-001" give "G/LD-001".
            String summitCode = this.associationCode + "/" + this.summitCode;
            String selection = "SummitCode=?";
            String[] selectionArgs = { summitCode };
            // Rows are grouped and ordered by Points, so each distinct points value appears once.
            // The loop below keeps the last row, which is the last value in Points order when one
            // summit has several.
            String sortOrder = "Points";
            String groupBy = "Points";
            Cursor cursor = null;

            try {
                cursor =
                        sotaDbHelper.query(context,
                                projection,
                                selection,
                                selectionArgs,
                                groupBy,
                                sortOrder);

                while (cursor.moveToNext()) {
                    // Column 1 is Points, as set by the projection above.
                    this.summitPoints = cursor.getString(1);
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

    /**
     * When an object lacks any of the keys read below, getString throws JSONException; that spot
     * is logged and left out, and the rest are still parsed. Items keep the array's order. The
     * mode is upper-cased, so "cw" becomes "CW".
     */
    List<Item> parseJSON(Context context, JSONArray sourceSpots) {
        List<Item> itemList = new ArrayList<>();

        for (int i = 0; i < sourceSpots.length(); i++) {
            Item item;
            try {
                JSONObject s = (JSONObject) sourceSpots.get(i);
                String id = s.getString("id");
                String timestamp = s.getString("timeStamp");
                String comments = s.getString("comments");
                String callsign = s.getString("callsign");
                String associationCode = s.getString("associationCode");
                String summitCode = s.getString("summitCode");
                String activatorCallsign = s.getString("activatorCallsign");
                String activatorName = s.getString("activatorName");
                String frequency = s.getString("frequency");
                String mode = s.getString("mode").toUpperCase();
                String summitDetails = s.getString("summitDetails");
                String highlightColor = s.getString("highlightColor");
                item = new Item(
                        context,
                        id,
                        timestamp,
                        comments,
                        callsign,
                        associationCode,
                        summitCode,
                        activatorCallsign,
                        activatorName,
                        frequency,
                        mode,
                        summitDetails,
                        highlightColor);
                itemList.add(item);
                Utils.LogI(context, TAG, "Callsign: " + callsign);
            } catch (JSONException e) {
                Utils.LogE(context, TAG, "Error: " + e.getMessage());
            }
        }
        return itemList;
    }
}
