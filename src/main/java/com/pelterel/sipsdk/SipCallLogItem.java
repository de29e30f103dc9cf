/*
 * Holds one call-log entry that can cross process boundaries as a Parcelable. It is built from
 * explicit values, with optional number normalising through unifyCallLog, or from a Parcel through
 * CREATOR. writeToParcel and the private Parcel constructor must handle fields in the same order.
 */
package com.pelterel.sipsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SipCallLogItem implements Parcelable {
	static final public int CALL_DIRECTION_INCOMING = 0;
	static final public int CALL_DIRECTION_OUTGOING = 1;
	
	static final public int CALLSTATUS_SUCCESS = 0;
	static final public int CALLSTATUS_ABORTED = 1;
	static final public int CALLSTATUS_MISSED = 2;
	static final public int CALLSTATUS_DECLINED = 3;
	
	public int direction;
	public int status;
	public long id;
	public long timestamp;
	public long duration;
	public String from;
	public String to;
	public String aon_outgoing;
	public boolean read;

	public String toString() {
		// Indexed by status, so status must be 0 to 3 (the CALLSTATUS constants) or toString
		// throws ArrayIndexOutOfBoundsException.
		String[] callstatus = {"success", "aborted", "missed", "declined"};
		StringBuffer sb = new StringBuffer();
		// Any direction other than CALL_DIRECTION_OUTGOING prints as incoming.
		sb.append("callid:").append(this.id).append(" | ").append(from).append(" -> ").append(to).append(" ").append(direction == CALL_DIRECTION_OUTGOING ? "outgoing" : "incoming").append(" | ").append(callstatus[status]).append(" | ").append((new Date(timestamp)).toString()).append(" | ").append(this.duration).append(" | ").append(this.aon_outgoing).append(" | ").append(read ? "READ":"NOT READ");
		return sb.toString();
	}
	@Override
    public int describeContents() {
         return 0;
    }
	@Override
    public void writeToParcel(Parcel out, int flags) {
	    // The write order is id, from, to, direction, status, timestamp, duration, aon_outgoing,
	    // read. The Parcel constructor reads in exactly this order, so a change here needs the
	    // same change there.
	    out.writeLong(id);
        out.writeString(from);
        out.writeString(to);
        out.writeInt(direction);
        out.writeInt(status);
        out.writeLong(timestamp);
        out.writeLong(duration);
        out.writeString(aon_outgoing);
        // read travels as int 1 or 0; the reader treats any nonzero value as true.
        out.writeInt(read ? 1:0);
    }
    public static final Parcelable.Creator<SipCallLogItem> CREATOR = new Parcelable.Creator<SipCallLogItem>(){
		@Override
		public SipCallLogItem createFromParcel(Parcel p) {
			return new SipCallLogItem(p);
		}

		@Override
		public SipCallLogItem[] newArray(int size) {
			return new SipCallLogItem[size];
		}
    };
    private SipCallLogItem(Parcel in) {
        this.id = in.readLong();
        this.from = in.readString();
        this.to = in.readString();
        this.direction = in.readInt();
        this.status = in.readInt();
        this.timestamp = in.readLong();
        this.duration = in.readLong();
        this.aon_outgoing = in.readString();
        this.read = (in.readInt() != 0);
    }
    public SipCallLogItem() {}
    
    public SipCallLogItem(long id, String from, String to, int direction, int status, long timestamp, long duration, String aonOutgoing, boolean read, boolean unify) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.direction = direction;
        this.status = status;
        this.timestamp = timestamp;
        this.duration = duration;
        this.aon_outgoing = aonOutgoing;
        this.read = read;
        if (unify) unifyCallLog();
    }
    /**
     * An outgoing from starting with 19901 loses five characters and gains 1901, e.g. 19901234
     * becomes 1901234. An incoming to starting with 0419901 loses seven, e.g. 0419901234 becomes
     * 1901234. from (outgoing) or to (incoming) must be non-null.
     */
    public void unifyCallLog() {
        if (direction == CALL_DIRECTION_OUTGOING && from.startsWith("19901")) {
            from = "1901" + from.substring(5);
        }
        if (direction == CALL_DIRECTION_INCOMING && to.startsWith("0419901")) {
            to = "1901" + to.substring(7);
        }
    }
}
