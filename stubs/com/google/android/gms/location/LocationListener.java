// Stand-in for Google Play services' LocationListener. No Google services.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
