/*
 * Posts and cancels a single ongoing notification identified by the fixed NOTIFY_ID, so
 * clearNotification removes exactly what showNotification posted. Showing is gated by
 * canShowNotification, which is true only below API 23. Tapping the notification reopens this
 * package's Uninstaller activity.
 */
package com.renvavik.hexise.uninst.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.renvavik.hexise.uninst.lib.R;

public class NotifyUtils {

	private static final int NOTIFY_ID = 101;

	public static void showNotification(Context context) {
		if (context == null) return;
		if (!canShowNotification()) return;
		
		try {
            Notification.Builder builder = new Notification.Builder(context);

			builder.setSmallIcon(R.drawable.icon);
			builder.setOngoing(true);
			builder.setContentTitle(context.getResources().getString(R.string.app_name));
			builder.setContentText(context.getResources().getString(R.string.notificationString));

			Intent intent = new Intent();
			// The class name is built from the running package, so each build opens its own
			// Uninstaller.
			intent.setClassName(context, context.getPackageName() + ".Uninstaller");
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			// FLAG_IMMUTABLE is added from API 23 on; FLAG_UPDATE_CURRENT reuses a matching
			// pending intent and refreshes its extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
							: PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // From API 26 a notification is shown only on an existing channel, so one keyed by the
            // package name is created and set; creating it again is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                final String channelId = context.getPackageName();
                String channelName = "Uninstaller";

                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(channel);
                builder.setChannelId(channelId);
            }

			Notification notification = builder.build();
			// Overwrites the builder's flags, keeping it ongoing and exempt from clear-all.
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

			if (nm != null) {
				nm.notify(NOTIFY_ID, notification);
			}

		} catch (Exception e) {
			Log.e(Constants.TAG, "Error when show notification: ", e);
		}
	}

	public static void clearNotification(Context context) {
		if (context == null) return;

		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(NOTIFY_ID);
			}
		} catch (Exception e) {
			Log.e(Constants.TAG, "Error when clear notification: ", e);
		}
	}


    public static boolean canShowNotification() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

}
