/*
 * Logs error messages under the shared tag. submit just delegates to error, which drops null
 * messages silently.
 */
package com.renvavik.hexise.uninst.core;

import android.util.Log;

public class Debug {

    public void submit(String message, Throwable throwable) {
        error(message, throwable);
    }

	public final void error(String msg, Throwable exception) {
		if(msg == null) return;
		
		if(exception == null) {
			Log.e(Constants.TAG, msg);
		}
		else {
			Log.e(Constants.TAG, msg, exception);
		}

	}

}
