/*
 * Lists the device's user-installed apps and lets the user uninstall them through the system
 * delete screen, one at a time or as a checked batch, with sorting, name search and a per-app
 * context menu. A load reads installed packages, drops system ones, merges them with the rows
 * cached by UninstDAO (adding, refreshing or deleting rows), sorts and filters the result and
 * hands it to the list adapter on the UI thread. The first run loads on a plain thread behind a
 * blocking progress dialog fed by handler messages; later loads run as AsyncTasks. Shared state
 * (appInfos, filteredInfos, checkedApps, uninstallPkg, uninstallIndex) ties the load path to the
 * click, search and uninstall-result handlers.
 */
package com.renvavik.hexise.uninst;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvavik.hexise.uninst.core.AppInfo;
import com.renvavik.hexise.uninst.core.Constants;
import com.renvavik.hexise.uninst.core.Debug;
import com.renvavik.hexise.uninst.core.DummyProgressDialog;
import com.renvavik.hexise.uninst.core.ImageUtils;
import com.renvavik.hexise.uninst.core.NotifyUtils;
import com.renvavik.hexise.uninst.core.POJOListAdapter;
import com.renvavik.hexise.uninst.core.StaticHandler;
import com.renvavik.hexise.uninst.db.UninstDAO;
import com.renvavik.hexise.uninst.db.UninstDBHelper;
import com.renvavik.hexise.uninst.lib.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract so subclasses can supply their own Debug through createDebug and react to a finished
 * batch through onBatchUninstallFinished; it receives its handler's messages through
 * handleMessage.
 */
public abstract class BaseActivity extends Activity implements StaticHandler.MessageHandler {

    /**
     * The same pattern both writes AppInfo.date in updateAppInfo and parses it back in the
     * comparator, so stored dates round-trip for date sorting.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Request code for every delete intent; onActivityResult acts only on this code.
     */
    private static final int REQUEST_UNINSTALL = 0;

    /**
     * Option menu ids; BATCH_ITEM_ID is looked up again in onPrepareOptionsMenu to retitle that
     * item.
     */
    private static final int SORT_ITEM_ID = Menu.NONE;
    private static final int BATCH_ITEM_ID = Menu.NONE + 1;
    private static final int SETTINGS_ITEM_ID = Menu.NONE + 2;

    /**
     * Context menu ids, dispatched in onContextItemSelected; they share values with the option
     * ids, but options items are handled by their own click listeners.
     */
    private static final int UNINSTALL_ID = Menu.NONE;
    private static final int LAUNCH_ID = Menu.NONE + 1;
    private static final int DETAILS_ID = Menu.NONE + 2;
    private static final int SEARCH_GOOGLE_PLAY = Menu.NONE + 3;

    /**
     * Created on first use by getDAO from helper, which onCreate opens and onDestroy closes.
     */
    private UninstDAO dao;
    private UninstDBHelper helper;
    private POJOListAdapter<AppInfo> adapter;

    private SharedPreferences sp;
    /**
     * True while the first-run load is running; onResume then skips refreshVisuals so no second
     * load starts under the progress dialog, and MSG_FINISHED clears it.
     */
    private boolean initializing = false;
    /**
     * Each flag limits the mode hint toast to once per activity instance for its mode.
     */
    private boolean singleShown = false;
    private boolean batchShown = false;
    /**
     * In batch mode a tap toggles a check, otherwise it starts an uninstall; the value is reread
     * from preferences in onCreate and onResume, defaulting to true.
     */
    private boolean batchMode = false;
    /**
     * Set by the long-click listener just before the context menu is built, and read by both
     * context menu callbacks.
     */
    private AppInfo selectedApp;
    /**
     * Apps checked in batch mode, changed only on the UI thread; after each load it is rebuilt by
     * package name so it holds the new list's objects.
     */
    private final List<AppInfo> checkedApps = new ArrayList<AppInfo>();
    private Button uninstallBtn;

    /**
     * Full sorted list from the last load, or null until one finishes; null makes
     * asyncInitAppInfos show its dialog and lets initAppInfos load without an update.
     */
    private List<AppInfo> appInfos;
    /**
     * The list the adapter currently shows; refreshList keeps both pointing at the same object, so
     * click positions index into it.
     */
    private List<AppInfo> filteredInfos = new ArrayList<AppInfo>();

    /**
     * Only created for the first-run load; the handler sets its maximum, steps it and dismisses
     * it.
     */
    private ProgressDialog progressDialog = null;
    private Dialog dummyProgressDialog = null;
    /**
     * The sort dialog uses this as its checked position and stores the picked position back, so
     * the Constants sort values have to equal positions in R.array.sort_types.
     */
    private int sort_type = Constants.NAME_ASCEND;

