// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): Play
// services answer that they are available, so there is never an error to fix.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
		return false;
	}
}
