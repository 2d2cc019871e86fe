/*
 * Writes debug and error messages to Android's log, every one under the single VastParser tag.
 */
package com.ralrelio.sdk;

import android.util.Log;

/**
 * XmlParser's logger: writes to Android's log.
 */
final class VastLog {

    private static final String TAG = "VastParser";

    static void debug(String message) {
        Log.d(TAG, message);
    }

    static void error(String message) {
        Log.e(TAG, message);
    }
}