    /**
     * Non-empty only for a single uninstall; iterateUninstall nulls it, and onActivityResult uses
     * an empty value to pick the batch branch.
     */
    private String uninstallPkg;
    /**
     * Package of the batch item last sent to the delete screen, checked for presence when its
     * result returns.
     */
    private String iteratePkg;
    /**
     * Index in checkedApps of the next batch item; it returns to 0 once the batch runs past the
     * end, which onActivityResult reads as completion.
     */
    private int uninstallIndex = 0;

    /**
     * Messages sent by the loading code reach handleMessage through this handler.
     */
    private final Handler handler = new StaticHandler(this);

    /**
     * MSG_LOAD_APP carries the package count in arg1; MSG_INCREASE_PROGRESS is sent once per
     * package processed.
     */
    private static final int MSG_FINISHED = 0;
    private static final int MSG_LOAD_APP = 1;
    private static final int MSG_INCREASE_PROGRESS = 2;

    private SearchView searchView;
    /**
     * Counts batch items whose package was gone when their result came back; reset before each
     * uninstall starts.
     */
    private int successCount = 0;

    @Override
    public void handleMessage(final Message m) {

        switch (m.what) {
            case MSG_FINISHED:

                // Dismiss errors are logged rather than thrown so the list still gets shown and
                // initializing is still cleared.
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Throwable e) {
                    getDebug().error("Error when close progress dialog", e);
                }
                // The loading thread has already put its result in filteredInfos, so this call
                // just hands it to the adapter and redraws.
                refreshList(filteredInfos);
                refreshUninstallButton();
                showToast();

                // Cleared last, so onResume starts no refresh until the first list is in place.
                initializing = false;
                break;
            case MSG_LOAD_APP:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMax(m.arg1);
                }
                break;
            case MSG_INCREASE_PROGRESS:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.incrementProgressBy(1);
                }
                break;

        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Loads AsyncTask on the main thread so its static setup runs here before any task is
        // started; a failure is ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        setContentView(R.layout.main_screen);
        if (getActionBar() != null) {
            getActionBar().setCustomView(R.layout.toolbar);
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowCustomEnabled(true);
            getActionBar().setDisplayUseLogoEnabled(false);
            getActionBar().setDisplayShowHomeEnabled(false);
        }

        // Reads the default shared preferences, not the PREF_FILE store used for the other
        // settings below.
        showNotification();

        sp = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);

        sort_type = sp.getInt(Constants.PREF_SORT, Constants.NAME_ASCEND);

        helper = new UninstDBHelper(this);

        // Item positions index filteredInfos, which refreshList keeps identical to the adapter's
        // input.
        final ListView listView = findViewById(R.id.entryList);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {

                final AppInfo appInfo = filteredInfos.get(position);

                // Colors are set straight on the tapped row; isChecked is the state before the
                // toggle, so a row that was checked goes back to white and default grey, and an
                // unchecked one turns yellow.
                if (batchMode) {
                    final boolean isChecked = checkedApps.contains(appInfo);

                    if (isChecked) {
                        checkedApps.remove(appInfo);
                    } else {
                        checkedApps.add(appInfo);
                    }
                    ((TextView) view.findViewById(R.id.name)).setTextColor(isChecked ?
                            Color.WHITE : Color.YELLOW);

                    ((TextView) view.findViewById(R.id.size)).setTextColor(isChecked ?
                            getResources().getColor(android.R.color.secondary_text_dark) : Color.YELLOW);

                    ((TextView) view.findViewById(R.id.date)).setTextColor(isChecked ?
                            getResources().getColor(android.R.color.secondary_text_dark) : Color.YELLOW);

                    refreshUninstallButton();
                } else {

                    // Single mode: setting uninstallPkg makes onActivityResult take the single
                    // branch and reload once the package is gone.
                    if (appInfo != null) {
                        successCount = 0;
                        uninstallPkg = appInfo.packageName;
                        uninstallApp(appInfo);
                    }
                }
            }
        });

        // Starts empty; rows arrive later through setInput in refreshList.
        adapter = new POJOListAdapter<AppInfo>(this, R.layout.entry, Collections.<AppInfo>emptyList()) {

            private final NumberFormat sizeFormat = new DecimalFormat("0.00");

            @Override
            protected View newView(final ViewGroup parent, final int position) {

                final View view = super.newView(parent, position);

                final ViewHolder holder = new ViewHolder();
                holder.nameText = view.findViewById(R.id.name);
                holder.nameText.setTextColor(Color.WHITE);
                holder.iconView = view.findViewById(R.id.icon);
                holder.sizeText = view.findViewById(R.id.size);
                holder.dateText = view.findViewById(R.id.date);
                holder.sdView = view.findViewById(R.id.sd);

                view.setTag(holder);

                return view;
            }


            @Override
            protected void bindView(final View view, final Context context, final AppInfo appInfo) {

                final ViewHolder holder = (ViewHolder) view.getTag();

                String label = appInfo.labelName;
                if (appInfo.versionName != null && appInfo.versionName.length() > 0) {
                    label += " " + appInfo.versionName;
                }
                holder.nameText.setText(label);
                final Drawable icon = getDAO().getIcon(BaseActivity.this, appInfo);
                if (icon != null) {
                    holder.iconView.setImageDrawable(icon);
                }
                holder.sizeText.setText(lengthToSize(appInfo.size));
                holder.dateText.setText(appInfo.date);

                if (appInfo.onSDCard) {
                    holder.sdView.setVisibility(View.VISIBLE);
                } else {
                    holder.sdView.setVisibility(View.GONE);
                }

                // Colors are reapplied on every bind because views are reused; outside batch mode
                // the checked color is never used.
                final int defaultColor = getResources().getColor(android.R.color.secondary_text_dark);
                if (batchMode) {
                    final boolean isChecked = checkedApps.contains(appInfo);

                    holder.nameText.setTextColor(isChecked ? Color.YELLOW : Color.WHITE);
                    holder.dateText.setTextColor(isChecked ? Color.YELLOW : defaultColor);
                    holder.sizeText.setTextColor(isChecked ? Color.YELLOW : defaultColor);

                } else {
                    holder.nameText.setTextColor(Color.WHITE);
                    holder.dateText.setTextColor(defaultColor);
                    holder.sizeText.setTextColor(defaultColor);
                }

            }

            final class ViewHolder {
                ImageView iconView;
                TextView nameText;
                ImageView sdView;
                TextView sizeText;
                TextView dateText;
            }

            // Takes a whole-KB string as stored by updateAppInfo: "512" gives "512KB", "2048"
            // gives 2048/1024 = "2.00MB", "1048576" gives 1024MB, at least 1000, so "1.00GB"; text
            // that does not parse is returned with "KB" added.
            String lengthToSize(final String s) {

                try {
                    final double size = Double.parseDouble(s);
                    if (size >= 1000D) {

                        final double sizeInMB = size / 1024D;
                        if (sizeInMB >= 1000D) {
                            return sizeFormat.format(sizeInMB / 1024D) + "GB";
                        }
                        return sizeFormat.format(sizeInMB) + "MB";
                    }
                    return s + "KB";
                } catch (Throwable e) {
                    return s + "KB";
                }
            }

        };
        listView.setAdapter(adapter);

        registerForContextMenu(listView);

        // Returning false lets the long press go on to open the context menu for selectedApp; if
        // the item can't be read, selectedApp is cleared and true consumes the press so no menu
        // opens.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
                try {
                    selectedApp = (AppInfo) adapter.getItemAtPosition(position);
                    return false;
                } catch (Throwable e) {
                    selectedApp = null;
                    return true;
                }
            }
        });

        uninstallBtn = findViewById(R.id.uninstallSelect);
        uninstallBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // No checks shows a toast; one check takes the single path, so its result reloads
                // directly; more start the batch loop from uninstallIndex.
                if (checkedApps.size() == 0) {
                    Toast.makeText(BaseActivity.this, R.string.noAppSelected, Toast.LENGTH_SHORT).show();
                } else if (checkedApps.size() == 1) {
                    successCount = 0;
                    final AppInfo appInfo = checkedApps.get(0);
                    if (appInfo != null) {
                        uninstallPkg = appInfo.packageName;
                        uninstallApp(appInfo);
                    }
                } else {
                    successCount = 0;
                    iterateUninstall();
                }
            }
        });

        batchMode = sp.getBoolean(Constants.PREF_BATCH_MODE, true);

        // First run (PREF_INIT unset): the full load runs on a new thread behind a non-cancelable
        // progress dialog; later starts load through onResume instead.
        if (!sp.getBoolean(Constants.PREF_INIT, false)) {

            initializing = true;

            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.init);
            progressDialog.setMessage(getResources().getText(R.string.initDesc));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);

            progressDialog.show();

            (new Thread() {
                @Override
                public void run() {

                    // Loads with progress messages and forced update, writing filteredInfos from
                    // this thread; MSG_FINISHED shows it on the UI thread.
                    filteredInfos = initAppInfos(true, true);

                    // Saved only after the load returns, so a process that dies mid-load goes
                    // through the first-run path again.
                    sp.edit().putBoolean(Constants.PREF_INIT, true).apply();
                    final Message m = new Message();
                    m.what = MSG_FINISHED;
                    handler.sendMessage(m);
                }
            }).start();
        }
    }

    @SuppressLint("DefaultLocale")
    public void onSearch(final String s) {
        if (appInfos == null) return;

        List<AppInfo> tmpList = new ArrayList<AppInfo>();

        if (s.length() == 0) {
            tmpList.addAll(appInfos);
        } else {
            for (AppInfo i : appInfos) {
                if (i.labelName.toLowerCase().contains(s.toLowerCase())) {
                    tmpList.add(i);
                } else {
                    checkedApps.remove(i);
                }
            }
        }

        refreshList(tmpList);
        // The count on the button follows the apps that the filter just unchecked.
        refreshUninstallButton();
    }

    /**
     * Built on first use by whichever thread asks first; bindView and the loading code both use
     * it.
     */
    private UninstDAO getDAO() {
        if (dao == null) {
            dao = new UninstDAO(helper);
        }

        return dao;
    }

    @Override
    protected void onResume() {

        super.onResume();

        batchMode = sp.getBoolean(Constants.PREF_BATCH_MODE, true);

        if (!initializing) {
            refreshVisuals();
        }
    }

    /**
     * Shows the hint for the current mode at most once per mode per activity instance.
     */
    private void showToast() {

        if (batchMode) {
            if (!batchShown) {
                Toast.makeText(this, R.string.batchToast, Toast.LENGTH_SHORT).show();
                batchShown = true;
            }
        } else {
            if (!singleShown) {
                Toast.makeText(this, R.string.singleToast, Toast.LENGTH_SHORT).show();
                singleShown = true;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        //Only when the uninstallation has succeeded should we update the list.
        switch (requestCode) {
            case REQUEST_UNINSTALL:
                boolean isAppUninstalled;
                // Batch branch, because iterateUninstall nulled uninstallPkg. For three checked
                // apps: the button launches index 0 and sets the index to 1; results launch 1 and
                // 2, raising it to 3; the fourth result finds 3 not below 3, resets it to 0 and
                // the batch finishes.
                if (batchMode && TextUtils.isEmpty(uninstallPkg)) {

                    isAppUninstalled = false;
                    if (!TextUtils.isEmpty(iteratePkg)) {
                        try {
                            final PackageManager pm = getPackageManager();
                            pm.getApplicationInfo(iteratePkg, 0);
                        } catch (NameNotFoundException e) {
                            isAppUninstalled = true;
                        }
                    } else {
                        isAppUninstalled = true;
                    }

                    if (isAppUninstalled) {
                        successCount++;
                    }

                    iterateUninstall();
                    if (uninstallIndex == 0) { //uninstallation complete
                        onBatchUninstallFinished(successCount);
                    }
                } else {
                    // Single branch: reload with update only when the package has really gone, so
                    // a cancelled uninstall leaves the list alone.
                    isAppUninstalled = false;
                    if (!TextUtils.isEmpty(uninstallPkg)) {
                        try {
                            final PackageManager pm = getPackageManager();
                            pm.getApplicationInfo(uninstallPkg, 0);
                        } catch (NameNotFoundException e) {
                            isAppUninstalled = true;
                        }
                    } else {
                        isAppUninstalled = true;
                    }

                    if (isAppUninstalled) {
                        asyncInitAppInfos(true, false, true); //hope to reload information here
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Hook called when a batch has run through all checked apps; by default it reloads only if at
     * least one package was removed.
     */
    protected void onBatchUninstallFinished(final int successCount) {
        if (successCount > 0) {
            asyncInitAppInfos(true, false, true); //hope to reload information here
        }
    }

    /**
     * Launches the delete screen for the next checked app and advances the index, or resets the
     * index to 0 when none are left; onActivityResult calls it again after each result.
     */
    private void iterateUninstall() {
        if (checkedApps.size() > uninstallIndex) {
            uninstallPkg = null;
            final AppInfo appInfo = checkedApps.get(uninstallIndex);
            if (appInfo != null) {
                iteratePkg = appInfo.packageName;
            }
            uninstallApp(appInfo);
            uninstallIndex++;
        } else {
            uninstallIndex = 0;
        }
    }

    /**
     * Sends ACTION_DELETE with a package: URI to the system; if no activity handles it the error
     * message is shown as a toast. A null app does nothing.
     */
    private void uninstallApp(final AppInfo appInfo) {

        if (appInfo != null) {
            final Uri packageUri = Uri.parse("package:" + appInfo.packageName);
            final Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
            try {
                startActivityForResult(intent, REQUEST_UNINSTALL);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {

        if (selectedApp != null) {
            final Drawable icon = getDAO().getIcon(this, selectedApp);

            String label = selectedApp.labelName;
            if (selectedApp.versionName != null && selectedApp.versionName.length() > 0) {
                label += " " + selectedApp.versionName;
            }

            final View header = LayoutInflater.from(this).inflate(R.layout.menu_title, null, false);
            ((TextView) header.findViewById(R.id.name)).setText(label);
            final ImageView iconView = header.findViewById(R.id.icon);
            if (icon != null) {
                iconView.setImageDrawable(icon);
            }
            menu.setHeaderView(header);
            menu.add(Menu.NONE, UNINSTALL_ID, Menu.NONE, R.string.uninstall);
            menu.add(Menu.NONE, LAUNCH_ID, Menu.NONE, R.string.launch);
            menu.add(Menu.NONE, DETAILS_ID, Menu.NONE, R.string.details);
            menu.add(Menu.NONE, SEARCH_GOOGLE_PLAY, Menu.NONE, R.string.searchGooglePlay);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        if (selectedApp != null) {

            switch (item.getItemId()) {
                case UNINSTALL_ID:
                    successCount = 0;
                    uninstallPkg = selectedApp.packageName;
                    uninstallApp(selectedApp);
                    return true;
                case LAUNCH_ID:
                    // Apps without a launchable activity give a null intent, which shows the
                    // cannotLaunch text formatted with the app's label.
                    Intent launchIntent = null;
                    try {
                        launchIntent = getPackageManager().getLaunchIntentForPackage(selectedApp.packageName);
                    } catch (Throwable ignore) {
                    }

                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    } else {
                        Toast.makeText(this, MessageFormat.format(getString(R.string.cannotLaunch), selectedApp.labelName), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                case DETAILS_ID:
                    // First tries the settings component by explicit class name with both extras,
                    // then the standard app-details settings action; any later failure shows its
                    // message if it has one.
                    try {
                        Intent detailsIntent = new Intent(Intent.ACTION_VIEW);
                        detailsIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                        detailsIntent.putExtra("pkg", selectedApp.packageName);
                        detailsIntent.putExtra("com.android.settings.ApplicationPkgName", selectedApp.packageName);
                        startActivity(detailsIntent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            Intent detailsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            detailsIntent.setData(Uri.parse("package:" + selectedApp.packageName));
                            startActivity(detailsIntent);
                        } catch (Throwable notIgnore) {
                            final String msg = notIgnore.getMessage();
                            if (!TextUtils.isEmpty(msg)) {
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case SEARCH_GOOGLE_PLAY:
                    // Opens the store page for the package, then a store search by package name,
                    // then a toast when neither can be handled.
                    Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
                    googlePlayIntent.setData(Uri.parse("market://details?id=" + selectedApp.packageName));

                    try {
                        startActivity(googlePlayIntent);
                    } catch (ActivityNotFoundException e) {
                        Intent searchIntent = new Intent(Intent.ACTION_VIEW);
                        searchIntent.setData(Uri.parse("market://search?q=pname:" + selectedApp.packageName));
                        try {
                            startActivity(searchIntent);
                        } catch (ActivityNotFoundException notIgnore) {
                            Toast.makeText(this, R.string.googlePlay, Toast.LENGTH_SHORT).show();
                        }
                    }

                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Starts a non-forced load with progress and updates the button text and visibility.
     */
    private void refreshVisuals() {
        asyncInitAppInfos(true, false, false);
        refreshUninstallButton();
    }

    /**
     * Shows the uninstallSelect text, with " (3)" added when three apps are checked; the button
     * appears only in batch mode and the divider, if the layout has one, only outside it.
     */
    private void refreshUninstallButton() {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.uninstallSelect));

        if (checkedApps.size() > 0) {
            builder.append(" (");
            builder.append(checkedApps.size());
            builder.append(")");
        }

        uninstallBtn.setText(builder.toString());

        uninstallBtn.setVisibility(batchMode ? View.VISIBLE : View.GONE);

        final View buttonDivider = findViewById(R.id.buttonDivider);
        if (buttonDivider != null) {
            buttonDivider.setVisibility(batchMode ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A null list, as initAppInfos returns when it skips loading, keeps the current filteredInfos
     * and just redraws it.
     */
    private void refreshList(final List<AppInfo> infos) {
        if (infos != null) {
            filteredInfos = infos;
        }
        if (filteredInfos != null) {
            adapter.setInput(filteredInfos);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs initAppInfos on the thread pool; the spinner dialog shows only if progress is asked for
     * and the load is forced or nothing has loaded yet, e.g. (true, false, false) after a load
     * shows none and dismisses any left open.
     */
    protected final void asyncInitAppInfos(final boolean progress, final boolean increaseProgress, final boolean withUpdate) {

        final boolean dummyProgress = progress && (withUpdate || appInfos == null);

        (new AsyncTask<Void, Void, List<AppInfo>>() {

            @Override
            protected void onPreExecute() {

                if (dummyProgress) {
                    if (dummyProgressDialog == null) {
                        dummyProgressDialog = new DummyProgressDialog(BaseActivity.this);
                    }
                    try {
                        dummyProgressDialog.show();
                    } catch (Throwable ignore) {
                    }
                } else {
                    if (dummyProgressDialog != null) {
                        try {
                            dummyProgressDialog.dismiss();
                        } catch (Throwable ignore) {
                        }
                    }
                }
            }

            @Override
            protected List<AppInfo> doInBackground(final Void... params) {
                // increaseProgress decides whether progress messages are sent; callers here pass
                // false, as only the first-run dialog reads them.
                return initAppInfos(increaseProgress, withUpdate);
            }

            @Override
            protected void onPostExecute(final List<AppInfo> infos) {

                // Runs on the UI thread, so filteredInfos and the adapter change there.
                refreshList(infos);
                refreshUninstallButton();

                try {
                    if (dummyProgressDialog != null) {
                        dummyProgressDialog.dismiss();
                    }
                } catch (Throwable ignore) {
                }

                showToast();
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Synchronized because the first-run thread and several AsyncTasks on the thread pool can all
     * call this; it also replaces appInfos, which must not interleave, and has the UI thread
     * rebuild checkedApps.
     */
    private synchronized List<AppInfo> initAppInfos(final boolean progress, final boolean withUpdate) {

        // With no forced update and a list already loaded this skips the work and returns null,
        // which refreshList treats as keep the current list.
        if (!withUpdate && appInfos != null) {
            return null;
        }

        final List<PackageInfo> packages = getInstalledPackages();
        final List<PackageInfo> userPackages = new ArrayList<PackageInfo>();

        // Only packages without FLAG_SYSTEM are listed, so system apps never appear.
        for (final PackageInfo info : packages) {
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                userPackages.add(info);
            }
        }

        // The new list is sorted and filtered while it is still this thread's own, and shared only
        // then: the UI thread searches and sorts appInfos meanwhile.
        final List<AppInfo> loadedInfos = getAppInfos(userPackages, progress);
        try {
            Collections.sort(loadedInfos, comparator);
        } catch (Throwable e) {
            getDebug().submit("Error when sorting apps: ", e);
        }
        final List<AppInfo> infos = new ArrayList<AppInfo>();

        // The same case-insensitive rule as onSearch, so a reload keeps the query typed in the
        // search box.
        final String filterText = getSearchText();

        if (filterText.length() > 0) {
            for (final AppInfo appInfo : loadedInfos) {
                if (appInfo.labelName.toLowerCase().contains(filterText.toLowerCase())) {
                    infos.add(appInfo);
                }
            }
        } else {
            infos.addAll(loadedInfos);
        }
        appInfos = loadedInfos;

        // Taps change checkedApps on the UI thread, so it is carried over there, ahead of the
        // list's refresh, and a tap made during the load is kept.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The reloaded list holds other AppInfo objects than the checked ones, so matching
                // goes by package name; packages no longer installed drop out of the checks.
                final Set<String> checkedPackageNames = new HashSet<String>();
                for (final AppInfo appInfo : checkedApps) {
                    checkedPackageNames.add(appInfo.packageName);
                }

                checkedApps.clear();
                try {
                    for (final AppInfo appInfo : loadedInfos) {
                        if (checkedPackageNames.contains(appInfo.packageName)) {
                            checkedApps.add(appInfo);
                        }
                    }
                } catch (Throwable e) {
                    getDebug().submit("Error when restoring checked list: ", e);
                }
            }
        });

        return infos;
    }

    /**
     * Before the options menu is created there is no search view, so no filter is applied.
     */
    private String getSearchText() {
        if (searchView == null) {
            return "";
        } else {
            return searchView.getQuery().toString();
        }
    }

    /**
     * Sends the package count for the progress maximum, then walks the packages against the DAO's
     * cached rows keyed by package name: a row with the same versionCode is reused unchanged, one
     * with another versionCode is refreshed with a new icon, and a missing one is added.
     */
    private List<AppInfo> getAppInfos(final List<PackageInfo> packages, final boolean progress) {

        if (progress) {
            final Message m = new Message();
            m.what = MSG_LOAD_APP;
            m.arg1 = packages.size();
            handler.sendMessage(m);
        }

        final Map<String, AppInfo> appInfoMap = getDAO().getAppInfos();
        final List<AppInfo> appInfos = new ArrayList<AppInfo>();

        for (final PackageInfo info : packages) {
            AppInfo appInfo;

            if ((appInfo = appInfoMap.get(info.packageName)) != null) {
                if (appInfo.versionCode != info.versionCode) {
                    updateAppInfo(appInfo, info);
                    final Drawable icon = ImageUtils.loadAppIcon(this, info);
                    getDAO().updateAppInfo(appInfo, icon);
                }
            } else {
                appInfo = new AppInfo();
                updateAppInfo(appInfo, info);
                final Drawable icon = ImageUtils.loadAppIcon(this, info);
                getDAO().addAppInfo(appInfo, icon);
            }

            // Only ever set true here, from the package's external-storage flag.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                appInfo.onSDCard = true;
            }

            appInfos.add(appInfo);

            if (progress) {
                final Message m = new Message();
                m.what = MSG_INCREASE_PROGRESS;
                handler.sendMessage(m);
            }
        }

        // What is left after removing the objects just reused are cached apps not installed as
        // user apps now; they are deleted from the store. Reused objects came from this map, so
        // they match even if AppInfo keeps default equality.
        final Collection<AppInfo> infosToDelete = appInfoMap.values();
        infosToDelete.removeAll(appInfos);

        if (!infosToDelete.isEmpty()) {
            deleteAppInfos(infosToDelete);
        }

        return appInfos;
    }

    private List<PackageInfo> getInstalledPackages() {

        final PackageManager pm = getPackageManager();

        try {
            return pm.getInstalledPackages(0);
        } catch (final Throwable e) {
            // Fall back to listing packages through the package manager shell command.
            final List<PackageInfo> specialPackages = new ArrayList<PackageInfo>();

            BufferedReader reader = null;
            Process process = null;

            try {
                // Any failure here stops reading, and the packages gathered so far are returned,
                // possibly none.
                process = Runtime.getRuntime().exec("pm list packages");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A line like "package:com.example.app" gives the name after the first colon;
                    // a line with no colon gives indexOf -1, so the whole line is used.
                    specialPackages.add(pm.getPackageInfo(line.substring(line.indexOf(':') + 1), 0));
                }
                process.waitFor();
            } catch (final Throwable ignore) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Throwable ignore) {
                    }
                }
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Throwable ignore) {
                    }
                }
            }
            return specialPackages;
        }
    }

    /**
     * Removes each given app's cached row through the DAO.
     */
    private void deleteAppInfos(final Collection<AppInfo> appInfos) {
        for (final AppInfo appInfo : appInfos) {
            getDAO().deleteAppInfo(appInfo);
        }
    }

    /**
     * Size is the APK file length in whole KB, e.g. 1,572,864 bytes gives "1536", shown as
     * "1.50MB"; the date is the APK's last-modified time in the shared format.
     */
    private void updateAppInfo(final AppInfo appInfo, final PackageInfo info) {

        appInfo.packageName = info.packageName;
        appInfo.versionCode = info.versionCode;
        appInfo.labelName = getPackageManager().getApplicationLabel(info.applicationInfo).toString();
        final File file = new File(info.applicationInfo.sourceDir);
        appInfo.size = Long.toString(file.length() / 1024);
        appInfo.date = dateFormat.format(new Date(file.lastModified()));
        appInfo.versionName = info.versionName;
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuItem sortItem = menu.add(Menu.NONE, SORT_ITEM_ID, Menu.NONE, R.string.sort);
        sortItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(final MenuItem item) {
                final View titleView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.dialog_title, null, false);
                ((TextView) titleView.findViewById(R.id.name)).setText(R.string.sort);
                new AlertDialog.Builder(BaseActivity.this).setCustomTitle(titleView)
                        .setSingleChoiceItems(R.array.sort_types, sort_type,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int item) {
                                        // Picking the current choice only closes the dialog.
                                        // Otherwise the choice is saved, appInfos is sorted in
                                        // place and a sorted copy of the shown list replaces it;
                                        // if nothing has loaded yet, sorting null throws and the
                                        // error is logged.
                                        if (item != sort_type) {
                                            sort_type = item;
                                            sp.edit().putInt(Constants.PREF_SORT, sort_type).apply();
                                            dialog.dismiss();

                                            try {
                                                Collections.sort(appInfos, comparator);
                                                List<AppInfo> infosCopy = new ArrayList<AppInfo>();
                                                if (filteredInfos != null) {
                                                    infosCopy.addAll(filteredInfos);
                                                }
                                                Collections.sort(infosCopy, comparator);
                                                refreshList(infosCopy);
                                            } catch (Throwable e) {
                                                getDebug().submit("Error when changing sort type: ", e);
                                            }
                                        } else {
                                            dialog.dismiss();
                                        }
                                    }
                                }
                        ).create().show();
                return true;
            }
        });
        menu.add(Menu.NONE, BATCH_ITEM_ID, 1, R.string.batchMode).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(final MenuItem item) {
                        // Toggling clears all checks so none carry over into the other mode.
                        batchMode = !batchMode;
                        sp.edit().putBoolean(Constants.PREF_BATCH_MODE, batchMode).apply();
                        checkedApps.clear();
                        refreshVisuals();
                        // The action bar keeps its menu; this has onPrepareOptionsMenu retitle the item.
                        invalidateOptionsMenu();
                        return true;
                    }
                });
        menu.add(Menu.NONE, SETTINGS_ITEM_ID, 2, R.string.preferences).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(final MenuItem item) {

                        final Intent intent = new Intent();
                        intent.setClass(BaseActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);

        // The search item comes from R.menu.options_menu; without an action view it is hidden and
        // no filtering is possible.
        final MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();

        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String s) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String s) {
                    // Each change of the query text refilters at once; submit does nothing more.
                    onSearch(s);
                    return true;
                }
            });
        } else {
            searchItem.setVisible(false);
        }

        searchItem.setIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.search : R.drawable.query);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem menuItem = menu.findItem(BATCH_ITEM_ID);
        if (menuItem != null) {
            menuItem.setTitle(batchMode ? R.string.singleMode : R.string.batchMode);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            helper.close();
        }
    }

    /**
     * Shows the notification only when that option is on in the default shared preferences.
     */
    private void showNotification() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.PREF_SHOW_NOTIFICATION, false)) {
            NotifyUtils.showNotification(this);
        }
    }

    private Debug debug;

    /**
     * Built once through createDebug, which subclasses may override.
     */
    private Debug getDebug() {
        if (debug == null) {
            debug = createDebug();
        }
        return debug;
    }

    protected Debug createDebug() {
        return new Debug();
    }

    /**
     * Reads sort_type on every comparison, so the one comparator follows the current choice;
     * unknown values sort by name ascending, and name order ignores case.
     */
    private Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
        public int compare(AppInfo a, AppInfo b) {
            switch (sort_type) {
                case Constants.NAME_ASCEND:
                default:
                    return a.labelName.toLowerCase().compareTo(b.labelName.toLowerCase());
                case Constants.DATE_ASCEND:
                case Constants.DATE_DESCEND:
                    // Dates have day precision only, so apps from the same day compare equal; a
                    // parse failure is logged and also counts as equal. Both paths return, so
                    // control never falls into the size cases.
                    try {
                        Date aDate = dateFormat.parse(a.date);
                        Date bDate = dateFormat.parse(b.date);
                        if (aDate == null || bDate == null) {
                            return 0;
                        } else {
                            return sort_type == Constants.DATE_ASCEND ? aDate.compareTo(bDate) : bDate.compareTo(aDate);
                        }
                    } catch (Throwable e) {
                        getDebug().submit("Error when compare date: ", e);
                        return 0;
                    }
                // Sizes are whole-KB strings from updateAppInfo, decoded to Long and compared as
                // numbers, not as text.
                case Constants.SIZE_ASCEND:
                    return Long.decode(a.size).compareTo(Long.decode(b.size));
                case Constants.SIZE_DESCEND:
                    return Long.decode(b.size).compareTo(Long.decode(a.size));
                case Constants.NAME_DESCEND:
                    return b.labelName.toLowerCase().compareTo(a.labelName.toLowerCase());
            }
        }
    };
}
