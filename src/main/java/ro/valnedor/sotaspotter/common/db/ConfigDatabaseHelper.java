package ro.valnedor.sotaspotter.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import ro.valnedor.sotaspotter.common.Utils;

/**
 * ConfigDatabaseHelper
 * <p>
 * Creates and upgrades the local database.
 * <p>
 * Provides access to the database: create, insert, update and delete operations.
 */
public class ConfigDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "ConfigDatabaseHelper";
    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INTEGER = " INTEGER";
    private static final String COMMA_SEP = ",";

    // If you change the database schema, you must increment the database version.
    private static final int CONFIG_DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "config.db";

    // Creating tables
    private static final String SQL_CREATE_FILTERS =
            "CREATE TABLE filters (_id INTEGER PRIMARY KEY AUTOINCREMENT,priority INTEGER,type INTEGER,action INTEGER,bandvalue INTEGER,modevalue INTEGER,callvalue TEXT,associationvalue TEXT,regionvalue TEXT,summitvalue TEXT)";

    private static final String SQL_CREATE_NOTIFICATIONS =
            "CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT,priority INTEGER,type INTEGER,action INTEGER,bandvalue INTEGER,modevalue INTEGER,callvalue TEXT,associationvalue TEXT,regionvalue TEXT,summitvalue TEXT,notificationtype TEXT)";

    private static final String SQL_CREATE_SMS_GATEWAYS =
            "CREATE TABLE smsgateways (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,number TEXT,country TEXT,carrier TEXT,info TEXT,url TEXT,format TEXT)";

    // Deleting tables
    private static final String SQL_DELETE_FILTERS = "DROP TABLE IF EXISTS filters";
    private static final String SQL_DELETE_NOTIFICATIONS = "DROP TABLE IF EXISTS notifications";
    private static final String SQL_DELETE_SMS_GATEWAYS = "DROP TABLE IF EXISTS smsgateways";

    private static String DATABASE_FULL_PATH;
    private static ConfigDatabaseHelper instance = null;
    private SQLiteDatabase myDataBase;

    /**
     * Get helper instance and lazy create database if necessary
     *
     * @param context Application context
     * @return Instance of ConfigDatabaseHelper
     */
    public synchronized static ConfigDatabaseHelper getHelper(final Context context) {
        // One shared instance per process. Only the first caller's context sets the database path;
        // later contexts are used only for logging.
        if (instance == null) {
            instance = new ConfigDatabaseHelper(context);
        }

        // Lazy create of DB
        instance.createDataBase(context);

        return instance;
    }

    /**
     * Constructor
     *
     * @param context Application context
     */
    private ConfigDatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, CONFIG_DATABASE_VERSION);

        // Store the DB full path
        DATABASE_FULL_PATH = context.getDatabasePath(DATABASE_NAME).getPath();
    }

    /**
     * Create a writable or readable DB if necessary
     *
     * @param context Application context
     */
    public void createDataBase(Context context) {
        final boolean dbExist = checkDataBase(context);

        // If DB does not exist, is empty!
        if (!dbExist) {
            try {
                // Open the DB
                myDataBase = SQLiteDatabase.openOrCreateDatabase(DATABASE_FULL_PATH, null);

            } catch (android.database.sqlite.SQLiteException e) {
                Utils.LogE(context, TAG, "SQLite exception: " + e.getMessage());
            }
        }
    }

    /**
     * Check if the DB exists
     *
     * @param context Application context
     * @return True if DB exists, false otherwise
     */
    private boolean checkDataBase(final Context context) {
        SQLiteDatabase checkDB = null;

        try {
            // Read-only and without the create flag, so checking never creates the file. On first
            // run the open fails and an error is logged, which is expected.
            checkDB = SQLiteDatabase.openDatabase(DATABASE_FULL_PATH, null, SQLiteDatabase.OPEN_READONLY);

        } catch (android.database.sqlite.SQLiteException e) {
            Utils.LogE(context, TAG, "SQLite exception: " + e.getMessage());
        }

        if (checkDB != null) {
            checkDB.close();
        }

        // True only if the file could be opened.
        return checkDB != null;
    }

    @Override
    public synchronized void close() {
        // Closes the handle from createDataBase as well as the one the base class manages.
        if (myDataBase != null) {
            myDataBase.close();
        }

        super.close();
    }

    /**
     * Runs query on the database
     *
     * @param context  Application context
     * @param table    Table name
     * @param columns  Columns to be returned in result
     * @param where    WHERE clause
     * @param whereArg Arguments in the WHERE clause
     * @param order    Order of the result
     * @return Query result
     */
    public synchronized Cursor query(Context context, String table, String[] columns, String where, String[] whereArg, String order) {
        // Opening through the helper makes onCreate or onUpgrade run before the query.
        SQLiteDatabase db = getWritableDatabase();
        SelectionBuilder builder = new SelectionBuilder();
        builder.table(table)
                .where(where, whereArg);

        return builder.query(context, db, columns, order);
    }

    public synchronized long insert(String table, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();

        // Throws on a constraint failure instead of returning -1.
        return db.insertOrThrow(table, null, values);
    }

    /**
     * Executes an update operation
     *
     * @param context  Application context
     * @param table    Table name
     * @param values   Content values to be updated
     * @param wheres   WHERE clauses
     * @param whereArg Arguments in the WHERE clause
     * @return Update result
     */
    public synchronized int update(Context context, String table, ContentValues values, String[] wheres, String[] whereArg) {
        SQLiteDatabase db = getWritableDatabase();

        final SelectionBuilder builder = new SelectionBuilder();
        builder.table(table);

        // The same whereArg array is bound to every non-null clause, and null clauses are skipped.
        // A null wheres array throws NullPointerException.
        for (String where : wheres) {
            if (where != null) {
                builder.where(where, whereArg);
            }
        }

        return builder.update(context, db, values);
    }

    /**
     * Executes a delete operation
     *
     * @param context  Application context
     * @param table    Table name
     * @param wheres   WHERE clauses
     * @param whereArg Arguments in the WHERE clause
     * @return Delete result
     */
    public synchronized int delete(Context context, String table, String[] wheres, String[] whereArg) {
        final SQLiteDatabase db = getWritableDatabase();

        final SelectionBuilder builder = new SelectionBuilder();
        builder.table(table);

        // Same clause handling as update: whereArg goes to every non-null clause, and a null array
        // throws.
        for (String where : wheres) {
            if (where != null) {
                builder.where(where, whereArg);
            }
        }

        return builder.delete(context, db);
    }


    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        // Called by SQLiteOpenHelper only when the database has no schema yet
        db.execSQL(SQL_CREATE_FILTERS);
        db.execSQL(SQL_CREATE_NOTIFICATIONS);
        db.execSQL(SQL_CREATE_SMS_GATEWAYS);
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop tables
        db.execSQL(SQL_DELETE_FILTERS);
        db.execSQL(SQL_DELETE_NOTIFICATIONS);
        db.execSQL(SQL_DELETE_SMS_GATEWAYS);

        // Recreate database
        onCreate(db);
    }
}
