package com.lordara.urlimageviewhelper;

/**
 * Shared constants; HONEYCOMB holds the numeric API level so it can be compared with SDK_INT.
 */
public interface Constants {
    public static final int HONEYCOMB = 11;
    public static final String LOGTAG = "UrlImageViewHelper";
    public static final boolean LOG_ENABLED = false;
}
