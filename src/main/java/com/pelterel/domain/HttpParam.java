/*
 * A mutable holder that a caller fills through setters and the request code reads back through
 * getters. Every value is kept as text except nwStatus, a boolean that is turned into form text
 * only by getNwStatusStr. The setters store what they are given as is, with no trimming or checks,
 * so an empty string and null stay different values.
 */
package com.pelterel.domain;

/**
 * The values of one subscriber server request; SubscriberHttpApi picks the ones each endpoint
 * sends. Values never set are null, except credID, which is "" (subscriberPairing sends credID
 * only when it is not "").
 */
public class HttpParam {
	private String id;
	private String token;
	private String bssid;
	private String ap;
	private String sippwts;
	private String action;
	/**
	 * Starts as false, so getNwStatusStr gives "2" until setNwStatus(true) is called.
	 */
	private boolean nwStatus;
	private String title;
	private String name;
	private String language;
	private String code;
	private String imei;
	/**
	 * The "" default only holds until setCredID is called; setCredID(null) stores null, and that
	 * value is neither null-free nor equal to "".
	 */
	private String credID = "";
	private String locName;
	private String locAddr;
	/**
	 * The latitude, longitude and radius are held as text, not numbers, so their format (decimal
	 * places, separator) is whatever the caller put in.
	 */
	private String locLat;
	private String locLong;
	private String locRadius;
	private String cli_display;
	private String version;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public String getAp() {
		return ap;
	}

	public void setAp(String ap) {
		this.ap = ap;
	}

	public String getSippwts() {
		return sippwts;
	}

	public void setSippwts(String sippwts) {
		this.sippwts = sippwts;
	}

	/**
	 * Kept for the caller's record; the API decides the Action of each request itself.
	 */
	public void setAction(String action) {
		// There is no getter for action, so nothing in this class reads the stored value.
		this.action = action;
	}

	public void setNwStatus(boolean nwStatus) {
		this.nwStatus = nwStatus;
	}

	/**
	 * The nwstatus form value: "1" on Wi-Fi, "2" otherwise (Common.wifi_connected and
	 * Common.wifi_disconnected).
	 */
	public String getNwStatusStr() {
		// Maps true to "1" and false to "2", for example setNwStatus(true) then getNwStatusStr()
		// gives "1".
		return nwStatus ? "1" : "2";
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getCredID() {
		return credID;
	}

	public void setCredID(String credID) {
		this.credID = credID;
	}

	public String getLocName() {
		return locName;
	}

	public void setLocName(String locName) {
		this.locName = locName;
	}

	public String getLocAddr() {
		return locAddr;
	}

	public void setLocAddr(String locAddr) {
		this.locAddr = locAddr;
	}

	public String getLocLat() {
		return locLat;
	}

	public void setLocLat(String locLat) {
		this.locLat = locLat;
	}

	public String getLocLong() {
		return locLong;
	}

	public void setLocLong(String locLong) {
		this.locLong = locLong;
	}

	public String getLocRadius() {
		return locRadius;
	}

	public void setLocRadius(String locRadius) {
		this.locRadius = locRadius;
	}

	public String getCli_display() {
		return cli_display;
	}

	public void setCli_display(String cli_display) {
		this.cli_display = cli_display;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
