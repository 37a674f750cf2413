/*
 * Tells whether the running app, or the process calling into it, holds the INTERNET permission.
 */
package com.pririria.adlocus.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtil {
	public static boolean hasInternetPermission(Context context) {
		return context.checkCallingOrSelfPermission("android.permission.INTERNET")
				== PackageManager.PERMISSION_GRANTED;
	}
}
