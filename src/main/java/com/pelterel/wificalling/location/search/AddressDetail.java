/*
 * A mutable holder with no validation. lat and lon read 0 until their setters run, and position
 * can be set but has no getter here.
 */
package com.pelterel.wificalling.location.search;

/**
 * One place found by PlaceProvider: its address, position text and coordinates.
 */
public class AddressDetail {
    private String address;
    private String position;
    /**
     * Stored as float, so a coordinate keeps about seven significant digits of its degree value.
     */
    private float lat;
    private float lon;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }
}
