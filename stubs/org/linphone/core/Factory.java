/*
 * Stand-in for the SIP engine library's Factory: makes configs, cores, addresses and auth infos
 * of this stand-in. No SIP, no native library.
 */
package org.linphone.core;

import android.content.Context;

public class Factory {
	private static final Factory sInstance = new Factory();

	public static Factory instance() {
		return sInstance;
	}

	public Config createConfig(String path) {
		return new Config(path);
	}

	/** The factory config path and the context are not used. */
	public Core createCore(String configPath, String factoryConfigPath, Context ctx) {
		return new Core(createConfig(configPath));
	}

	/** Accepts "sip:user@domain", "user@domain" or a bare user; null for null or empty. */
	public Address createAddress(String address) {
		if (address == null || address.trim().isEmpty()) return null;
		String s = address.trim().replaceFirst("^sips?:", "");
		int at = s.indexOf('@');
		return at < 0 ? new Address(s, null) : new Address(s.substring(0, at), s.substring(at + 1));
	}

	public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
		return new AuthInfo(username, userid, passwd, ha1, realm, domain);
	}
}
