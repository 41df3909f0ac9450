/*
 * Checks Uninstaller's app list under Robolectric: each test installs fake packages through Apps,
 * launches the activity and reads the rows back through the list's adapter. The first launch fills
 * a SQLite cache and later launches read from it, so labels changed after a fill show whether a
 * row came from the cache. The sort and mode choices go through the options menu by the item ids
 * below, and their stored values are read back from uninst_pref.xml. Apps.launch installs a fresh
 * paused executor, and Apps.settle must follow any action that starts a load before the list is
 * checked.
 */
package com.draravel.uninst.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.renvavik.hexise.uninst.core.DummyProgressDialog;
import com.renvavik.hexise.uninst.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The cached list, its rows, the mode switch, sort and search.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    // BaseActivity's ids for the sort and batch/single items.
    private static final int SORT_ITEM = Menu.NONE;
    /**
     * Menu.NONE is 0, so the sort item is 0 and the batch/single item is 1.
     */
    private static final int BATCH_ITEM = Menu.NONE + 1;

    /**
     * Three launches: the first fills the cache, the second shows cached rows behind a spinner,
     * and the third picks up packages changed, removed and added after the second.
     */
    @Test
    public void laterLaunchLoadsTheCacheAndFollowsPackageChanges() throws Exception {
        Apps.install("com.example.alpha", "Alpha", 3, 100, 0);
        Apps.install("com.example.beta", "Beta", 1, 100, 0);
        // Apps.launch waits for the fill, so the cache already holds Alpha under versionCode 3
        // when its label changes.
        Apps.launch();
        // A new label under the same versionCode is not read again: the row comes from the cache.
        Apps.install("com.example.alpha", "Renamed", 3, 100, 0);

        final ActivityController<Uninstaller> second = Apps.launch();
        // Only the dialog's type is checked; by the time launch has settled, the spinner has
        // closed again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof DummyProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("Alpha 1.3", "Beta 1.1", "Uninstaller 1.0"), Apps.names(second.get()));

        // Alpha gets versionCode 4, Beta is removed and Gamma is added, all while the second
        // activity is running.
        Apps.install("com.example.alpha", "Alpha Two", 4, 100, 0);
        shadowOf(second.get().getPackageManager()).removePackage("com.example.beta");
        Apps.install("com.example.gamma", "Gamma", 1, 100, 0);
        // A resume of the running activity keeps its list.
        second.pause().resume();
        // Settling runs any load the resume queued, so the unchanged list is checked after that
        // work and not before it.
        Apps.settle();
        assertEquals(Arrays.asList("Alpha 1.3", "Beta 1.1", "Uninstaller 1.0"), Apps.names(second.get()));

        final Uninstaller third = Apps.launch().get();
        // Alpha's new versionCode 4 makes its label read again, Beta's row is gone and Gamma is
        // new.
        assertEquals(Arrays.asList("Alpha Two 1.4", "Gamma 1.1", "Uninstaller 1.0"), Apps.names(third));
        final List<String> rows = new ArrayList<String>();
        // Opens the cache file read-only to check that the stored rows, and not only the shown
        // list, follow the package changes.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(third.getDatabasePath("hexise.uninst.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.rawQuery("SELECT name, versionCode FROM apps ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getInt(1));
            }
        }
        assertEquals(Arrays.asList("Alpha Two 4", "Gamma 1", "Uninstaller 1"), rows);
    }

    @Test
    public void rowShowsLabelVersionCachedIconSizeDateAndSdMarker() throws Exception {
        final PackageInfo alpha = Apps.install("com.example.alpha", "Alpha", 3, 2048, 0);
        assertTrue(new File(alpha.applicationInfo.sourceDir)
                .setLastModified(new GregorianCalendar(2024, Calendar.MARCH, 5, 12, 0).getTimeInMillis()));
        // Only Beta carries FLAG_EXTERNAL_STORAGE, so only its row may show the sd marker.
        Apps.install("com.example.beta", "Beta", 1, 10, ApplicationInfo.FLAG_EXTERNAL_STORAGE);

        final Uninstaller activity = Apps.launch().get();

        final View row = Apps.row(activity, 0);
        assertEquals("Alpha 1.3", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // 2048 KB divided by 1024 gives exactly 2, shown with two decimals.
        assertEquals("2.00MB", ((TextView) row.findViewById(R.id.size)).getText().toString());
        assertEquals("03/05/2024", ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.sd).getVisibility());
        // The cache holds the icon scaled to 32dp; the installed one is 4 pixels wide.
        final Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
        assertEquals(32, icon.getWidth());
        // The red centre pixel shows that the 32-pixel bitmap is the installed 4-pixel red icon
        // scaled up, not some default image.
        assertEquals(Color.RED, icon.getPixel(16, 16));
        assertEquals(View.VISIBLE, Apps.row(activity, 1).findViewById(R.id.sd).getVisibility());
    }

    @Test
    public void sizeIsKbBelow1000ThenMbThenGb() throws Exception {
        Apps.install("com.example.a", "A", 1, 999, 0);
        Apps.install("com.example.b", "B", 1, 1000, 0);
        Apps.install("com.example.c", "C", 1, 2048, 0);
        Apps.install("com.example.d", "D", 1, 1100000, 0);

        final Uninstaller activity = Apps.launch().get();

        final List<String> sizes = new ArrayList<String>();
        // The labels A to D sort ahead of Uninstaller under the default name order, so rows 0 to 3
        // are the four test packages.
        for (int i = 0; i < 4; i++) {
            sizes.add(((TextView) Apps.row(activity, i).findViewById(R.id.size)).getText().toString());
        }
        assertEquals(Arrays.asList("999KB", "0.98MB", "2.00MB", "1.05GB"), sizes);
    }

    @Test
    public void modeItemSwitchesTheModeStoresItAndDropsTheSelection() throws Exception {
        Apps.install("com.example.alpha", "Alpha", 3, 100, 0);
        final Uninstaller activity = Apps.launch().get();
        assertEquals("Single mode", Apps.menu(activity).findItem(BATCH_ITEM).getTitle().toString());
        Apps.tap(activity, 0);
        assertEquals("Uninstall selected (1)", Apps.button(activity));

        Apps.menu(activity).performIdentifierAction(BATCH_ITEM, 0);
        Apps.settle();

        final SharedPreferences sp = activity.getSharedPreferences("uninst_pref.xml", Context.MODE_PRIVATE);
        // The default given is the opposite of the expected value, so a missing key fails the
        // check as well.
        assertFalse(sp.getBoolean("batchMode", true));
        assertEquals(View.GONE, activity.findViewById(R.id.uninstallSelect).getVisibility());
        assertEquals("Batch mode", Apps.menu(activity).findItem(BATCH_ITEM).getTitle().toString());

        Apps.menu(activity).performIdentifierAction(BATCH_ITEM, 0);
        Apps.settle();
        assertTrue(sp.getBoolean("batchMode", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uninstallSelect).getVisibility());
        assertEquals("Uninstall selected", Apps.button(activity));
    }

    @Test
    public void sortChoiceReordersStoresAndOutlivesTheActivity() throws Exception {
        Apps.install("com.example.alpha", "Alpha", 1, 300, 0);
        Apps.install("com.example.beta", "Beta", 1, 100, 0);
        final Uninstaller activity = Apps.launch().get();

        pickSort(activity, 2);

        assertEquals(Arrays.asList("Beta 1.1", "Alpha 1.1"), userNames(activity));
        assertEquals(2, activity.getSharedPreferences("uninst_pref.xml", Context.MODE_PRIVATE).getInt("sort", 0));
        assertEquals(Arrays.asList("Beta 1.1", "Alpha 1.1"), userNames(Apps.launch().get()));
    }

    @Test
    public void sortOrdersByNameSizeAndDayBothWays() throws Exception {
        install("com.example.alpha", "Alpha", 300, 1, 10);
        install("com.example.beta", "Beta", 100, 5, 12);
        // Same day as Alpha, later in it: the date sort counts days only.
        install("com.example.gamma", "Gamma", 200, 1, 20);
        final Uninstaller activity = Apps.launch().get();

        // Each order is applied to the one before, and equal dates keep that order.
        final String[][] orders = {
                {"Gamma", "Beta", "Alpha"}, // name descending
                {"Gamma", "Alpha", "Beta"}, // date ascending
                {"Beta", "Gamma", "Alpha"}, // date descending
                {"Alpha", "Gamma", "Beta"}, // size descending
                {"Beta", "Gamma", "Alpha"}, // size ascending
                {"Alpha", "Beta", "Gamma"}, // name ascending
        };
        // Sort choices by index: 0 and 1 are name ascending and descending, 2 and 3 size, 4 and 5
        // date. From Gamma, Beta, Alpha, date ascending keeps Gamma before Alpha because they
        // share a day, which gives Gamma, Alpha, Beta.
        final int[] sorts = {1, 4, 5, 3, 2, 0};
        for (int i = 0; i < sorts.length; i++) {
            pickSort(activity, sorts[i]);
            final List<String> expected = new ArrayList<String>();
            for (final String name : orders[i]) {
                expected.add(name + " 1.1");
            }
            // The sort index in the message names the failing step.
            assertEquals("sort " + sorts[i], expected, userNames(activity));
        }
    }

    @Test
    public void searchFiltersByLabelAndUnchecksHiddenApps() throws Exception {
        Apps.install("com.example.alpha", "Alpha", 1, 100, 0);
        Apps.install("com.example.beta", "Beta", 1, 100, 0);
        final Uninstaller activity = Apps.launch().get();
        Apps.tap(activity, 0);
        Apps.tap(activity, 1);
        assertEquals("Uninstall selected (2)", Apps.button(activity));
        final SearchView searchView = (SearchView) Apps.menu(activity).findItem(R.id.search).getActionView();

        // "BET" still matches the label Beta, so the filter ignores case; passing false for submit
        // sends only the text change.
        searchView.setQuery("BET", false);

        assertEquals(Arrays.asList("Beta 1.1"), Apps.names(activity));
        assertEquals("Uninstall selected (1)", Apps.button(activity));
        searchView.setQuery("", false);
        assertEquals(Arrays.asList("Alpha 1.1", "Beta 1.1", "Uninstaller 1.0"), Apps.names(activity));
        assertEquals("Uninstall selected (1)", Apps.button(activity));
    }

    /**
     * Every package here has versionCode 1, so each row reads "label 1.1"; the apk file time is
     * the first day of the given month at the given hour.
     */
    private static void install(final String packageName, final String label, final long sizeKb, final int month,
            final int hour) throws Exception {
        final PackageInfo info = Apps.install(packageName, label, 1, sizeKb, 0);
        assertTrue(new File(info.applicationInfo.sourceDir)
                .setLastModified(new GregorianCalendar(2024, month, 1, hour, 0).getTimeInMillis()));
    }

    /**
     * Opens the sort choice dialog from the menu and clicks a position in its list; the dialog has
     * to close itself once a choice is made.
     */
    private static void pickSort(final Uninstaller activity, final int which) {
        Apps.menu(activity).performIdentifierAction(SORT_ITEM, 0);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, which, which);
        assertFalse(dialog.isShowing());
    }

    /** The rows without the app itself, whose apk Robolectric supplies. */
    private static List<String> userNames(final Uninstaller activity) {
        final List<String> names = Apps.names(activity);
        // The list from Apps.names is a new ArrayList, so removing the app's own row changes
        // nothing else.
        names.remove("Uninstaller 1.0");
        return names;
    }

}
