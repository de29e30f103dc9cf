/*
 * Values come in through the nine-argument constructor or the setters. The no-argument constructor
 * leaves the strings null and the numbers 0. The nine-argument constructor does not set the
 * expiration or the transition type, so both stay 0 until their setters run.
 */
package com.pelterel.wificalling.location.geofence.objects;

import java.io.Serializable;

/**
 * A home Wi-Fi location: the access point it belongs to, a centre and a radius in metres.
 * Serializable, so ContentProviderUtils can keep a list of them in one file.
 */
public class SimpleGeofence implements Serializable {
	/**
	 * Fixing the id lets a file written before a compatible field change still deserialize.
	 * Changing it makes the stored list unreadable, and ContentProviderUtils.getList then returns
	 * an empty list.
	 */
	private static final long serialVersionUID = 1L;

	private String credID;
	private String bssid;
	private String ap;
	/**
	 * There is no getter for type, and it is not part of toString.
	 */
	private String type;
	private String name;
	private String address;
	private double latitude;
	private double longitude;
	private float radius;
	private long expirationDuration;
	private int transitionType;

	public SimpleGeofence() {
	}

	public SimpleGeofence(String credID, String bssid, String ap, String type, String name, String address,
			double latitude, double longitude, float radius) {
		this.credID = credID;
		this.bssid = bssid;
		this.ap = ap;
		this.type = type;
		this.name = name;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public String getCredID() {
		return credID;
	}

	public void setCredID(String credID) {
		this.credID = credID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	/** In milliseconds. */
	public void setExpirationDuration(long expirationDuration) {
		this.expirationDuration = expirationDuration;
	}

	/** Geofence.GEOFENCE_TRANSITION_* bits, 3 for enter and exit. */
	public void setTransitionType(int transitionType) {
		this.transitionType = transitionType;
	}

	@Override
	public String toString() {
		// Null fields print as "null". For example, name Home, ap Net, bssid b1, latitude 25.0,
		// longitude 121.5 and radius 100 give "Home (Net b1) 25.0,121.5 r=100.0".
		return name + " (" + ap + " " + bssid + ") " + latitude + "," + longitude + " r=" + radius;
	}
}
