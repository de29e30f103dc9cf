/*
 * Holds one access-point location record as plain text: a named place with address, latitude,
 * longitude and radius, plus credential and transaction ids, the BSSID and AP values, a timestamp
 * and a type. Being an SmcPhoneType it is Serializable, and no value is parsed or checked.
 */
package com.pelterel.domain;

   public class BSSID implements SmcPhoneType{
	   /**
	    * Fields are package-private, so other classes in this package can read or write them
	    * without the accessors; coordinates and radius stay strings.
	    */
	   String LocName;
	   String LocAddr;
	   String LocLat;
	   String LocLong;
	   String LocRadius;
	   String credID;
	   String transID;
	   String BSSID;
	   String AP;   
	   String timestamp;
	   String type;  
	   
	public String getLocName() {
		return LocName;
	}
	public void setLocName(String locName) {
		LocName = locName;
	}
	public String getLocAddr() {
		return LocAddr;
	}
	public void setLocAddr(String locAddr) {
		LocAddr = locAddr;
	}
	public String getLocLat() {
		return LocLat;
	}
	public void setLocLat(String locLat) {
		LocLat = locLat;
	}
	public String getLocLong() {
		return LocLong;
	}
	public void setLocLong(String locLong) {
		LocLong = locLong;
	}
	public String getLocRadius() {
		return LocRadius;
	}
	public void setLocRadius(String locRadius) {
		LocRadius = locRadius;
	}
	public String getCredID() {
		return credID;
	}
	public void setCredID(String credID) {
		this.credID = credID;
	}
	public String getTransID() {
		return transID;
	}
	public void setTransID(String transID) {
		this.transID = transID;
	}
	public String getBSSID() {
		return BSSID;
	}
	public void setBSSID(String bssid) {
		BSSID = bssid;
	}
	public String getAP() {
		return AP;
	}
	public void setAP(String ap) {
		AP = ap;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}   
	
}
