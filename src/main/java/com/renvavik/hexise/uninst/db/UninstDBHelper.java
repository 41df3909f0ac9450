/*
 * Opens the app's SQLite database at version 2 and creates the apps table with one row per
 * package. The table keeps a version code, size, date, version name, label and icon blob for each
 * package. When opening a version 1 database, onUpgrade rewrites each stored date from
 * year-month-day order with dashes to month/day/year order with slashes.
 */
package com.renvavik.hexise.uninst.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renvavik.hexise.uninst.core.Constants;
import com.renvavik.hexise.uninst.core.Constants.APPColumns;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Database helper class
 * Version history:
 * 1. Initial release
 * 2. Date is changed from yyyy-MM-dd to MM/dd/yyyy.
 */
public class UninstDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old number on the next
     * open.
     */
    private static final int DATABASE_VERSION = 2;

    private static final SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final SimpleDateFormat newDateFormat = new SimpleDateFormat("MM/dd/yyyy");

    public UninstDBHelper(Context context) {
        super(context, Constants.DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column names must match the APPColumns constants and the literal "package" used in
        // the DAO's where clauses.
        db.execSQL("CREATE TABLE IF NOT EXISTS apps (package TEXT PRIMARY KEY,versionCode INTEGER,size TEXT,date TEXT,versionName TEXT,name TEXT,icon BLOB)");

    }

    // Only migrates from version 1.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            try {
                Log.i(Constants.TAG, "Database migration from version 1.");
                Cursor cursor = db.query(Constants.TABLE_APP, new String[] { APPColumns.PACKAGE, APPColumns.DATE }, null, null, null, null, null);
                // Each row is converted in its own try, so a row whose date is null or fails to
                // parse keeps its old value and the rest still migrate.
                while (cursor.moveToNext()) {
                    try {
                        String packageName = cursor.getString(cursor.getColumnIndex(APPColumns.PACKAGE));
                        String date = cursor.getString(cursor.getColumnIndex(APPColumns.DATE));
                        Date oldDate = oldDateFormat.parse(date);
                        date = newDateFormat.format(oldDate);
                        ContentValues values = new ContentValues();
                        values.put(APPColumns.DATE, date);
                        // The package name is bound as a parameter, so quotes in it need no
                        // escaping.
                        db.update(Constants.TABLE_APP, values, "package=?", new String[] { packageName });
                    } catch (Throwable e) {
                        Log.e(Constants.TAG, "Error when change date format:", e);
                    }
                }
                cursor.close();
            } catch (Throwable e) {
                Log.e(Constants.TAG, "Error when migrate database from version 1:", e);
            }

        }

    }
}
