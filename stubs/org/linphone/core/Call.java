/*
 * Stand-in for the SIP engine library's Call: a call's direction, state and log, with no media or
 * signalling. The remote party is played by the run through remoteAccept, remoteDecline and
 * remoteTerminate (stand-in only); DTMFs sent are kept and read back with getSentDtmfs.
 */
package org.linphone.core;

public class Call {
	public enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Paused, End, Released, Error
	}

	public enum Dir {
		Outgoing, Incoming
	}

	public enum Status {
		Success(0), Aborted(1), Missed(2), Declined(3);

		private final int mValue;

		Status(int value) {
			mValue = value;
		}

		public int toInt() {
			return mValue;
		}
	}

	private final Core mCore;
	private final Dir mDir;
	private final Address mRemote;
	private final CallLog mLog;
	private final StringBuilder mDtmfs = new StringBuilder();
	private State mState = State.Idle;
	private long mConnectedAt;

	Call(Core core, Dir dir, Address remote, Address local) {
		mCore = core;
		mDir = dir;
		mRemote = remote;
		mLog = dir == Dir.Outgoing ? new CallLog(dir, local, remote) : new CallLog(dir, remote, local);
	}

	public Address getRemoteAddress() { return mRemote; }
	public State getState() { return mState; }
	public Dir getDir() { return mDir; }
	public CallLog getCallLog() { return mLog; }
	public String getSentDtmfs() { return mDtmfs.toString(); }

	/** Seconds since Connected, frozen when the call ends. */
	public int getDuration() {
		if (mState == State.End || mState == State.Released) return mLog.mDuration;
		return mConnectedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - mConnectedAt) / 1000);
	}

	void setState(State state, String message) {
		mState = state;
		mCore.callStateChanged(this, state, message);
	}

	private void connect() {
		mConnectedAt = System.currentTimeMillis();
		setState(State.Connected, "Connected");
		setState(State.StreamsRunning, "Streams running");
	}

	private void end(Call.Status status) {
		if (mState == State.End || mState == State.Released) return;
		mLog.mStatus = status;
		mLog.mDuration = getDuration();
		mCore.callEnded(this);
		setState(State.End, "Call ended");
		mCore.callReleased(this);
		setState(State.Released, "Call released");
	}

	private boolean ringing() {
		return mState == State.IncomingReceived || mState == State.OutgoingInit
				|| mState == State.OutgoingProgress || mState == State.OutgoingRinging;
	}

	public void accept() {
		if (mState == State.IncomingReceived) connect();
	}

	public void decline(Reason reason) {
		if (mState == State.IncomingReceived) end(Status.Declined);
	}

	/** Local hang-up: Success if connected, else Aborted (outgoing) or Declined (incoming). */
	public void terminate() {
		end(mConnectedAt != 0 ? Status.Success : mDir == Dir.Outgoing ? Status.Aborted : Status.Declined);
	}

	public void sendDtmf(char dtmf) {
		mDtmfs.append(dtmf);
	}

	/** Stand-in only: the callee answers an outgoing call. */
	public void remoteAccept() {
		if (mDir == Dir.Outgoing && ringing()) connect();
	}

	/** Stand-in only: the callee refuses an outgoing call. */
	public void remoteDecline() {
		if (mDir == Dir.Outgoing && ringing()) end(Status.Declined);
	}

	/** Stand-in only: the other party hangs up, or gives up on an incoming call still ringing (Missed). */
	public void remoteTerminate() {
		end(mConnectedAt != 0 ? Status.Success : mDir == Dir.Incoming ? Status.Missed : Status.Declined);
	}
}
