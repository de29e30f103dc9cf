/* Stand-in for the SIP engine library's CallLog: the record of one call, kept by this stand-in's Core. */
package org.linphone.core;

import java.util.UUID;

public class CallLog {
	private final Call.Dir mDir;
	private final Address mFrom, mTo;
	private final long mStartDate;
	private final String mCallId;
	Call.Status mStatus = Call.Status.Success;
	int mDuration;

	CallLog(Call.Dir dir, Address from, Address to) {
		this(dir, from, to, System.currentTimeMillis(), UUID.randomUUID().toString());
	}

	private CallLog(Call.Dir dir, Address from, Address to, long startDate, String callId) {
		mDir = dir;
		mFrom = from;
		mTo = to;
		mStartDate = startDate;
		mCallId = callId;
	}

	/** Core keeps its logs in its config, a section per log. */
	void write(Config c, String section) {
		c.setString(section, "dir", mDir.name());
		c.setString(section, "status", mStatus.name());
		c.setString(section, "from", mFrom.asStringUriOnly());
		c.setString(section, "to", mTo.asStringUriOnly());
		c.setString(section, "start_date", String.valueOf(mStartDate));
		c.setInt(section, "duration", mDuration);
		c.setString(section, "call_id", mCallId);
	}

	static CallLog read(Config c, String section) {
		CallLog log = new CallLog(Call.Dir.valueOf(c.getString(section, "dir", null)), Factory.instance().createAddress(c.getString(section, "from", null)),
				Factory.instance().createAddress(c.getString(section, "to", null)), Long.parseLong(c.getString(section, "start_date", "0")),
				c.getString(section, "call_id", null));
		log.mStatus = Call.Status.valueOf(c.getString(section, "status", null));
		log.mDuration = c.getInt(section, "duration", 0);
		return log;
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
