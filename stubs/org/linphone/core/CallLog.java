/* Stand-in for the SIP engine library's CallLog: the record of one call, kept by this stand-in's Core. */
package org.linphone.core;

import java.util.UUID;

public class CallLog {
	private final Call.Dir mDir;
	private final Address mFrom, mTo;
	private final long mStartDate = System.currentTimeMillis();
	private final String mCallId = UUID.randomUUID().toString();
	Call.Status mStatus = Call.Status.Success;
	int mDuration;

	CallLog(Call.Dir dir, Address from, Address to) {
		mDir = dir;
		mFrom = from;
		mTo = to;
	}

	/** Milliseconds since the epoch, taken when the call was created. */
	public long getStartDate() { return mStartDate; }
	public Call.Dir getDir() { return mDir; }
	public Call.Status getStatus() { return mStatus; }
	public Address getFromAddress() { return mFrom; }
	public Address getToAddress() { return mTo; }
	/** Seconds from connection to end; 0 if never connected. */
	public int getDuration() { return mDuration; }
	public String getCallId() { return mCallId; }
}
