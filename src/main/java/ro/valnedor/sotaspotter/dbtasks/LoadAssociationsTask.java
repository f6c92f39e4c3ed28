/*
 * Loads association rows in the background, turns each into a label of the form "[prefix] name",
 * and broadcasts the list when done. doInBackground takes the database helper as its first
 * parameter and fills the list field. onPostExecute then sends that same list as the
 * "associations" extra. The context is held weakly, so if it has been collected, no query runs and
 * no broadcast is sent.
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

public class LoadAssociationsTask extends AsyncTask<Object, Void, Void> {
	
	public static final String INTENT_ASSOCIATIONS_LOADED = "ro.valnedor.sotaspotter.associations.loaded";
	
	private static final String TAG = "LoadAssociationsTask";
	
	private static final String[] PROJECTION_ASSOCIATIONS = new String[] { "_id", "SummitCode", "AssociationName" };

	/**
	 * These indexes must match the column order in PROJECTION_ASSOCIATIONS.
	 */
	private static final int COLUMN_ID = 0;
	private static final int COLUMN_SUMMIT_CODE = 1;
	private static final int COLUMN_ASSOCIATION_NAME = 2;
	
	private final WeakReference<Context> contextRef;
	private final ArrayList<String> listAssociations = new ArrayList<String>();
	
	public LoadAssociationsTask(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	protected Void doInBackground(Object... params) {
		SotaDatabaseHelper dbHelper = (SotaDatabaseHelper)params[0];
		
		Context context = contextRef.get();
		Cursor cursor = null;
		
		if (context != null) {
			try {
				// If any of the caught exceptions occurs, it is only logged. The list keeps the
				// rows added before the failure, possibly none, and onPostExecute still broadcasts
				// it.
				cursor = dbHelper.query(context, PROJECTION_ASSOCIATIONS, null, null, "AssociationName", "SummitCode");

				if (cursor == null) {
					Utils.LogE(context, TAG, "The cursor is null.");
					return null;
				}
				
			    if (cursor.isClosed()) {
			    	Utils.LogE(context, TAG, "The cursor is closed.");
			    	return null;
			    }
			    
			    int totalCount = cursor.getCount();
			    Utils.LogI(context, TAG, "Loaded "+totalCount+" associations.");
				
				String shortAssociationName, associationName, summitCodeParts[];
			    while (cursor.moveToNext()) {
					// The prefix is the text before the first slash. For example, a summit code
					// "G/LD-001" splits into "G" and "LD-001", giving "[G] ".
					summitCodeParts = cursor.getString(COLUMN_SUMMIT_CODE).split("/");
					associationName = cursor.getString(COLUMN_ASSOCIATION_NAME);
					
					if (summitCodeParts.length >= 1) {
						shortAssociationName = "["+summitCodeParts[0]+"] ";
					}
					else {
						shortAssociationName = "[--] ";
					}
					shortAssociationName += associationName;
					
					listAssociations.add(shortAssociationName);
				}
			} catch (SQLiteDatabaseCorruptException e) {
				Utils.LogE(context, TAG, "SQLite database corrupt exception: "+e.getMessage());
			} catch (SQLiteException e) {
				Utils.LogE(context, TAG, "SQLite exception: "+e.getMessage());
			} catch (IllegalStateException e) {
				Utils.LogE(context, TAG, "Illegal state exception: "+e.getMessage());
			} finally {
				// Running in finally closes the cursor on the early returns and after caught
				// exceptions too.
				if (cursor != null) {
				    cursor.close();
				}
			}
		}
		
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      
      Intent i = new Intent(INTENT_ASSOCIATIONS_LOADED);
      i.putStringArrayListExtra("associations", listAssociations);
      Context context = contextRef.get();
      
	  // Without a live context the list is built but never delivered.
	  if (context != null) {
		  context.sendBroadcast(i);			    	
	  }
    }

}
