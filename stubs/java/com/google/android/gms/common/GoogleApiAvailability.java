package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base), which needs a
 * device's Play services. It answers as a device that has them, unless a test sets another
 * ConnectionResult code through setAvailability.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static int availability = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Tests only: the ConnectionResult code that isGooglePlayServicesAvailable answers. */
    public static void setAvailability(int connectionResult) {
        availability = connectionResult;
    }

    /**
     * The context is ignored: this gives the code last set, not the device's state.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    /** Missing, outdated or disabled Play services are what a user can mend from the dialog. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Servicios de Google Play")
                .setMessage("Esta aplicaci\u00F3n necesita los servicios de Google Play (c\u00F3digo " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
