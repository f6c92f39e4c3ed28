/*
 * Accumulates a table and an AND-joined selection with positional arguments, then hands both to
 * SQLiteDatabase query, update or delete. Call table() and every where() before the final call.
 * The builder keeps its state afterwards, so reusing one adds to the earlier clause.
 */
package ro.valnedor.sotaspotter.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a table name and a WHERE clause step by step: each where() call is joined to the previous
 * ones with AND and its arguments are appended in call order.
 */
public class SelectionBuilder {
    private String mTable = null;
    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<>();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Each clause is parenthesised so that an OR inside it stays grouped. For example, where("a=?
     * OR b=?", "1", "2").where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with arguments 1, 2, 3.
     * A null or empty selection is skipped along with its arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (selection == null || selection.isEmpty()) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    public String getSelection() {
        // Null here means no WHERE clause, so the query, update or delete covers every row of the
        // table.
        return mSelection.length() > 0 ? mSelection.toString() : null;
    }

    public String[] getSelectionArgs() {
        // This returns null, not an empty array, when no where() call supplied arguments.
        return mSelectionArgs.isEmpty() ? null : mSelectionArgs.toArray(new String[0]);
    }

    /**
     * This is a shorthand for a query with no grouping, having or limit.
     */
    public Cursor query(Context context, SQLiteDatabase db, String[] columns, String orderBy) {
        return query(context, db, columns, null, null, orderBy, null);
    }

    public Cursor query(Context context, SQLiteDatabase db, String[] columns, String groupBy,
                        String having, String orderBy, String limit) {
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
    }

    public int update(Context context, SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    public int delete(Context context, SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
