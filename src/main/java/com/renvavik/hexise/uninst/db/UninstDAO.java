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

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Access to the "apps" table, keyed by package name. Every method catches Throwable and only logs
 * it, so callers never see a database error: reads return an empty or partial result, and writes
 * silently do nothing.
 */
public class UninstDAO {

    private SQLiteOpenHelper helper;

    public UninstDAO(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Returns stored entries keyed by package name, without icons. A row that cannot be mapped is
     * skipped; a failure mid-scan returns the rows read so far.
     */
    public Map<String, AppInfo> getAppInfos() {
        Map<String, AppInfo> apps = new HashMap<String, AppInfo>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            cursor = db.query("apps", null, null, null, null, null, null);
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                do {
                    try {
                        AppInfo appInfo = createAppInfo(cursor);
                        apps.put(appInfo.packageName, appInfo);
                    } catch (Throwable e) {
                        Log.e("hexise.uninst", "Error loading image: ", e);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
            Log.e("hexise.uninst", "Error when loading apps: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return apps;
    }

    /**
     * Only changes an existing row; if no row has this package, nothing is written. The icon
     * column is set only for a BitmapDrawable, so any other drawable keeps the stored icon.
     */
    public void updateAppInfo(AppInfo appInfo, Drawable icon) {
        ContentValues values = new ContentValues();
        values.put("date", appInfo.date);
        values.put("name", appInfo.labelName);
        values.put("versionCode", appInfo.versionCode);
        values.put("size", appInfo.size);
        values.put("versionName", appInfo.versionName);
        if (icon instanceof BitmapDrawable) {
            saveIcon(values, (BitmapDrawable) icon);
        }
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // sqlEscapeString quotes the package name, so it is matched as a literal value.
            db.update("apps", values, "package=" + DatabaseUtils.sqlEscapeString(appInfo.packageName), null);
        } catch (Throwable e) {
            Log.e("hexise.uninst", "Error when update app info: ", e);
        }
    }

    public void addAppInfo(AppInfo appInfo, Drawable icon) {
        ContentValues values = new ContentValues();
        values.put("package", appInfo.packageName);
        values.put("date", appInfo.date);
        values.put("name", appInfo.labelName);
        values.put("versionCode", appInfo.versionCode);
        values.put("size", appInfo.size);
        values.put("versionName", appInfo.versionName);
        if (icon instanceof BitmapDrawable) {
            saveIcon(values, (BitmapDrawable) icon);
        }
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Package is the primary key, so adding one that already has a row does not replace
            // it; insert signals the conflict by returning -1, which is ignored here.
            db.insert("apps", "package", values);
        } catch (Throwable e) {
            Log.e("hexise.uninst", "Error when add app info: ", e);
        }
    }

    /**
     * Returns null when the table has no row for the package. The installed app's icon is used
     * only when a row exists but its blob is absent or decoding throws.
     */
    public Drawable getIcon(Context context, AppInfo appInfo) {
        Cursor cursor = null;
        Drawable ret = null;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            cursor = db.query("apps", new String[] {"icon"}, "package=" + DatabaseUtils.sqlEscapeString(appInfo.packageName), null, null, null, null);
            if (cursor.moveToNext()) {
                byte[] blob = cursor.getBlob(cursor.getColumnIndex("icon"));
                if (blob != null) {
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        ret = new BitmapDrawable(context.getResources(), bitmap);
                    } catch (Throwable e) {
                        Log.e("hexise.uninst", "Error loading image: ", e);
                    }
                }
                // Fall back to the installed package's icon when none is stored
                if (ret == null) {
                    try {
                        ret = context.getPackageManager().getApplicationIcon(appInfo.packageName);
                    } catch (Throwable e) {
                        Log.e("hexise.uninst", "Error when get app info for package: " + appInfo.packageName, e);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("hexise.uninst", "Unknown error happens when loading image: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * If encoding fails, the icon column is left out, so an update keeps the old icon and an
     * insert stores none.
     */
    private void saveIcon(ContentValues values, BitmapDrawable icon) {
        try {
            values.put("icon", getBitmapAsByteArray(icon.getBitmap()));
        } catch (Throwable e) {
            Log.e("hexise.uninst", "Error saving image: ", e);
        }
    }

    private static byte[] getBitmapAsByteArray(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        return outputStream.toByteArray();
    }

    public void deleteAppInfo(AppInfo appInfo) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("apps", "package=" + DatabaseUtils.sqlEscapeString(appInfo.packageName), null);
        } catch (Throwable e) {
            Log.e("hexise.uninst", "Error when delete app info: ", e);
        }
    }

    private AppInfo createAppInfo(Cursor cursor) {
        AppInfo appInfo = new AppInfo();
        appInfo.date = cursor.getString(cursor.getColumnIndex("date"));
        appInfo.labelName = cursor.getString(cursor.getColumnIndex("name"));
        appInfo.packageName = cursor.getString(cursor.getColumnIndex("package"));
        appInfo.size = cursor.getString(cursor.getColumnIndex("size"));
        appInfo.versionCode = cursor.getInt(cursor.getColumnIndex("versionCode"));
        appInfo.versionName = cursor.getString(cursor.getColumnIndex("versionName"));
        return appInfo;
    }

}
