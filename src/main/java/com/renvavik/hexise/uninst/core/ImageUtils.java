/*
 * Loads an app's icon and, when it is a bitmap, rescales it to a 32dp square. The pixel size is
 * computed once from the first caller's display density and cached in a static field. Any failure
 * returns null.
 */
package com.renvavik.hexise.uninst.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Some methods about image loading and resizing.
 */
public abstract class ImageUtils {

	private static Integer iconSize;

	public static Drawable loadAppIcon(Context context, PackageInfo packageInfo) {
		try {

			if (iconSize == null) {
				final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				// Adding 0.5 before truncating rounds to nearest; for example, density 1.5 gives
				// 48.5, which becomes 48 pixels.
				iconSize = (int) (metrics.density * 32.0F + 0.5);
			}

			PackageManager manager = context.getPackageManager();

			Drawable icon = manager.getApplicationIcon(packageInfo.applicationInfo);

			if (icon instanceof BitmapDrawable) {
				Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) icon).getBitmap(), iconSize, iconSize, false);
				icon = new BitmapDrawable(bitmap);
			}

			return icon;
		} catch (Throwable e) {
			return null;
		}

	}

}
