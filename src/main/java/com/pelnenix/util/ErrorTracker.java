/*
 * Reads the build SHA string that the app's manifest stores as application meta-data.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ErrorTracker {
    /**
     * The build SHA is carried by the manifest's "build_sha" meta-data. Null when it is missing.
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            // Without GET_META_DATA the metaData bundle is left unfilled; an unknown package name
            // also yields null.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("build_sha");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
