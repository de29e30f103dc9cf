/*
 * Stand-in for the SIP engine library's Core: keeps accounts (proxy configs, auth infos), their
 * registration state, calls and call logs, and reports changes to its listeners synchronously.
 * The call logs are kept in its config file, which is written when the core changes it.
 * No SIP and no network: an account registers when an auth info for its user exists, and the
 * remote side of a call is played by the run (receiveCall here, remote* on Call).
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {
	private final Config mConfig;
	private final List<CoreListener> mListeners = new CopyOnWriteArrayList<>();
	private final List<ProxyConfig> mProxyConfigs = new ArrayList<>();
	private final List<AuthInfo> mAuthInfos = new ArrayList<>();
	private final List<Call> mCalls = new ArrayList<>();
	private final LinkedList<CallLog> mCallLogs = new LinkedList<>();
	private ProxyConfig mDefaultProxyConfig;
	private boolean mNetworkReachable = true;

	Core(Config config) {
		mConfig = config;
		for (int i = 0; config.hasSection("call_log_" + i) == 1; i++) mCallLogs.add(CallLog.read(config, "call_log_" + i));
	}

	public void addListener(CoreListener listener) { mListeners.add(listener); }
	public void removeListener(CoreListener listener) { mListeners.remove(listener); }
	public Config getConfig() { return mConfig; }

	/** Nothing to start: accounts register as they are added. */
	public void start() {
	}

	public void stop() {
		terminateAllCalls();
	}

	/** Events are reported when they happen, so there is nothing to poll. */
	public void iterate() {
	}

	// Accounts

	public ProxyConfig createProxyConfig() {
		return new ProxyConfig(this);
	}

	public synchronized int addProxyConfig(ProxyConfig cfg) {
		if (!mProxyConfigs.contains(cfg)) mProxyConfigs.add(cfg);
		register(cfg);
		return 0;
	}

	public synchronized void removeProxyConfig(ProxyConfig cfg) {
		if (!mProxyConfigs.remove(cfg)) return;
		if (mDefaultProxyConfig == cfg) mDefaultProxyConfig = null;
		setRegistrationState(cfg, RegistrationState.Cleared, "Unregistration done");
	}

	public synchronized void clearProxyConfig() {
		for (ProxyConfig cfg : getProxyConfigList()) removeProxyConfig(cfg);
	}

	public synchronized ProxyConfig[] getProxyConfigList() { return mProxyConfigs.toArray(new ProxyConfig[0]); }
	public void setDefaultProxyConfig(ProxyConfig cfg) { mDefaultProxyConfig = cfg; }
	public ProxyConfig getDefaultProxyConfig() { return mDefaultProxyConfig; }
	synchronized boolean hasProxyConfig(ProxyConfig cfg) { return mProxyConfigs.contains(cfg); }

	public synchronized void addAuthInfo(AuthInfo info) { mAuthInfos.add(info); }
	public synchronized AuthInfo[] getAuthInfoList() { return mAuthInfos.toArray(new AuthInfo[0]); }
	public synchronized void clearAllAuthInfo() { mAuthInfos.clear(); }

	/** Same username; realm and domain must match where both sides give one. */
	public synchronized AuthInfo findAuthInfo(String realm, String username, String domain) {
		for (AuthInfo i : mAuthInfos) {
			if (i.getUsername() != null && i.getUsername().equals(username)
					&& (realm == null || i.getRealm() == null || realm.equals(i.getRealm()))
					&& (domain == null || i.getDomain() == null || domain.equals(i.getDomain()))) return i;
		}
		return null;
	}

	public void refreshRegisters() {
		for (ProxyConfig cfg : getProxyConfigList()) register(cfg);
	}

	/** Ok if an auth info for the identity's user exists, else Failed; nothing without network. */
	void register(ProxyConfig cfg) {
		if (!cfg.registerEnabled()) {
			if (cfg.getState() == RegistrationState.Ok) setRegistrationState(cfg, RegistrationState.Cleared, "Unregistration done");
			return;
		}
		if (!mNetworkReachable) return;
		setRegistrationState(cfg, RegistrationState.Progress, "Registration in progress");
		Address id = cfg.getIdentityAddress();
		if (id != null && findAuthInfo(cfg.getRealm(), id.getUsername(), cfg.getDomain()) != null)
			setRegistrationState(cfg, RegistrationState.Ok, "Registration successful");
		else
			setRegistrationState(cfg, RegistrationState.Failed, "Unauthorized");
	}

	private void setRegistrationState(ProxyConfig cfg, RegistrationState state, String message) {
		cfg.mState = state;
		for (CoreListener l : mListeners) l.onRegistrationStateChanged(this, cfg, state, message);
	}

	// Network

	/** Unreachable drops every registration to None; reachable registers again. */
	public void setNetworkReachable(boolean reachable) {
		mNetworkReachable = reachable;
		if (reachable) refreshRegisters();
		else for (ProxyConfig cfg : getProxyConfigList())
			if (cfg.getState() != RegistrationState.None) setRegistrationState(cfg, RegistrationState.None, "Network unreachable");
	}

	public boolean isNetworkReachable() { return mNetworkReachable; }

	// Calls

	public Call invite(String address) {
		return inviteAddress(Factory.instance().createAddress(address));
	}

	/** Null when the network is unreachable or the address is missing. */
	public Call inviteAddress(Address to) {
		if (!mNetworkReachable || to == null) return null;
		Call call = newCall(Call.Dir.Outgoing, to);
		call.setState(Call.State.OutgoingInit, "Starting outgoing call");
		call.setState(Call.State.OutgoingProgress, "Outgoing call in progress");
		call.setState(Call.State.OutgoingRinging, "Remote ringing");
		return call;
	}

	/** Stand-in only: a remote party rings in. */
	public Call receiveCall(String fromAddress) {
		Call call = newCall(Call.Dir.Incoming, Factory.instance().createAddress(fromAddress));
		call.setState(Call.State.IncomingReceived, "Incoming call");
		return call;
	}

	private synchronized Call newCall(Call.Dir dir, Address remote) {
		Address local = mDefaultProxyConfig != null && mDefaultProxyConfig.getIdentityAddress() != null
				? mDefaultProxyConfig.getIdentityAddress() : Factory.instance().createAddress("sip:anonymous@localhost");
		Call call = new Call(this, dir, remote, local);
		mCalls.add(call);
		return call;
	}

	/** The first call that is neither ringing in nor paused. */
	public synchronized Call getCurrentCall() {
		for (Call c : mCalls)
			if (c.getState() != Call.State.IncomingReceived && c.getState() != Call.State.Paused) return c;
		return null;
	}

	public synchronized Call[] getCalls() { return mCalls.toArray(new Call[0]); }
	public synchronized int getCallsNb() { return mCalls.size(); }
	public boolean inCall() { return getCurrentCall() != null; }

	public void terminateAllCalls() {
		for (Call c : getCalls()) c.terminate();
	}

	public void acceptCall(Call call) { call.accept(); }
	public void terminateCall(Call call) { call.terminate(); }
	public void declineCall(Call call, Reason reason) { call.decline(reason); }

	/** Local tones are not played; DTMFs sent in a call are kept by the Call. */
	public void playDtmf(char dtmf, int durationMs) {
	}

	public void stopDtmf() {
	}

	void callStateChanged(Call call, Call.State state, String message) {
		for (CoreListener l : mListeners) l.onCallStateChanged(this, call, state, message);
	}

	synchronized void callEnded(Call call) { mCallLogs.addFirst(call.getCallLog()); saveCallLogs(); }
	synchronized void callReleased(Call call) { mCalls.remove(call); }

	// Logs

	public synchronized CallLog[] getCallLogs() { return mCallLogs.toArray(new CallLog[0]); }
	public synchronized void clearCallLogs() { mCallLogs.clear(); saveCallLogs(); }
	public synchronized void removeCallLog(CallLog log) { mCallLogs.remove(log); saveCallLogs(); }

	/** The logs are kept in the config as sections call_log_0.. (newest first), and the file written. */
	private void saveCallLogs() {
		for (int i = 0; mConfig.hasSection("call_log_" + i) == 1; i++) mConfig.cleanSection("call_log_" + i);
		for (int i = 0; i < mCallLogs.size(); i++) mCallLogs.get(i).write(mConfig, "call_log_" + i);
		mConfig.sync();
	}

	// Misc

	/** Kept in the config as [rtp] audio_rtp_port=min-max. */
	public void setAudioPortRange(int min, int max) {
		mConfig.setString("rtp", "audio_rtp_port", min + "-" + max);
		mConfig.sync();
	}

	public boolean isEchoCancellerCalibrationRequired() {
		return mConfig.hasEntry("sound", "ec_delay") == 0;
	}

	/** There is no audio path, so the measured delay is 0 ms; it is kept as [sound] ec_delay. */
	public void startEchoCancellerCalibration() {
		mConfig.setInt("sound", "ec_delay", 0);
		mConfig.sync();
		for (CoreListener l : mListeners) l.onEcCalibrationResult(this, EcCalibratorStatus.Done, 0);
	}
}
