// Stand-in for Google Maps' Circle: a circle placed on a GoogleMap stand-in. No Google services.
package com.google.android.gms.maps.model;

/**
 * Each getter reads the CircleOptions this circle holds, so later changes to those options show
 * here, unlike the Maps library, whose Circle keeps the values it was added with.
 */
public final class Circle {
    private final String id;
    private final CircleOptions options;

    public Circle(String id, CircleOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }

    @Override
    public String toString() {
        return "circle " + id + " center " + getCenter() + " radius=" + getRadius() + "m stroke="
                + getStrokeWidth() + " #" + Integer.toHexString(getStrokeColor()) + " fill=#" + Integer.toHexString(getFillColor());
    }
}
