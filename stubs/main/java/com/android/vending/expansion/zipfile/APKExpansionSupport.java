/*
 * Replacement for the APK-expansion zip library (not served by a registry): finds the app's main
 * expansion file where Google Play puts it.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

	/**
	 * Opens <external storage>/Android/obb/<package>/main.<mainVersion>.<package>.obb, or returns
	 * null when it does not exist. Patch files are not read.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
			throws IOException {
		String packageName = context.getPackageName();
		File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName
				+ "/main." + mainVersion + "." + packageName + ".obb");
		return file.exists() ? new ZipResourceFile(file) : null;
	}
}
