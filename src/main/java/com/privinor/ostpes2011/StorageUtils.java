/*
 * Holds static helpers for external storage; the private constructor keeps it from being
 * instantiated.
 */
package com.privinor.ostpes2011;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {
    }

    /** Whether external storage is mounted for writing. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
