package ro.valnedor.sotaspotter.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.OperationCanceledException;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ro.valnedor.sotaspotter.SummitsDatabaseActivity;
import ro.valnedor.sotaspotter.common.Utils;

public class SotaDatabaseHelper extends SQLiteOpenHelper {
    private final static String TAG = "SotaDatabaseHelper";

    /**
     * Intent sent when the update of the summits database has progressed one step.
     */
    public static final String INTENT_SUMMITS_DB_UPDATE_PROGRESS_STEP = "ro.valnedor.sotaspotter.summitsdb.update.progress.step";

    private static final String DATABASE_NAME = "sota.db";
    private static String DATABASE_FULL_PATH;

    private static final int SOTA_DATABASE_VERSION = 4;

    private final static String TYPE_TEXT = " TEXT";
    private final static String TYPE_INTEGER = " INTEGER";
    private final static String COMMA_SEP = ",";
    private final static String SQL_CREATE_SUMMITS =
            "CREATE TABLE IF NOT EXISTS " + "summits" + " (" +
                    "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "SummitCode" + TYPE_TEXT + COMMA_SEP +
                    "AssociationName" + TYPE_TEXT + COMMA_SEP +
                    "RegionName" + TYPE_TEXT + COMMA_SEP +
                    "SummitName" + TYPE_TEXT + COMMA_SEP +
                    "AltM" + TYPE_TEXT + COMMA_SEP +
                    "AltFt" + TYPE_TEXT + COMMA_SEP +
                    "Longitude" + TYPE_TEXT + COMMA_SEP +
                    "Latitude" + TYPE_TEXT + COMMA_SEP +
                    "Points" + TYPE_TEXT + COMMA_SEP +
                    "BonusPoints" + TYPE_TEXT + COMMA_SEP +
                    "ActivationCount" + TYPE_TEXT + COMMA_SEP +
                    "ActivationDate" + TYPE_TEXT + COMMA_SEP +
                    "ActivationCall" + TYPE_TEXT + ")";
    private final static String SQL_DELETE_SUMMITS =
        "DROP TABLE IF EXISTS " + "summits";

    private final static String SQL_INSERT_SUMMIT =
            "INSERT INTO " + "summits" + " (" +
                    "SummitCode" + COMMA_SEP +
                    "AssociationName" + COMMA_SEP +
                    "RegionName" + COMMA_SEP +
                    "SummitName" + COMMA_SEP +
                    "AltM" + COMMA_SEP +
                    "AltFt" + COMMA_SEP +
                    "Longitude" + COMMA_SEP +
                    "Latitude" + COMMA_SEP +
                    "Points" + COMMA_SEP +
                    "BonusPoints" + COMMA_SEP +
                    "ActivationCount" + COMMA_SEP +
                    "ActivationDate" + COMMA_SEP +
                    "ActivationCall" + ") VALUES(%values%);";

    /**
     * Possible errors for the database update
     */
    public enum SotaDbUpdateError {
        ERROR_SUCCESS,
        ERROR_INVALID_PARAMETER,
        ERROR_OPERATION_CANCELED,
        ERROR_INVALID_SUMMIT_DATA,
        ERROR_FILE_NOT_FOUND,
        ERROR_IO,
        ERROR_OUT_OF_MEMORY,
        ERROR_UNKNOWN;

        /**
         * Enum constants are single shared instances, so details set by one call stay on that
         * constant until setDetails is called on it again.
         */
        private String mDetails = "";

        void setDetails(String details) {
            mDetails = details;
        }

