/*
 * Loads the SMS gateways from the "smsgateways" table of the config database into two static,
 * synchronized lists shared by the gateway screens. mGatewayNames and mGateways are filled in
 * step, so index i of both refers to the same row, and that index is what the list and properties
 * screens pass around. loadGateways empties both lists before reading, so each call replaces the
 * previous contents rather than appending.
 */
package ro.valnedor.sotaspotter.smsgateways;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ro.valnedor.sotaspotter.common.Utils;
import ro.valnedor.sotaspotter.common.db.ConfigDatabaseHelper;

final class GatewayUtils
{
    private static final String TAG = "GatewayUtils";

    /**
     * The COLUMN_ constants are indexes into this array; reordering one requires reordering the
     * other.
     */
    private static final String[] PROJECTION = new String[] {"_id", "name", "number", "country", "carrier", "info", "url", "format"};
    private static final int COLUMN_ID = 0;
    private static final int COLUMN_GATEWAY_NAME = 1;
    private static final int COLUMN_GATEWAY_NUMBER = 2;
    private static final int COLUMN_GATEWAY_COUNTRY = 3;
    private static final int COLUMN_GATEWAY_CARRIER = 4;
    private static final int COLUMN_GATEWAY_INFO = 5;
    private static final int COLUMN_GATEWAY_URL = 6;
    private static final int COLUMN_GATEWAY_FORMAT = 7;

    private GatewayUtils () {}

    /**
     * Reached only through the synchronized wrappers below; iterating a wrapper still needs a
     * synchronized block on it, as GatewaysArrayAdapter does.
     */
    private static final ArrayList<String> mGatewayNamesUnsynchronized = new ArrayList<>();
    private static final ArrayList<Object> mGatewaysUnsynchronized = new ArrayList<>();
    static final List<String> mGatewayNames = Collections.synchronizedList(mGatewayNamesUnsynchronized);
    static final List<Object> mGateways = Collections.synchronizedList(mGatewaysUnsynchronized);

    /**
     * Created on the first load and reused by later loads.
     */
    private static ConfigDatabaseHelper cfgDbHelper = null;

    static void loadGateways(Context context)
    {
        int id;
        String name, number, country, carrier, info, url, format;

        if (cfgDbHelper == null)
        {
            cfgDbHelper = ConfigDatabaseHelper.getHelper(context);
        }

        // Clearing first means a null or closed cursor, or a corrupt database, leaves the lists
        // empty or partly filled rather than holding older rows.
        GatewayUtils.clearGateways();

        Utils.LogI(context, TAG, "Loading SMS gateways");

        Cursor c = cfgDbHelper.query(context, "smsgateways", PROJECTION, null, null, null);
        if (c == null)
        {
            Utils.LogE(context, TAG, "The cursor is null.");
            return;
        }
        if (c.isClosed())
        {
            Utils.LogE(context, TAG, "The cursor is closed.");
            return;
        }

        Utils.LogI(context, TAG, "Loaded " + c.getCount() + " SMS gateways.");

        try
        {
            // The cursor starts before the first row, so an empty table leaves the loop without
            // adding anything.
            while (c.moveToNext())
            {
                // Read as int and widened to long by setId.
                id = c.getInt(COLUMN_ID);
                name = c.getString(COLUMN_GATEWAY_NAME);
                number = c.getString(COLUMN_GATEWAY_NUMBER);
                country = c.getString(COLUMN_GATEWAY_COUNTRY);
                carrier = c.getString(COLUMN_GATEWAY_CARRIER);
                info = c.getString(COLUMN_GATEWAY_INFO);
                url = c.getString(COLUMN_GATEWAY_URL);
                format = c.getString(COLUMN_GATEWAY_FORMAT);

                Gateway gatewayItem = new Gateway();
                gatewayItem.setId(id);
                gatewayItem.setName(name);
                gatewayItem.setNumber(number);
                gatewayItem.setCountry(country);
                gatewayItem.setCarrier(carrier);
                gatewayItem.setInfo(info);
                gatewayItem.setUrl(url);
                gatewayItem.setFormat(format);

                // We have a SMS gateway: "id","name","number","country","carrier","info","url","format"

                Utils.LogI(context, TAG, "Found SMS gateway: " + gatewayItem.toString());
                // Names and gateways are added back to back so both lists keep the same length and
                // order; they are separate locks, so a reader between these two adds can see one
                // more name than gateway.
                mGatewayNames.add(gatewayItem.getName());
                mGateways.add(gatewayItem);
            }
        }
        catch (SQLiteDatabaseCorruptException e)
        {
            Utils.LogE(context, TAG, "SQLite database corrupt exception: " + e.getMessage());
        } finally {
            // Closes the cursor whether or not reading throws; exceptions other than the
            // corrupt-database one still reach the caller after this close.
            c.close();
        }

        cfgDbHelper.close();
    }

    private static void clearGateways()
    {
        mGatewayNames.clear();
        mGateways.clear();
    }
}
