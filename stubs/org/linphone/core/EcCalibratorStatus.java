/* Stand-in for the SIP engine library's EcCalibratorStatus: results of the stand-in's echo calibration. */
package org.linphone.core;

public enum EcCalibratorStatus {
	InProgress, Done, Failed, DoneNoEcho
}
