/*
 * Tests Uninstaller's uninstall paths against three fake packages installed before each test. host
 * plays the system's part: it takes the ACTION_DELETE intent the activity started for a result,
 * removes that package or not, answers RESULT_OK or RESULT_CANCELED and settles the loads, so the
 * assertions after it see any reload. The tests cover single-mode taps, batch checks walked one
 * app at a time by the button, and the long-press dialog, whose items are chosen by position.
 */
package com.draravel.uninst.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvavik.hexise.uninst.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Uninstalling one app or a batch, and the long-press menu. The system uninstall
 * screen is the host's: the test takes its intent, removes the package or not, and answers.
 */
@RunWith(RobolectricTestRunner.class)
public class UninstallTest {

    /**
     * Item positions in the long-press dialog, as choose clicks them.
     */
    private static final int UNINSTALL = 0;
    private static final int LAUNCH = 1;
    private static final int DETAILS = 2;
    private static final int SEARCH_GOOGLE_PLAY = 3;

    @Before
    public void installApps() throws Exception {
        Apps.install("com.example.alpha", "Alpha", 1, 100, 0);
        Apps.install("com.example.beta", "Beta", 1, 100, 0);
        Apps.install("com.example.gamma", "Gamma", 1, 100, 0);
    }

    @Test
    public void singleTapUninstallsAndReloadsOnlyWhenThePackageIsGone() throws Exception {
        // Storing batchMode false before the launch makes the list start in single mode, where a
        // tap starts the uninstall at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("uninst_pref.xml", Context.MODE_PRIVATE).edit()
                .putBoolean("batchMode", false).commit();
        final Uninstaller activity = Apps.launch().get();

        Apps.tap(activity, 0);
        // Alpha is removed, so the list reloads without it.
        assertEquals("com.example.alpha", host(activity, true));
        assertEquals(Arrays.asList("Beta 1.1", "Gamma 1.1", "Uninstaller 1.0"), Apps.names(activity));

        // With Alpha gone, row 1 is now Gamma; its uninstall is cancelled and the list stays as it
        // was.
        Apps.tap(activity, 1);
        assertEquals("com.example.gamma", host(activity, false));
        assertEquals(Arrays.asList("Beta 1.1", "Gamma 1.1", "Uninstaller 1.0"), Apps.names(activity));
    }

    @Test
    public void batchTapsCheckRowsAndTheButtonWalksThemOneByOne() throws Exception {
        final Uninstaller activity = Apps.launch().get();
        // Apps.tap returns the shown row, so this name view changes colour as the row is checked
        // and unchecked.
        final TextView name = (TextView) Apps.tap(activity, 0).findViewById(R.id.name);
        assertEquals(Color.YELLOW, name.getCurrentTextColor());
        Apps.tap(activity, 0);
        assertEquals(Color.WHITE, name.getCurrentTextColor());
        Apps.tap(activity, 0);
        Apps.tap(activity, 1);
        Apps.tap(activity, 2);
        assertEquals("Uninstall selected (3)", Apps.button(activity));

        // With three apps checked, the button starts the first uninstall, and each answer leads to
        // the next one.
        activity.findViewById(R.id.uninstallSelect).performClick();

        assertEquals("com.example.alpha", host(activity, true));
        // Nothing reloads before the last app returns.
        assertEquals(4, Apps.names(activity).size());
        assertEquals("com.example.beta", host(activity, false));
        // Beta was cancelled and Gamma removed; after the last answer the list reloads without
        // Alpha and Gamma, and Beta stays checked.
        assertEquals("com.example.gamma", host(activity, true));
        assertEquals(Arrays.asList("Beta 1.1", "Uninstaller 1.0"), Apps.names(activity));
        assertEquals("Uninstall selected (1)", Apps.button(activity));
    }

