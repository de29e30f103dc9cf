/*
 * Stand-in for the SIP engine library's CoreListenerStub: a CoreListener that ignores every event,
 * to extend when only some events matter.
 */
package org.linphone.core;

public class CoreListenerStub implements CoreListener {
	@Override
	public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
	}

	@Override
	public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
	}

	@Override
	public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {
	}
}
