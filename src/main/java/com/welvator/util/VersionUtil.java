/*
 * Reads the app's own package info for its version code and name.
 */
package com.welvator.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/** The app's versionCode and versionName from its package info. */
public class VersionUtil {

	private static PackageInfo info(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			// Any failure is rethrown unchecked, so both getters declare no exceptions.
			throw new RuntimeException(e);
		}
	}

	public static int getVersionCode(Context context) {
		return info(context).versionCode;
	}

	public static String getVersionName(Context context) {
		return info(context).versionName;
	}
}
