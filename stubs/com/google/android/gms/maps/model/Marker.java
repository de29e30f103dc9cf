// Stand-in for Google Maps' Marker: a marker placed on a GoogleMap stand-in. No Google services.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final MarkerOptions options;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    @Override
    public String toString() {
        return "marker " + id + " at " + getPosition() + " title=" + getTitle() + " icon=" + options.getIcon();
    }
}
