/*
 * Pairs an int phone type with a number or address and an optional custom label; TYPE_SIP is one
 * more type value declared here.
 */
package com.pelterel.domain;

public class PhoneNumberType implements SmcPhoneType
{
	int type;
	String numberOrAddress;
	String customLabel = "";
	public static final int TYPE_SIP = 99;
	
	public PhoneNumberType(int type, String numberOrAddress) {
		super();
		this.type = type;
		this.numberOrAddress = numberOrAddress;
	}
	
	public PhoneNumberType(int type, String numberOrAddress, String customLabel) {
		super();
		this.type = type;
		this.numberOrAddress = numberOrAddress;
		this.customLabel = customLabel;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getNumberOrAddress() {
		return numberOrAddress;
	}
	public void setNumberOrAddress(String numberOrAddress) {
		this.numberOrAddress = numberOrAddress;
	}

	public String getCustomLabel() {
		// Turns a null label, whether from the constructor or the setter, into an empty string on
		// read, so callers never get null.
		if (this.customLabel == null) {
			this.customLabel = "";
		}
		return customLabel;
	}
	
	public void setCustomLabel(String customLabel) {
		this.customLabel = customLabel;
	}
}
