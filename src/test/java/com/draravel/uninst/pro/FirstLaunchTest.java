/*
 * Launches Uninstaller for the first time with two user packages and one system package, then
 * checks what that launch leaves: the init progress dialog, now closed; rows for the user packages
 * only, in label order; the batch-mode toast; and the initDatabaseV2 flag stored in
 * uninst_pref.xml.
 */
package com.draravel.uninst.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import com.renvavik.hexise.uninst.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The start: the first launch fills the cache from the installed packages and lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void firstLaunchListsUserAppsFromTheInstalledPackages() throws Exception {
        Apps.install("com.example.alpha", "Alpha", 3, 2048, 0);
        Apps.install("com.example.beta", "Beta", 7, 512, 0);
        // FLAG_SYSTEM marks this package as a system app, and it must not appear in the list.
        Apps.install("com.example.system", "System", 1, 10, ApplicationInfo.FLAG_SYSTEM);

        final Uninstaller activity = Apps.launch().get();

        // The first dialog shown during the launch is the titled ProgressDialog, not the spinner
        // that later launches use.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.init), shadowOf(progress).getTitle());
        assertFalse(progress.isShowing());
        // The app itself is a user package too.
        assertEquals(Arrays.asList("Alpha 1.3", "Beta 1.7", "Uninstaller 1.0"), Apps.names(activity));
        // Alpha's 2048 KB apk reads as 2.00MB.
        assertEquals("2.00MB", ((TextView) Apps.row(activity, 0).findViewById(R.id.size)).getText().toString());
        assertEquals(activity.getString(R.string.batchToast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSharedPreferences("uninst_pref.xml", Context.MODE_PRIVATE)
                .getBoolean("initDatabaseV2", false));
        System.out.println("Uninstaller lists: " + Apps.names(activity));
    }

}
