package com.draravel.uninst.pro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvavik.hexise.uninst.lib.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: installs fake packages into Robolectric's package manager and launches the app as
 * the launcher does, with its background loads run to the end.
 */
final class Apps {

    private static PausedExecutorService executor;

    private Apps() {
    }

    /** Installs a package whose apk file is sizeKb long, with a solid red icon. */
    static PackageInfo install(final String packageName, final String label, final int versionCode, final long sizeKb,
            final int flags) throws IOException {
        final File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(sizeKb * 1024);
        }
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1." + versionCode;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        final Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
        return info;
    }

    /** Starts Uninstaller from the launcher intent and waits for its first load. */
    static ActivityController<Uninstaller> launch() throws InterruptedException {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        final Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.draravel.uninst.pro");
        final ActivityController<Uninstaller> controller = Robolectric.buildActivity(Uninstaller.class, intent).setup();
        // The first launch fills the cache on a plain thread of BaseActivity's own.
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.renvavik.hexise.uninst.BaseActivity$")) {
                thread.join();
            }
        }
        settle();
        return controller;
    }

    /** Runs the pending loads (AsyncTasks) and what they post to the main thread. */
    static void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu that the window built for the action bar. */
    static Menu menu(final Uninstaller activity) {
        final Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Taps a shown row, as the list does, and returns it. */
    static View tap(final Uninstaller activity, final int position) {
        final View row = list(activity).getChildAt(position);
        list(activity).performItemClick(row, position, position);
        return row;
    }

    static String button(final Uninstaller activity) {
        return ((TextView) activity.findViewById(R.id.uninstallSelect)).getText().toString();
    }

    static ListView list(final Uninstaller activity) {
        return (ListView) activity.findViewById(R.id.entryList);
    }

    /** A row as the list's adapter binds it. */
    static View row(final Uninstaller activity, final int position) {
        final ListView listView = list(activity);
        return listView.getAdapter().getView(position, null, listView);
    }

    /** The name line of every row, in order. */
    static List<String> names(final Uninstaller activity) {
        final ListAdapter adapter = list(activity).getAdapter();
        final List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

}
