/*
 * Shared values: the Honeycomb API level, a log tag, and a logging switch set off.
 */
package com.lordara.urlimageviewhelper;

import android.os.Build;

public interface Constants {
    public static final int HONEYCOMB = Build.VERSION_CODES.HONEYCOMB;
    public static final String LOGTAG = "UrlImageViewHelper";
    public static final boolean LOG_ENABLED = false;
}
