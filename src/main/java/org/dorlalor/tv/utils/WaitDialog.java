/*
 * A non-cancelable ProgressDialog that comes preset with a "Please wait..." message.
 */
package org.dorlalor.tv.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner shown while a request runs.
 */
public class WaitDialog extends ProgressDialog {

    public WaitDialog(Context context) {
        super(context);
        setMessage("Please wait...");
        setCancelable(false);
    }
}