        /**
         * <p>Get a human-readable representation of this error.</p>
         * @return a human readable string representation of this error
         */
        public String getString() {
            String str;

            switch (this) {
                case ERROR_SUCCESS:
                    str = "Success" + mDetails;
                    break;
                case ERROR_INVALID_PARAMETER:
                    str = "Invalid parameter" + mDetails;
                    break;
                case ERROR_OPERATION_CANCELED:
                    str = "The operation was canceled" + mDetails;
                    break;
                case ERROR_INVALID_SUMMIT_DATA:
                    str = "The summit data in the input file is invalid" + mDetails;
                    break;
                case ERROR_FILE_NOT_FOUND:
                    str = "The requested file could not be found" + mDetails;
                    break;
                case ERROR_IO:
                    str = "An Input/Output error occurred" + mDetails;
                    break;

                case ERROR_OUT_OF_MEMORY:
                    str = "Insufficient memory" + mDetails;
                    break;
                case ERROR_UNKNOWN:
                    str = "An unknown error occurred" + mDetails;
                    break;
                default:
                    throw new AssertionError("Unknown filter type: " + this);
            }

            return str;
        }
    }

    private static SotaDatabaseHelper instance;

    /**
     * Returns one shared helper, but runs the existence and version check on every call, so a
     * missing or outdated file is restored from the assets before use.
     */
    public static synchronized SotaDatabaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new SotaDatabaseHelper(context);
        }

        instance.createDataBase(context);

        return instance;
    }

    /**
     * The path is static and set by the constructor. With a null context it is empty, and
     * createDataBase then returns early.
     */
    private SotaDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, SOTA_DATABASE_VERSION);

        if (context == null) {
            DATABASE_FULL_PATH = "";
        } else {
            DATABASE_FULL_PATH = context.getDatabasePath(DATABASE_NAME).getPath();
        }
    }

    private void createDataBase(Context context) {
        if (context == null) {
            return;
        }

        boolean dbExists = checkDataBase(context);

        if (!dbExists) {
            // Opening through the helper creates the databases directory and an empty file before
            // the copy overwrites it. It is closed first so no connection is open on the file
            // being replaced.
            SQLiteDatabase db = this.getReadableDatabase();

            if (db != null) {
                db.close();
            }

            try {
                copyDataBase(context);
            } catch (IOException e) {
                Utils.LogE(context, TAG,
                        "IO exception: " + e.getMessage());
                throw new Error("Error copying database");
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A freshly copied bundled database is recorded as summits_db_version 0 in the default
            // preferences.
            editor.putInt("summits_db_version", 0);
            editor.apply();
        } else {
            Utils.LogI(context, TAG,
                    "Database already exists");
        }
    }

    /**
     * Returns false when the file cannot be opened or its version is below SOTA_DATABASE_VERSION.
     * An older file is deleted so it gets recopied, and an Error is thrown if the delete fails.
     * Versions equal or higher are kept.
     */
    private boolean checkDataBase(Context context) {
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(DATABASE_FULL_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            Utils.LogE(context, TAG,
                    "SQLite exception: " + e.getMessage());
        }

        if (checkDB != null) {
            int version = checkDB.getVersion();

            checkDB.close();

            if (version < SOTA_DATABASE_VERSION) {
                File db = new File(DATABASE_FULL_PATH);
                if (db.delete() == true) {
                    return false;
                } else {
                    throw new Error("Could not delete old sota database");
                }
            }
        }

        return checkDB != null;
    }

    /**
     * Copies the bundled asset in 1024-byte chunks over whatever file is at DATABASE_FULL_PATH.
     */
    private void copyDataBase(Context context) throws IOException {
        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(DATABASE_NAME);

        // Path to the just created empty db
        OutputStream myOutput = new FileOutputStream(DATABASE_FULL_PATH);

        //transfer the bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(DATABASE_FULL_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            Utils.LogE(context, TAG,
                    "SQLite exception: " + e.getMessage());
        }

        if (checkDB != null) {
            // Stamps the copied file with SOTA_DATABASE_VERSION so the next checkDataBase keeps
            // it. Otherwise, an asset with a lower user_version would be deleted and copied again
            // on every check.
            checkDB.setVersion(SOTA_DATABASE_VERSION);
            checkDB.close();
        }
    }

    /**
     * Perform a query on the summits table.
     * @param context current context
     * @param projection the columns to return
     * @param selection filtering criteria
     * @param selectionArgs filtering criteria parameters
     * @param sortOrder the order of the result set
     * @return a cursor to the query result
     */
    public synchronized Cursor query(Context context, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = this.getWritableDatabase();

        SelectionBuilder builder = new SelectionBuilder();
        builder.table("summits").where(selection, selectionArgs);

        return builder.query(context, db, projection, sortOrder);
    }

    /**
     * Perform a query on the summits table.
     * @param context current context
     * @param projection the columns to return
     * @param selection filtering criteria
     * @param selectionArgs filtering criteria parameters
     * @param groupBy the column to group by - may be null
     * @param sortOrder the order of the result set
     * @return a cursor to the query result
     */
    public synchronized Cursor query(Context context, String[] projection, String selection,
                        String[] selectionArgs, String groupBy, String sortOrder) {
        SQLiteDatabase db = this.getWritableDatabase();

        SelectionBuilder builder = new SelectionBuilder();
        builder.table("summits").where(selection, selectionArgs);

        return builder.query(context, db, projection, groupBy, null, sortOrder, null);
    }

    /**
     * Insert the passed data to the summits table.
     * @param values data to insert - must be of the correct type
     */
    public synchronized void insert(ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.insertOrThrow("summits", null, values);
    }

    /**
     * Update table fields. Null entries in {@code selections} are skipped.
     * @param context current context
     * @param values fields to update
     * @param selections array of selections to filter the updated rows
     * @param selectionArgs array of values corresponding to the passed selections
     * @return the number of updated rows
     */
    public synchronized int update(Context context, ContentValues values, String[] selections,
                                   String[] selectionArgs) {
        SQLiteDatabase db = this.getWritableDatabase();

        SelectionBuilder builder = new SelectionBuilder();
        builder.table("summits");
        // Null selections are skipped. Each non-null selection is passed the whole selectionArgs
        // array.
        for (String selection : selections) {
            if (selection != null) {
                builder.where(selection, selectionArgs);
            }
        }

        return builder.update(context, db, values);
    }

    /**
     * Left empty because the schema and data come from the asset copy, and outdated files are
     * deleted and recopied instead of upgraded.
     */
    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * <p>Reconstruct the summits table from a comma separated values file containing summit data.
     * Each line is checked for validity; only if all lines are valid the new table content
     * is committed.</p>
     * @param context the current {@link Context}
     * @param csvLocalUri the URI in string format of the local CSV file
     * @param totalSummitsInFile the number of lines in the file, used to compute the progress
     * @param workerThreads an instance of our internal worker threads, used to check for cancellation
     * @return {@link SotaDbUpdateError#ERROR_SUCCESS} if the database was successfully updated,
     *         any other error code indicating the specific issue
     */
    public synchronized SotaDbUpdateError rebuildFromCsv(
            Context context, String csvLocalUri, long totalSummitsInFile, SummitsDatabaseActivity.WorkerThreads workerThreads) {
        /*
        Each line has 17 fields (or 15 without the activation date and call):
        0-5 are stored as summit code .. altitude in feet, 8-11 as longitude .. bonus points,
        12-13 are the validity period, 14 is the activation count and 15-16 are the
        activation date and call.
        */

        SotaDbUpdateError rv = SotaDbUpdateError.ERROR_UNKNOWN;
        // Kept outside the try so the finally block can close it on every exit path.
        FileReader csvFileReader = null;
        BufferedReader csvFileBufferedReader;
        String line;
        String[] fields;
        String previousRegionCode = "";
        int previousProgress = 0;
        int currentProgress = 0;
        StringBuilder insert;
        Date currentDate = new Date(System.currentTimeMillis());
        Date validFrom;
        Date validTo;
        // Counts every line read, valid or not, and serves as the progress numerator.
        long allSummitsReadFromFile = 0;

        //
        // Sanity checks
        //

        if (context == null) {
            rv = SotaDbUpdateError.ERROR_INVALID_PARAMETER;
            rv.setDetails(": context");
            return rv;
        }

        if (csvLocalUri == null) {
            Utils.LogE(context, TAG, "The csv local URI is null");
            rv = SotaDbUpdateError.ERROR_INVALID_PARAMETER;
            rv.setDetails(": csvLocalUri");
            return rv;
        }

        // getPath returns null for a URI without a hierarchical path, which is handled below.
        Uri csvLocalUriFromString = Uri.parse(csvLocalUri);
        String csvFile = csvLocalUriFromString.getPath();

        if (csvFile == null) {
            Utils.LogE(context, TAG, "The csv local URI is not a hierarchical URI");
            rv = SotaDbUpdateError.ERROR_INVALID_PARAMETER;
            rv.setDetails(": csvFile");
            return rv;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // Validity dates are day/month/year and are read in UTC, so the result does not depend on
        // the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        //
        // Delete the Summits table - we will recreate it from file
        //

        db.beginTransaction();
        db.execSQL(SQL_DELETE_SUMMITS);
        db.execSQL(SQL_CREATE_SUMMITS);

        try {
            csvFileReader = new FileReader(csvFile);
            csvFileBufferedReader = new BufferedReader(csvFileReader);

            while ((line = csvFileBufferedReader.readLine()) != null) {

                // Cancellation is checked once per line. The exception is caught below and results
                // in a rollback.
                if (workerThreads != null) {
                    if (workerThreads.stop == true) {
                        throw new OperationCanceledException();
                    }
                }

                // Every field is later wrapped in single quotes inside a literal SQL string, so
                // embedded single quotes are doubled first. The logged invalid line shows them
                // doubled too.
                line = line.replace("'", "''");

                insert = new StringBuilder();
                // Splits only on commas followed by an even number of double quotes up to the end
                // of the line, so commas inside quoted fields are kept. For example, a,"b,c",d
                // gives three fields. The quotes are stripped afterwards.
                fields = line.split(COMMA_SEP + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                allSummitsReadFromFile++;

                for (int i = 0; i < fields.length; i++) {
                    fields[i] = fields[i].replace("\"", "");
                }

                // Any line with a field count other than 15 or 17 aborts the whole rebuild rather
                // than skipping just that line.
                if ((fields.length != 17) && (fields.length != 15)) {
                    Utils.LogE(context, TAG, "Invalid summit found in " + csvFile + ":");
                    Utils.LogE(context, TAG, "  " + line);

                    for (int i = 0; i < fields.length; i++) {
                        Utils.LogE(context, TAG, "str[" + i + "] = " + fields[i]);
                    }
                    rv = SotaDbUpdateError.ERROR_INVALID_SUMMIT_DATA;
                    rv.setDetails(": " + line);
                    break;
                }

                //
                // Check if the summit is valid by looking at its validity
                // period
                //

                try {
                    validFrom = sdf.parse(fields[12]);
                    validTo = sdf.parse(fields[13]);

                    // Dates parse to midnight UTC, so a summit counts from the start of its
                    // valid-from day, but stops counting once its valid-to day begins. Skipped
                    // lines also skip the progress broadcast below.
                    if ((currentDate.before(validFrom)) || (currentDate.after(validTo))) {
                        // this summit is not valid at the current date
                        continue;
                    }
                } catch (ParseException e) {
                    Utils.LogE(context, TAG, "Parse exception: " + e.getMessage());
                    rv = SotaDbUpdateError.ERROR_INVALID_SUMMIT_DATA;
                    rv.setDetails(": " + e.getMessage());
                    break;
                }

                // Fields 6, 7, 12 and 13 are not stored. 12 and 13 are used only for the validity
                // check above.
                insert.append("'").append(fields[0]).append("',");
                insert.append("'").append(fields[1]).append("',");
                insert.append("'").append(fields[2]).append("',");
                insert.append("'").append(fields[3]).append("',");
                insert.append("'").append(fields[4]).append("',");
                insert.append("'").append(fields[5]).append("',");
                insert.append("'").append(fields[8]).append("',");
                insert.append("'").append(fields[9]).append("',");
                insert.append("'").append(fields[10]).append("',");
                insert.append("'").append(fields[11]).append("',");
                insert.append("'").append(fields[14]).append("',");
                // Lines with 15 fields have no activation date or call, so two empty strings keep
                // the column count equal to the INSERT column list.
                if (fields.length == 17) {
                    insert.append("'").append(fields[15]).append("',");
                    insert.append("'").append(fields[16]).append("'");
                } else {
                    //
                    // Insert two empty strings instead of the activation fields
                    //
                    insert.append("'',");
                    insert.append("''");

                }

                String sqlStr = SQL_INSERT_SUMMIT.replace("%values%", insert.toString());

                db.execSQL(sqlStr);

                // Uses the count of all lines read, including skipped ones, so progress still
                // reaches 100. For example, 250 of 1000 gives 25. The product is taken in long
                // before the cast. totalSummitsInFile must be greater than zero, or this long
                // division throws.
                currentProgress = (int)((allSummitsReadFromFile * 100) / totalSummitsInFile);

                String[] summitCodeParts;
                // The region prefix is the part of the summit code before the first "-", for
                // example "AB" for "AB-001".
                summitCodeParts = fields[0].split("-");

                // Broadcasts only when the whole percentage changes or the region prefix changes,
                // which keeps the number of intents far below the number of lines.
                if ((currentProgress != previousProgress) ||
                    ((summitCodeParts.length >= 1) && (!(summitCodeParts[0].equals(previousRegionCode))))) {
                    Intent sendingIntent = new Intent(INTENT_SUMMITS_DB_UPDATE_PROGRESS_STEP);

                    sendingIntent.putExtra("progress", currentProgress);
                    sendingIntent.putExtra("region", summitCodeParts[0]);

                    context.sendBroadcast(sendingIntent);

                    previousProgress = currentProgress;
                    previousRegionCode = summitCodeParts[0];
                }
            }

            // rv is still ERROR_UNKNOWN only when the loop ended without a break, because every
            // break path sets its own error first.
            if (rv == SotaDbUpdateError.ERROR_UNKNOWN) {
                rv = SotaDbUpdateError.ERROR_SUCCESS;
            }
        } catch (FileNotFoundException e) {
            Utils.LogE(context, TAG, "File not found exception: " + e.getMessage());
            rv = SotaDbUpdateError.ERROR_FILE_NOT_FOUND;
            rv.setDetails(": " + e.getMessage());
        } catch (IOException e) {
            Utils.LogE(context, TAG, "IO exception: " + e.getMessage());
            rv = SotaDbUpdateError.ERROR_IO;
            rv.setDetails(": " + e.getMessage());
        } catch (OperationCanceledException oce) {
            Utils.LogI(context, TAG, "Database update canceled.");
            rv = SotaDbUpdateError.ERROR_OPERATION_CANCELED;
        } catch (OutOfMemoryError oom) {
            Utils.LogE(context, TAG, "Out of memory exception: " + oom.getMessage());
            rv = SotaDbUpdateError.ERROR_OUT_OF_MEMORY;
            rv.setDetails(": " + oom.getMessage());
        } finally {
            // Closing the FileReader is enough; the BufferedReader holds no other resource.
            if (csvFileReader != null) {
                try {
                    csvFileReader.close();
                } catch (IOException e) {
                    Utils.LogE(context, TAG, "IO exception: " + e.getMessage());
                }
            }
        }

        // Only a full pass with every line valid commits. A break, cancellation, I/O error or
        // out-of-memory condition leaves the old table in place.
        if (rv == SotaDbUpdateError.ERROR_SUCCESS) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        //
        // Clean the temporary CSV file
        //

        File csv = new File(csvFile);

        try {
            if (csv.delete() == false) {
                Utils.LogW(context, TAG,
                        "Failed to delete file " + csv.getAbsolutePath());
            }
        } catch (SecurityException e) {
            Utils.LogE(context, TAG, "Security exception: " + e.getMessage());
        }

        // Closes the shared helper's database. Later calls to getWritableDatabase on the singleton
        // open it again.
        db.close();

        return rv;
    }
}
