/*
 * Carries the already formatted values for one recent-call row: name, SIP URI, image URI, date
 * text, missed flag, phone-type label and entry count. Nothing is derived or checked; each value
 * is stored as given and can be replaced by its setter.
 */
package com.pelterel.domain;

public class RecentCallLogDisplay {
	private String displayname;
	private String sipUri;
	private String imageUri;
	private String datetime;
	private boolean isMissedCall;
	/**
	 * A ready label string here, not the int code HistoryLogGroup keeps.
	 */
	private String phonetype;
	/**
	 * Taken as passed; unlike HistoryLogGroup it is not counted from any list.
	 */
	private int size;
	
	public RecentCallLogDisplay(String displayname, String sipUri, String imageUri, String datetime, boolean isMissedCall, String phonetype, int size) {
		this.displayname = displayname;
		this.sipUri = sipUri;
		this.imageUri = imageUri;
		this.datetime = datetime;
		this.isMissedCall = isMissedCall;
		this.phonetype = phonetype;
		this.size = size;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getSipUri() {
		return sipUri;
	}

	public void setSipUri(String sipUri) {
		this.sipUri = sipUri;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public boolean isMissedCall() {
		return isMissedCall;
	}

	public void setMissedCall(boolean isMissedCall) {
		this.isMissedCall = isMissedCall;
	}

	public String getPhonetype() {
		return phonetype;
	}

	public void setPhonetype(String phonetype) {
		this.phonetype = phonetype;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
