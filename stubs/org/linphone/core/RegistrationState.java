/* Stand-in for the SIP engine library's RegistrationState: the states this stand-in's accounts go through. */
package org.linphone.core;

public enum RegistrationState {
	None, Progress, Ok, Cleared, Failed
}
