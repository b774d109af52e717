/*
 * Detects whether the premium key package is present and opens its store page. isInstalled
 * requires two checks to pass. The key package must share this app's signing certificate, and its
 * installer name must look like the Play store.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PostmanPremium {
	/**
	 * A missing key package yields SIGNATURE_UNKNOWN_PACKAGE rather than a match, so the first
	 * check alone returns false.
	 */
	public static boolean isInstalled(Context context) {
		//check if the postman premium key package is installed.
		PackageManager pm = context.getPackageManager();
		//the key package must be signed with the same certificate as this app
		//and must have been installed from the market.
		return pm.checkSignatures(context.getPackageName(), POSTMAN_PREMIUM_KEY_PACKAGE_NAME) == PackageManager.SIGNATURE_MATCH
				&& isAppInstalledViaMarket(pm);
	}

	private static boolean isAppInstalledViaMarket(PackageManager pm) {
		String installerPackage = pm.getInstallerPackageName(POSTMAN_PREMIUM_KEY_PACKAGE_NAME);
		// An installer name containing either marker passes; a null installer name fails.
		return installerPackage != null && (installerPackage.contains("com.google.") || installerPackage.contains("com.android.vending"));
	}

	private static final String POSTMAN_PREMIUM_KEY_PACKAGE_NAME = "com.ralvalix.apps.messageclient.postmanpremiumkey";

	public static void openOnGooglePlay(Activity activity) {
		try {
			// startActivity throws when no app handles the store scheme, and the web page is the
			// fallback.
			openMarketPlaceApp("market://details?id=com.ralvalix.apps.messageclient.postmanpremiumkey", activity);
		} catch (Exception e) {
			openMarketPlaceInBrowser("http://market.android.com/details?id=com.ralvalix.apps.messageclient.postmanpremiumkey", activity);
		}
	}

	private static void openMarketPlaceApp(String url, Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private static void openMarketPlaceInBrowser(String url, Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
