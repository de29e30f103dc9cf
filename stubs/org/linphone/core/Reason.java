/* Stand-in for the SIP engine library's Reason: why a call is declined. */
package org.linphone.core;

public enum Reason {
	None, Declined, Busy, NotAnswered
}
