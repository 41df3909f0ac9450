/*
 * Stores one row per installed package in the apps table and reads it back as AppInfo objects
 * keyed by package name. addAppInfo inserts a full row, updateAppInfo rewrites every column except
 * the package, and deleteAppInfo removes the row; all three match rows by package name. Icons are
 * stored as PNG blobs, and only when the given Drawable is a BitmapDrawable. getIcon decodes that
 * blob on demand, so getAppInfos never loads images. Every public method catches Throwable and
 * logs it, so a failure gives an empty map, a null icon or a skipped write instead of an
 * exception.
 */
package com.renvavik.hexise.uninst.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.renvavik.hexise.uninst.core.AppInfo;
import com.renvavik.hexise.uninst.core.Constants;
import com.renvavik.hexise.uninst.core.Constants.APPColumns;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class UninstDAO {

    /**
     * Opened again on each call through getWritableDatabase, so no connection is held between
     * calls.
     */
    private SQLiteOpenHelper helper;

    public UninstDAO(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public Map<String, AppInfo> getAppInfos() {
        Map<String, AppInfo> apps = new HashMap<String, AppInfo>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            cursor = db.query(Constants.TABLE_APP, null, null, null, null, null, null);
            // An empty table skips the loop and returns an empty map.
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                do {
                    // A row that cannot be turned into an AppInfo is logged and skipped, so the
                    // other rows still load.
                    try {
                        AppInfo appInfo = createAppInfo(cursor);
                        // The package column is the table's primary key, so each key appears at
                        // most once in the map.
                        apps.put(appInfo.packageName, appInfo);
                    } catch (Throwable e) {
                        Log.e(Constants.TAG, "Error loading image: ", e);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            Log.e(Constants.TAG, "Error when loading apps: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return apps;
    }

    /**
     * The package is not written, so the row keeps its key; if no row has that package, nothing
     * changes.
     */
    public void updateAppInfo(AppInfo appInfo, Drawable icon) {
        ContentValues values = new ContentValues();
        values.put(APPColumns.DATE, appInfo.date);
        values.put(APPColumns.NAME, appInfo.labelName);
        values.put(APPColumns.VERSION_CODE, appInfo.versionCode);
        values.put(APPColumns.SIZE, appInfo.size);
        values.put(APPColumns.VERSION_NAME, appInfo.versionName);
        // When the icon is not a BitmapDrawable, or saveIcon fails, the icon column is not in
        // values and keeps its stored blob.
        if (icon instanceof BitmapDrawable) {
            saveIcon(values, (BitmapDrawable) icon);
        }
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // sqlEscapeString wraps the name in quotes and doubles any inner quote, so it forms
            // one SQL string literal.
            db.update(Constants.TABLE_APP, values, "package=" + DatabaseUtils.sqlEscapeString(appInfo.packageName), null);
        } catch (Throwable e) {
            Log.e(Constants.TAG, "Error when update app info: ", e);
        }
    }

    public void addAppInfo(AppInfo appInfo, Drawable icon) {
        ContentValues values = new ContentValues();
        values.put(APPColumns.PACKAGE, appInfo.packageName);
        values.put(APPColumns.DATE, appInfo.date);
        values.put(APPColumns.NAME, appInfo.labelName);
        values.put(APPColumns.VERSION_CODE, appInfo.versionCode);
        values.put(APPColumns.SIZE, appInfo.size);
        values.put(APPColumns.VERSION_NAME, appInfo.versionName);
        if (icon instanceof BitmapDrawable) {
            saveIcon(values, (BitmapDrawable) icon);
        }
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Because package is the primary key, inserting a package that is already stored makes
            // insert return -1 and leaves the old row as it was.
            db.insert(Constants.TABLE_APP, APPColumns.PACKAGE, values);
        } catch (Throwable e) {
            Log.e(Constants.TAG, "Error when add app info: ", e);
        }
    }

    /**
     * Returns null when the package has no row; the package-manager fallback runs only when a row
     * exists.
     */
    public Drawable getIcon(Context context, AppInfo appInfo) {
        Cursor cursor = null;
        Drawable ret = null;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            cursor = db.query(Constants.TABLE_APP, new String[] {APPColumns.ICON}, "package=" + DatabaseUtils.sqlEscapeString(appInfo.packageName), null, null, null, null);
            // Only the icon column of the first matching row is read.
            if (cursor.moveToNext()) {
                byte[] blob = cursor.getBlob(cursor.getColumnIndex(APPColumns.ICON));
                if (blob != null) {
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        ret = new BitmapDrawable(context.getResources(), bitmap);
                    } catch (Throwable e) {
                        Log.e(Constants.TAG, "Error loading image: ", e);
                    }
                }
                // Fall back to the installed package's icon when none is stored
                if (ret == null) {
                    try {
                        ret = context.getPackageManager().getApplicationIcon(appInfo.packageName);
                    } catch (Throwable e) {
                        Log.e(Constants.TAG, "Error when get app info for package: " + appInfo.packageName, e);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(Constants.TAG, "Unknown error happens when loading image: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * A failed conversion is logged and leaves the icon out of values, so the row is still
     * written.
     */
    private void saveIcon(ContentValues values, BitmapDrawable icon) {
        try {
            values.put(APPColumns.ICON, getBitmapAsByteArray(icon.getBitmap()));
        } catch (Throwable e) {
            Log.e(Constants.TAG, "Error saving image: ", e);
        }
    }

    private static byte[] getBitmapAsByteArray(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality argument of 0.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        return outputStream.toByteArray();
    }

    public void deleteAppInfo(AppInfo appInfo) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete(Constants.TABLE_APP, "package=" + DatabaseUtils.sqlEscapeString(appInfo.packageName), null);
        } catch (Throwable e) {
            Log.e(Constants.TAG, "Error when delete app info: ", e);
        }
    }

    /**
     * The icon column is not read here; getIcon fetches it separately.
     */
    private AppInfo createAppInfo(Cursor cursor) {
        AppInfo appInfo = new AppInfo();
        appInfo.date = cursor.getString(cursor.getColumnIndex(APPColumns.DATE));
        appInfo.labelName = cursor.getString(cursor.getColumnIndex(APPColumns.NAME));
        appInfo.packageName = cursor.getString(cursor.getColumnIndex(APPColumns.PACKAGE));
        appInfo.size = cursor.getString(cursor.getColumnIndex(APPColumns.SIZE));
        appInfo.versionCode = cursor.getInt(cursor.getColumnIndex(APPColumns.VERSION_CODE));
        appInfo.versionName = cursor.getString(cursor.getColumnIndex(APPColumns.VERSION_NAME));
        return appInfo;
    }

}
