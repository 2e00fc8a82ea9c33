// Stand-in for Google Play services' availability check, which Maven Central doesn't serve:
// the services count as present unless a test sets another result.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    /** The check's answer, a ConnectionResult code. */
    public static int result = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        return result;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services no disponible").create();
    }
}
