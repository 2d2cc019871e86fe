/*
 * Reads an app's version name, either for the running package or for an APK file on disk. Both
 * methods swallow errors: the first returns an empty string, and the second returns null when the
 * file is missing, lacks a ".apk" suffix or can't be parsed.
 */
package com.brivovia.payment.sdk.billing.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class PackageVersions {

	public static final String getVersionName(Context context) {
        // Stays "" if the package lookup throws, so callers get an empty string rather than an
        // exception.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return versionName;
    }
	
	public static final String getApkVersionName (Context context, String apkPath) {
		String versionName = null;
		try {
			File fileApk = new File(apkPath);
			// The suffix test is case-insensitive, so "Game.APK" passes too.
			if (fileApk.exists() && apkPath.toLowerCase().endsWith(".apk")) {
				PackageManager pm = context.getPackageManager();
				// Any exception here, including a failed parse, is caught below and leaves
				// versionName null.
				PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
				versionName = packageInfo.versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
}
