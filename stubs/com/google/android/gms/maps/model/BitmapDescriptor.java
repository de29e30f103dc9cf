// Stand-in for Google Maps' BitmapDescriptor: names the drawable resource of a marker icon. No Google services.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "resource 0x" + Integer.toHexString(resourceId);
    }
}
