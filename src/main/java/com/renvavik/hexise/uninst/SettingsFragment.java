/*
 * Builds the settings screen in code when the fragment is created. It has a notification category
 * only where NotifyUtils allows it, an ad-free category unless the running package is the pro one,
 * and an about category. The notification checkbox is stored under PREF_SHOW_NOTIFICATION and
 * posts or cancels the ongoing notification as soon as it changes. The about entry opens
 * AboutDialog, which reads the app label and version from PackageManager and offers store buttons.
 * Each store launch tries several view intents in turn and ends with a toast when none can be
 * started.
 */
package com.renvavik.hexise.uninst;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renvavik.hexise.uninst.core.Constants;
import com.renvavik.hexise.uninst.core.NotifyUtils;
import com.renvavik.hexise.uninst.lib.R;

import java.text.MessageFormat;
import java.util.Calendar;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Inner rather than static because its button handlers call the enclosing fragment's
     * startActivity, which Dialog lacks, so the fragment must still be attached when a button is
     * pressed.
     */
    public class AboutDialog extends AlertDialog {

        /**
         * Filled by createContents from the package's label. It stays null if the package lookup
         * fails, and MessageFormat then renders it as the text null.
         */
        private String appName;

        public AboutDialog(Context context) {
            super(context);

            // The positive button opens the store page for this app's own package.
            setButton(DialogInterface.BUTTON_POSITIVE,
                    context.getString(R.string.rate),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            searchInGooglePlay(getContext().getPackageName());
                        }
                    });

            // The negative button opens a publisher search, falls back to a developer page on any
            // exception, and shows a toast if that fails too.
            setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.more),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://market.android.com/search?q=pub:\"Example Studio\""));
                                startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("http://play.google.com/store/apps/developer?id=Example+Studio"));
                                    startActivity(intent);
                                } catch (Throwable t) {
                                    Toast.makeText(getContext(), R.string.googlePlay, Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    });
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Must run before the title is formatted, because it is what assigns appName.
            View view = createContents();
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setView(view);

            String title = MessageFormat.format(getContext().getResources().getString(R.string.aboutApp), appName);
            // Custom title layout whose name text view carries the formatted title instead of the
            // default dialog title.
            view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_title, null, false);
            TextView textView = view.findViewById(R.id.name);
            textView.setText(title);
            setCustomTitle(view);
            setIcon(android.R.drawable.ic_dialog_info);

            // Called last so AlertDialog builds its layout with the view, title and icon already
            // set.
            super.onCreate(savedInstanceState);
        }

        protected View createContents() {
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.about, null, false);

            TextView versionTextView = contentView.findViewById(R.id.versionText);

            try {
                PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),
                        0);
                appName = getContext().getPackageManager().getApplicationLabel(
                        packageInfo.applicationInfo).toString();
                versionTextView.setText("Ver. " + packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(Constants.TAG, "package not found");
            }

            TextView copyrightTextView = contentView.findViewById(R.id.copyrightText);

            Calendar calendar = Calendar.getInstance();
            final int currentYear = calendar.get(Calendar.YEAR);
            String range = currentYear > 2016 ? "2009~" + currentYear : "2009~2016";
            copyrightTextView.setText("© " + range + " Example Studio");

            return contentView;
        }


        /**
         * Tries, in order, a store details URI, a store search by package name, then a web details
         * page. Only ActivityNotFoundException moves past the first two steps, and any failure of
         * the last shows a toast.
         */
        private void searchInGooglePlay(String packageName) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // open details page by package id
                intent.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // search with package id
                intent.setData(Uri.parse("market://search?q=pname:" + packageName));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e1) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));

                    try {
                        startActivity(intent);
                    } catch (Throwable t) {
                        Toast.makeText(getContext(), R.string.googlePlay, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }

    /**
     * Package name of the paid build. Running as that package hides the ad-free category, and the
     * category's store links target it.
     */
    private static final String PRO_VERSION = "com.draravel.uninst.pro";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses a hierarchy built in code; no XML preference resource is involved.
        setPreferenceScreen(createPreferenceHierarchy());
    }

    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());

        // show notification
        if (NotifyUtils.canShowNotification()) {
            PreferenceCategory inlinePrefCat = new PreferenceCategory(getActivity());
            inlinePrefCat.setTitle(R.string.notification);
            root.addPreference(inlinePrefCat);

            CheckBoxPreference showNotify = new CheckBoxPreference(getActivity());
            showNotify.setKey(Constants.PREF_SHOW_NOTIFICATION);
            showNotify.setTitle(R.string.showNotification);
            showNotify.setSummary(R.string.showNotificationDesc);
            // Starts unchecked when no value has been stored yet.
            showNotify.setDefaultValue(false);
            showNotify.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the new checked state; equals treats null or a non-Boolean value
                    // as off.
                    if (Boolean.TRUE.equals(newValue)) {
                        NotifyUtils.showNotification(getActivity());
                    } else {
                        NotifyUtils.clearNotification(getActivity());
                    }

                    // Returning true accepts the change, so the checkbox updates and stores it.
                    return true;
                }
            });
            inlinePrefCat.addPreference(showNotify);
        }

        // ad-free version, shown unless this is already the pro package
        if (!getActivity().getPackageName().equals(PRO_VERSION)) {
            PreferenceCategory inlinePrefCat = new PreferenceCategory(getActivity());
            inlinePrefCat.setTitle(R.string.adfree);
            root.addPreference(inlinePrefCat);
            // Overrides onClick to open the store for the pro package with the same three-step
            // fallback as searchInGooglePlay; startActivity resolves to the enclosing fragment.
            Preference adfree = new Preference(getActivity()) {
                @Override
                protected void onClick() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // open details page by package id
                        intent.setData(Uri.parse("market://details?id=" + PRO_VERSION));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // search with package id
                        intent.setData(Uri.parse("market://search?q=pname:" + PRO_VERSION));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e1) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + PRO_VERSION));

                            try {
                                startActivity(intent);
                            } catch (Throwable t) {
                                Toast.makeText(getContext(), R.string.googlePlay, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            };
            adfree.setTitle(R.string.adfreeTitle);
            adfree.setSummary(R.string.downloadAdfree);
            inlinePrefCat.addPreference(adfree);
        }


        // about
        PreferenceCategory inlinePrefCat = new PreferenceCategory(getActivity());
        inlinePrefCat.setTitle(R.string.about);
        root.addPreference(inlinePrefCat);
        Preference about = new Preference(getActivity(), null) {
            @Override
            protected void onClick() {
                // Skips the dialog when the fragment is detached, since the dialog needs an
                // activity context.
                if (getActivity() != null) {
                    new AboutDialog(getActivity()).show();
                }
            }
        };
        // The title formats aboutApp with the app_name string resource, whereas the dialog uses
        // the package label from PackageManager.
        about.setTitle(MessageFormat.format(getResources().getString(R.string.aboutApp),
                getResources().getString(R.string.app_name)));
        about.setSummary(R.string.aboutDesc);
        inlinePrefCat.addPreference(about);

        return root;
    }


}
