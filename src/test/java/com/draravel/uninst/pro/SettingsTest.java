/*
 * Drives the settings screen the way a user reaches it: settingsFragment launches Uninstaller,
 * fires its preferences item and builds SettingsActivity from the intent that item started. The
 * helpers then click preferences by title and dialog buttons by id. The About dialog is checked
 * for its text, its store and publisher links, and the toast shown when nothing resolves those
 * links. The notification test lowers SDK_INT to 22 and restores it in finally, and the cache test
 * writes a version 1 table by hand and lets UninstDBHelper upgrade it.
 */
package com.draravel.uninst.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renvavik.hexise.uninst.SettingsActivity;
import com.renvavik.hexise.uninst.SettingsFragment;
import com.renvavik.hexise.uninst.db.UninstDBHelper;
import com.renvavik.hexise.uninst.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Settings with About, the notification, and the upgrade of a version 1 cache.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // BaseActivity's id for the preferences item.
    private static final int SETTINGS_ITEM = 2;

    @Test
    public void preferencesOpenSettingsWhoseAboutShowsTheAppAndOpensTheStore() throws Exception {
        final SettingsFragment fragment = settingsFragment();
        final Activity settings = fragment.getActivity();
        final PreferenceScreen root = fragment.getPreferenceScreen();
        // No notification toggle on API 23 and up, no ad-free category in the pro package.
        assertEquals(Arrays.asList("About", "About Uninstaller"), titles(root));

        click(fragment, "About Uninstaller");

        final AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About Uninstaller", text(shadowOf(about).getCustomTitleView()));
        assertEquals("Ver. 1.0", text(about.findViewById(R.id.versionText)));
        // The end year is the current year, so the expected text is built at run time.
        assertEquals("© 2009~" + Calendar.getInstance().get(Calendar.YEAR) + " Example Studio",
                text(about.findViewById(R.id.copyrightText)));
        // The positive button opens the store page for the app's own package, and the negative
        // button opens a store search for the publisher.
        press(about, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.draravel.uninst.pro"),
                shadowOf(settings).getNextStartedActivity().getData());
        click(fragment, "About Uninstaller");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Uri.parse("http://market.android.com/search?q=pub:\"Example Studio\""),
                shadowOf(settings).getNextStartedActivity().getData());

        // With no store and no browser, both buttons end in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // ShadowToast.reset clears the toast from the previous pass, so each button has to show
        // the toast itself.
        for (final int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            ShadowToast.reset();
            click(fragment, "About Uninstaller");
            press(ShadowAlertDialog.getLatestAlertDialog(), button);
            assertEquals(settings.getString(R.string.googlePlay), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void notificationIsOfferedOnlyBelowApi23() throws Exception {
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_notification", true).commit();
        Apps.launch();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertNull(settingsFragment().findPreference("show_notification"));

        // SDK_INT is a static field, so it is restored in finally; a failed assertion must not
        // leave level 22 in place for later tests.
        final int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            Apps.launch();
            // At level 22 the launch posts notification 101; it is ongoing and its intent opens
            // Uninstaller.
            final Notification posted = shadowOf(manager).getNotification(101);
            assertNotNull(posted);
            final Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
            assertEquals("com.draravel.uninst.pro.Uninstaller", opens.getComponent().getClassName());
            assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);

            final SettingsFragment fragment = settingsFragment();
            final Preference toggle = fragment.findPreference("show_notification");
            // The first click on the toggle cancels the notification and the second click posts it
            // again.
            click(fragment, toggle.getTitle());
            assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
            click(fragment, toggle.getTitle());
            assertNotNull(shadowOf(manager).getNotification(101));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void upgradeOfAVersion1CacheRewritesReadableDates() {
        final Context context = RuntimeEnvironment.getApplication();
        // This is the same database file name that the app uses for its cache, so the helper opens
        // this table.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("hexise.uninst.db"), null)) {
            db.execSQL("CREATE TABLE apps (package TEXT PRIMARY KEY,versionCode INTEGER,size TEXT,date TEXT,"
                    + "versionName TEXT,name TEXT,icon BLOB)");
            for (final String[] row : new String[][] {{"com.example.alpha", "2024-03-05"}, {"com.example.beta", "soon"}}) {
                final ContentValues values = new ContentValues();
                values.put("package", row[0]);
                values.put("date", row[1]);
                db.insert("apps", null, values);
            }
            // Setting user_version to 1 makes the helper's first open an upgrade from version 1
            // rather than a create.
            db.setVersion(1);
        }

        final List<String> dates = new ArrayList<String>();
        final UninstDBHelper helper = new UninstDBHelper(context);
        // Ordering by package puts the alpha row first, matching the expected list.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT date FROM apps ORDER BY package", null)) {
            while (cursor.moveToNext()) {
                dates.add(cursor.getString(0));
            }
        }
        helper.close();
        assertEquals(Arrays.asList("03/05/2024", "soon"), dates);
    }

    /** Opens the settings from Uninstaller's preferences item. */
    private static SettingsFragment settingsFragment() throws Exception {
        // The preferences item starts an activity; the test takes that intent and builds
        // SettingsActivity from it, so the path is the menu's path.
        final Uninstaller uninstaller = Apps.launch().get();
        Apps.menu(uninstaller).performIdentifierAction(SETTINGS_ITEM, 0);
        final Intent intent = shadowOf(uninstaller).getNextStartedActivity();
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // A fragment transaction commit is posted to the main looper, so the fragment is not
        // attached until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settings_frame);
    }

    /** Taps the preference with this title in the fragment's list, as a user does. */
    private static void click(final SettingsFragment fragment, final CharSequence title) {
        // Positions come from the root adapter, which counts category headers too, so they match
        // the list's rows; a missing title fails with its name.
        final int position = titles(fragment.getPreferenceScreen()).indexOf(title.toString());
        assertTrue("no preference " + title, position >= 0);
        fragment.getListView().performItemClick(null, position, position);
    }

    private static List<String> titles(final PreferenceScreen root) {
        final List<String> titles = new ArrayList<String>();
        final ListAdapter adapter = root.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Preference) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Presses a dialog button; the dialog hands the click on through its handler. */
    private static void press(final AlertDialog dialog, final int button) {
        dialog.getButton(button).performClick();
        // Until the looper idles, the button's listener and any activity or toast it starts have
        // not run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(final View view) {
        return ((TextView) view).getText().toString();
    }

}
