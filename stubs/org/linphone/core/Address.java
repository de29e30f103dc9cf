/*
 * Stand-in for the SIP engine library's Address: a SIP address as user, domain and display name,
 * plus the phone type (-1 unknown) that this project keeps on it.
 */
package org.linphone.core;

public class Address {
	private String mUsername, mDomain, mDisplayName;
	private int mPhoneType = -1;

	Address(String username, String domain) {
		mUsername = username;
		mDomain = domain;
	}

	public String getUsername() { return mUsername; }
	public void setUsername(String username) { mUsername = username; }
	public String getDomain() { return mDomain; }
	public void setDomain(String domain) { mDomain = domain; }
	public String getDisplayName() { return mDisplayName; }
	public void setDisplayName(String name) { mDisplayName = name; }
	public int getPhoneType() { return mPhoneType; }
	public void setPhoneType(int type) { mPhoneType = type; }

	/** "sip:user@domain", or "sip:user" without a domain. */
	public String asStringUriOnly() {
		return "sip:" + mUsername + (mDomain == null ? "" : "@" + mDomain);
	}

	public String asString() {
		return mDisplayName == null ? asStringUriOnly() : "\"" + mDisplayName + "\" <" + asStringUriOnly() + ">";
	}

	@Override
	public String toString() {
		return asString();
	}
}
