/*
 * Stand-in for the SIP engine library's CoreListener: the events this stand-in's Core reports,
 * synchronously on the thread that caused them.
 */
package org.linphone.core;

public interface CoreListener {
	void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message);

	void onCallStateChanged(Core core, Call call, Call.State state, String message);

	void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs);
}
