/*
 * Stand-in for the SIP engine library's ProxyConfig: an account's settings and registration state.
 * Registering is decided by the Core from its auth infos; no REGISTER is sent.
 */
package org.linphone.core;

public class ProxyConfig {
	private final Core mCore;
	private Address mIdentity;
	private String mServerAddr, mRoute, mRealm, mContactParams, mEdited;
	private boolean mRegister, mPush;
	private int mExpires = 3600;
	RegistrationState mState = RegistrationState.None;

	ProxyConfig(Core core) {
		mCore = core;
	}

	public void edit() {
		mEdited = settings();
	}

	/** Registers again if the settings changed since edit() and the config is in the core. */
	public void done() {
		if (!settings().equals(mEdited) && mCore.hasProxyConfig(this)) mCore.register(this);
		mEdited = null;
	}

	private String settings() {
		return (mIdentity == null ? null : mIdentity.asString()) + "|" + mServerAddr + "|" + mRoute + "|" + mRealm
				+ "|" + mContactParams + "|" + mRegister + "|" + mPush + "|" + mExpires;
	}

	public void setIdentityAddress(Address identity) { mIdentity = identity; }
	public Address getIdentityAddress() { return mIdentity; }
	public void setServerAddr(String serverAddr) { mServerAddr = serverAddr; }
	public String getServerAddr() { return mServerAddr; }
	public void setRoute(String route) { mRoute = route; }
	public String getRoute() { return mRoute; }
	public void enableRegister(boolean enable) { mRegister = enable; }
	public boolean registerEnabled() { return mRegister; }
	public void setExpires(int expires) { mExpires = expires; }
	public int getExpires() { return mExpires; }
	public void setRealm(String realm) { mRealm = realm; }
	public String getRealm() { return mRealm; }
	public void enablePushNotification(boolean enable) { mPush = enable; }
	public void setContactUriParameters(String params) { mContactParams = params; }
	public String getContactUriParameters() { return mContactParams; }
	public RegistrationState getState() { return mState; }

	public String getDomain() {
		return mIdentity == null ? null : mIdentity.getDomain();
	}
}