    @Test
    public void batchButtonWithNoneOrOneCheckedAndABatchAllCancelled() throws Exception {
        final Uninstaller activity = Apps.launch().get();
        activity.findViewById(R.id.uninstallSelect).performClick();
        assertEquals(activity.getString(R.string.noAppSelected), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);

        // One checked app takes the single path.
        Apps.tap(activity, 1);
        activity.findViewById(R.id.uninstallSelect).performClick();
        // Beta is removed and the list reloads as Alpha, Gamma and Uninstaller.
        assertEquals("com.example.beta", host(activity, true));
        assertEquals(Arrays.asList("Alpha 1.1", "Gamma 1.1", "Uninstaller 1.0"), Apps.names(activity));

        // A batch with none really removed does not reload.
        Apps.tap(activity, 0);
        // Rows 0 and 1 of the reloaded list are Alpha and Gamma.
        Apps.tap(activity, 1);
        activity.findViewById(R.id.uninstallSelect).performClick();
        // The test uses the number of shown dialogs as its sign of a reload: it must not grow
        // while both answers come back cancelled.
        final int dialogs = ShadowDialog.getShownDialogs().size();
        host(activity, false);
        host(activity, false);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);
    }

    @Test
    public void longPressMenuUninstallsLaunchesAndOpensDetailsAndTheStore() throws Exception {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.alpha");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch,
                handler("com.example.alpha"));
        final Uninstaller activity = Apps.launch().get();

        final AlertDialog menu = longPress(activity, 0);
        final View header = shadowOf(menu).getCustomTitleView();
        assertEquals("Alpha 1.1", ((TextView) header.findViewById(R.id.name)).getText().toString());
        assertTrue(((ImageView) header.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        choose(menu, LAUNCH);
        assertEquals("com.example.alpha", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        choose(longPress(activity, 0), DETAILS);
        final Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.InstalledAppDetails", details.getComponent().getClassName());
        assertEquals("com.example.alpha", details.getStringExtra("pkg"));
        choose(longPress(activity, 0), SEARCH_GOOGLE_PLAY);
        assertEquals(Uri.parse("market://details?id=com.example.alpha"),
                shadowOf(activity).getNextStartedActivity().getData());

        choose(longPress(activity, 0), UNINSTALL);
        assertEquals("com.example.alpha", host(activity, true));
        assertEquals(Arrays.asList("Beta 1.1", "Gamma 1.1", "Uninstaller 1.0"), Apps.names(activity));
    }

    @Test
    public void longPressMenuFallsBackWhenNothingHandlesTheIntent() throws Exception {
        final Uninstaller activity = Apps.launch().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        final Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:com.example.beta"));
        final Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.example.beta"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(settings, handler("com.android.settings"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(search, handler("com.android.vending"));

        choose(longPress(activity, 1), LAUNCH);
        // Beta has no launch intent, so LAUNCH shows a toast naming it.
        assertEquals("Cannot launch Beta", ShadowToast.getTextOfLatestToast());
        choose(longPress(activity, 1), DETAILS);
        assertTrue(shadowOf(activity).getNextStartedActivity().filterEquals(settings));
        choose(longPress(activity, 1), SEARCH_GOOGLE_PLAY);
        assertTrue(shadowOf(activity).getNextStartedActivity().filterEquals(search));
        // Alpha has no store handler in either form, so its store item shows only the googlePlay
        // toast and starts nothing.
        choose(longPress(activity, 0), SEARCH_GOOGLE_PLAY);
        assertEquals(activity.getString(R.string.googlePlay), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    /** The host's part: takes the uninstall intent, removes the package or not, and answers. */
    private static String host(final Uninstaller activity, final boolean remove) {
        final IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, started.intent.getAction());
        // For a package: URI, the scheme-specific part is the bare package name.
        final String packageName = started.intent.getData().getSchemeSpecificPart();
        if (remove) {
            shadowOf(activity.getPackageManager()).removePackage(packageName);
        }
        // receiveResult delivers the answer to the request that this intent started; settling lets
        // any reload it causes finish before the caller looks at the list.
        shadowOf(activity).receiveResult(started.intent, remove ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        Apps.settle();
        return packageName;
    }

    private static AlertDialog longPress(final Uninstaller activity, final int position) {
        // performLongClick returns true only if a listener handled the press.
        assertTrue(Apps.list(activity).getChildAt(position).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(final AlertDialog menu, final int item) {
        // Clicks the item at that position; the dialog has to close itself once a choice is made.
        menu.getListView().performItemClick(null, item, item);
        assertFalse(menu.isShowing());
    }

    private static ResolveInfo handler(final String packageName) {
        // Only the activity's package and class are filled in, which is enough for the shadow
        // package manager to resolve an intent to that package.
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

}
