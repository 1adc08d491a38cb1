/*
 * Holds one URL in static state shared by every caller in the process; it starts null and each set
 * replaces the previous value.
 */
package com.lorvera.android.tools;

public class LorveraUrlRecorder {

    private static String loadedUrl = null;

    public static void setLoadedUrl(String url) {
        loadedUrl = url;
    }

    public static String getLoadedUrl() {
        return loadedUrl;
    }
}
