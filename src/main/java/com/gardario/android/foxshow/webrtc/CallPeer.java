/*
 * Plain holder for one row of the group-call list, filled by setters and read through getters that
 * use other names than the fields, so getDuration reads callCount and getType reads ongoing.
 */
package com.gardario.android.foxshow.webrtc;

/**
 * A device of the group-call list: the page's bookmark name and T name, whether it is in the ongoing
 * group (1) or can be added (0), whether its call is up (1) and for how many seconds it has been.
 */
public class CallPeer {
	private String markName;
	private String tName;
	/**
	 * Stored as given by setCallCount and returned by getDuration; nothing in this class changes
	 * it.
	 */
	private int callCount;
	private int ongoing;
	private int callState;

	public void setMarkName(String markName) {
		this.markName = markName;
	}

	public void setTName(String tName) {
		this.tName = tName;
	}

	public void setCallCount(int callCount) {
		this.callCount = callCount;
	}

	public void setOngoing(int ongoing) {
		this.ongoing = ongoing;
	}

	public void setCallState(int callState) {
		this.callState = callState;
	}

	public String getName() {
		return markName;
	}

	public String getDetail() {
		return tName;
	}

	/** 1: a row of the ongoing calls, 0: a row to add. */
	public int getType() {
		return ongoing;
	}

	public int getState() {
		return callState;
	}

	/** Seconds in call: the refresh task counts one per second while the call is up. */
	public int getDuration() {
		return callCount;
	}
}
