package com.renvavik.hexise.uninst.core;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A bare spinner shown while BaseActivity loads the list from the cache; the load has no known
 * length, so the bar is indeterminate.
 */
public class DummyProgressDialog extends Dialog {

    public DummyProgressDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
    }

}
