/* Stand-in for the SIP engine library's AuthInfo: holds an account's credentials; nothing is sent anywhere. */
package org.linphone.core;

public class AuthInfo {
	private String mUsername, mPassword, mDomain;
	/**
	 * These three cannot change here, while the SIP engine's AuthInfo also has setters for userid,
	 * ha1 and realm.
	 */
	private final String mUserid, mHa1, mRealm;

	AuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
		mUsername = username;
		mUserid = userid;
		mPassword = passwd;
		mHa1 = ha1;
		mRealm = realm;
		mDomain = domain;
	}

	public String getUsername() { return mUsername; }
	public String getUserid() { return mUserid; }
	public String getPassword() { return mPassword; }
	public String getHa1() { return mHa1; }
	public String getRealm() { return mRealm; }
	public String getDomain() { return mDomain; }
	public void setPassword(String password) { mPassword = password; }
	public void setDomain(String domain) { mDomain = domain; }
	public void setUsername(String username) { mUsername = username; }
}
