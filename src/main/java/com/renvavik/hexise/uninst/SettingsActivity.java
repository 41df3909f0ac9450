package com.renvavik.hexise.uninst;

import android.app.Activity;
import android.os.Bundle;

import com.renvavik.hexise.uninst.lib.R;

/**
 * Hosts SettingsFragment, opened from BaseActivity's preferences menu item.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // A recreated activity gets its fragment back from the saved state, so it is added once.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_frame, new SettingsFragment()).commit();
        }
    }

}
