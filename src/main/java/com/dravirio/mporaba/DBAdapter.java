/*
 * Stores quota items in one SQLite table through SQLiteOpenHelper and maps each row to a
 * QuotaItem, with prepaid kept as 1 or 0 and used, unit and available kept as text. Callers build
 * the adapter, call open() so that db is set before any read or write, and call close() when done.
 * Single-item lookup, update and one delete overload match rows by display name, which the schema
 * does not make unique. insertOrUpdateQuotaItem tries an update first and inserts only when no row
 * matched, and query() exposes a raw Cursor over the same table.
 */
package com.dravirio.mporaba;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;

public class DBAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_DISPLAYNAME = "displayName";
    public static final String KEY_PREPAID = "prepaid";
    public static final String KEY_USED = "used";
    public static final String KEY_UNIT = "unit";
    public static final String KEY_AVAILABLE = "available";


    private static final String DATABASE_NAME = "mobile_usage";
    private static final String DATABASE_TABLE = "usage";

    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the table and
     * every stored row before recreating it.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Of the three text value columns only used is declared not null, so SQLite rejects the insert
     * of an item whose getUsed() is null.
     */
    private static final String DATABASE_CREATE = "create table usage (_id integer primary key autoincrement, "
        + "displayName text not null,"
        + "prepaid integer not null,"
        + "unit text null,"
        + "available text null,"
        + "used text not null);";

    private final Context context;

    protected DatabaseHelper DBHelper;
    /**
     * Stays null until open() runs; every read and write method uses it directly.
     */
    protected SQLiteDatabase db;

    public DBAdapter(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    // Open the database connection.
    public DBAdapter open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    // Close the database connection.
    public void close() {
        DBHelper.close();
    }

    // Insert a new QuotaItem into the database.
    public long insertQuotaItem(QuotaItem q)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DISPLAYNAME, q.getDisplayName());
        // Prepaid is written as 1 or 0, and the readers below treat only exactly 1 as true.
        if(q.isPrepaid())
            initialValues.put(KEY_PREPAID, 1);
        else
            initialValues.put(KEY_PREPAID, 0);
        initialValues.put(KEY_USED, q.getUsed());

        initialValues.put(KEY_UNIT, q.getUnit());
        initialValues.put(KEY_AVAILABLE, q.getAvailable());

        // SQLiteDatabase.insert gives the new row id, or -1 when the row could not be inserted.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean insertOrUpdateQuotaItem(QuotaItem q)
    {
        // An update that matches no row with this display name leads to an insert; the insert's
        // row id is not checked, so the method returns true in both cases.
        if (!updateQuotaItem(q)){
            insertQuotaItem(q);
        }
        return true;
    }

    // Delete a particular QuotaItem.
    public boolean deleteQuotaItem(long rowId)
    {
        // Deletes by primary key; true only when at least one row was removed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteQuotaItem(String dp){
        // Removes every row carrying this display name, since names are not unique in the schema.
        return db.delete(DATABASE_TABLE, KEY_DISPLAYNAME + "= ?", new String[] { dp }) > 0;
    }

    // Retrieve all QuotaItem in the database.
    public ArrayList<QuotaItem> getAllQuotaItems()
    {
        // The projection fixes the cursor indexes used below: 1 name, 2 prepaid, 3 unit, 4
        // available, 5 used, matching the QuotaItem constructor's argument order.
        Cursor c = db.query(DATABASE_TABLE, new String[] {
                KEY_ROWID,
                KEY_DISPLAYNAME,
                KEY_PREPAID,
                KEY_UNIT,
                KEY_AVAILABLE,
                KEY_USED
        }, null, null, null, null, null);
        ArrayList<QuotaItem> items = new ArrayList<QuotaItem>();
        // An empty table returns an empty list; the isLast check ends the loop on the final row,
        // so moveToNext is never called past it.
        if(c!= null && c.getCount()>0) {
            c.moveToFirst();
            do {
            boolean prepaid;
            if(c.getInt(2)==1)
                prepaid=true;
            else
                prepaid=false;
                items.add(new QuotaItem(c.getString(1),
                        prepaid,
                        c.getString(3),
                        c.getString(4),
                        c.getString(5)));
            }while(!c.isLast() && c.moveToNext());
        }
        if(c != null)
            c.close();
        return items;
    }

    // Retrieve a particular QuotaItem.
    public QuotaItem getQuotaItem(String dp) throws SQLException
    {
        // A distinct query on display name; if several rows share the name, only the first one
        // returned is turned into an item.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {
                                KEY_ROWID,
                                KEY_DISPLAYNAME,
                                KEY_PREPAID,
                                KEY_UNIT,
                                KEY_AVAILABLE,
                                KEY_USED
                        }, KEY_DISPLAYNAME + "= ?", new String[] { dp },
                        null, null, null, null);
        QuotaItem q;
        if (mCursor != null && mCursor.moveToFirst()) {
            boolean prepaid;
            if(mCursor.getInt(2)==1)
                prepaid=true;
            else
                prepaid=false;
            q = new QuotaItem( mCursor.getString(1),
                    prepaid,
                    mCursor.getString(3),
                    mCursor.getString(4),
                    mCursor.getString(5));
        }else{
            // A null cursor or no matching row returns a placeholder item built from "ERROR"
            // strings instead of null.
            q=new QuotaItem("ERROR","ERROR");
        }
        if (mCursor != null)
            mCursor.close();
        return q;
    }

    // Update the QuotaItem.
    public boolean updateQuotaItem(QuotaItem q)
    {
        ContentValues args = new ContentValues();
        if(q.isPrepaid())
            args.put(KEY_PREPAID,1);
        else
            args.put(KEY_PREPAID,0);
        args.put(KEY_USED, q.getUsed());
        args.put(KEY_UNIT, q.getUnit());
        args.put(KEY_AVAILABLE,q.getAvailable());
        // The display name is only matched in the WHERE clause and is never changed;
        // String.valueOf makes a null name match the text "null".
        return db.update(DATABASE_TABLE, args,KEY_DISPLAYNAME + "= ?", new String[] { String.valueOf(q.getDisplayName()) }) > 0;
    }
    /**
     * Runs a query on the usage table with no grouping or having clause; the caller owns the
     * returned cursor and must close it.
     */
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DATABASE_TABLE);
        return qb.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

}
