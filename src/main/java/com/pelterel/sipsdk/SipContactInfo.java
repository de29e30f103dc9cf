/*
 * Plain mutable holder for contact display data returned by SipCallHandler.getContactInfo. The
 * fields are public and set either all at once by the six-argument constructor or one by one after
 * the empty one; toString prints every field.
 */
package com.pelterel.sipsdk;

public class SipContactInfo {
    static final public int COLOR_CODE_ORANGE = 0;
	static final public int COLOR_CODE_PURPLE = 1;
	static final public int COLOR_CODE_BLUE = 2;
	static final public int COLOR_CODE_GREEN = 3;
	
	public String type;
	public String displayName;
	public String addOnLabel;
	public String addOnNumber;
	public String photoId;
	public int colorCode;
	
	/**
	 * Argument order differs from field order: color comes second.
	 */
	public SipContactInfo(String type, int color, String display, String label, String number, String photoId) {
		this.type = type;
		this.colorCode = color;
		this.displayName = display;
		this.addOnLabel = label;
		this.addOnNumber = number;
		this.photoId = photoId;
	}
	public SipContactInfo() {}
	public String toString() {
		return "SipContactInfo type:" + type + " colorCode:" + colorCode + " displayName:" + displayName + " addOnLabel:" + addOnLabel + " addOnNumber:"
				+ addOnNumber + " photoId:" + photoId;
	}
}
