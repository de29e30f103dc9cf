/*
 * Converts a Google Play services connection result code into a user-facing message from the app's
 * string resources. The class holds only this static lookup and cannot be instantiated. Each known
 * code maps to its own string, and every other code gets a generic unknown-error text.
 */
package com.pelterel.wificalling.location.geofence;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.pelterel.wificalling.R;

/**
 * Maps Google Play services connection result codes to error messages.
 */
public class LocationServiceErrorMessages {
    /**
     * Private so the class serves only as a holder for the static method.
     */
    private LocationServiceErrorMessages() {
    }

    /**
     * Returns the text for a Google Play services connection error code.
     *
     * @param context
     */
    public static String getErrorString(Context context, int errorCode) {
        // Strings come from the given context's resources, so they follow that context's locale.
        Resources mResources = context.getResources();
        String errorStr = "";

        // Each case breaks after its lookup, so exactly one string is assigned per code.
        switch (errorCode) {
        case ConnectionResult.SERVICE_MISSING:
            errorStr = mResources.getString(R.string.content_connection_error_missing);
            break;
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
        	errorStr = mResources.getString(R.string.content_connection_error_outdated);
        	break;
        case ConnectionResult.SERVICE_DISABLED:
        	errorStr = mResources.getString(R.string.content_connection_error_disabled);
        	break;
        case ConnectionResult.SIGN_IN_REQUIRED:
        	errorStr = mResources.getString(R.string.content_connection_error_sign_in_required);
        	break;
        case ConnectionResult.INVALID_ACCOUNT:
        	errorStr = mResources.getString(R.string.content_connection_error_invalid_account);
        	break;
        case ConnectionResult.RESOLUTION_REQUIRED:
        	errorStr = mResources.getString(R.string.content_connection_error_needs_resolution);
        	break;
        case ConnectionResult.NETWORK_ERROR:
        	errorStr = mResources.getString(R.string.content_connection_error_network);
        	break;
        case ConnectionResult.INTERNAL_ERROR:
        	errorStr = mResources.getString(R.string.content_connection_error_internal);
        	break;
        case ConnectionResult.SERVICE_INVALID:
        	errorStr = mResources.getString(R.string.content_connection_error_invalid);
        	break;
        case ConnectionResult.DEVELOPER_ERROR:
        	errorStr = mResources.getString(R.string.content_connection_error_misconfigured);
        	break;
        case ConnectionResult.LICENSE_CHECK_FAILED:
        	errorStr = mResources.getString(R.string.content_connection_error_license_check_failed);
        	break;
        // Codes not listed above, SUCCESS among them, fall here, so the method returns the
        // unknown-error string rather than an empty value.
        default:
        	errorStr = mResources.getString(R.string.content_connection_error_unknown);
        	break;
        }
        
        return errorStr;
    }
    
}
