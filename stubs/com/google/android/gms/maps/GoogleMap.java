// Stand-in for Google Maps' GoogleMap: keeps the camera, markers and circles put on it and redraws
// the SupportMapFragment stand-in's view. No Google services, no tiles.
// getMarkers/getCircles/getCameraTarget/getCameraZoom/isIndoorEnabled are stand-in-only.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private boolean indoorEnabled;
    private int nextId;
    View view;

    GoogleMap() {
    }

    /**
     * Returns nothing here; the library's method returns whether indoor maps could be enabled.
     */
    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        changed();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle("c" + nextId++, options);
        circles.add(circle);
        changed();
        return circle;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    private void changed() {
        if (view != null) {
            view.postInvalidate();
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("map camera " + cameraTarget + " zoom=" + cameraZoom);
        for (Marker m : markers) {
            s.append("; ").append(m);
        }
        for (Circle c : circles) {
            s.append("; ").append(c);
        }
        return s.toString();
    }
}
