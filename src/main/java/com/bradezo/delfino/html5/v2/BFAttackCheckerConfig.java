/*
 * Plain holder of the three limits; BFAttackChecker reads the getters on each check, so setter
 * changes apply from the next call. A zero interval or zero lock time switches that rule off.
 */
package com.bradezo.delfino.html5.v2;

public class BFAttackCheckerConfig {
	private int allowIntervalTimeSec;
	private int allowCountInDay;
	private int lockTimeSec;

	public int getAllowIntervalTimeSec() {
		return allowIntervalTimeSec;
	}

	public void setAllowIntervalTimeSec(int allowIntervalTimeSec) {
		this.allowIntervalTimeSec = allowIntervalTimeSec;
	}

	public int getAllowCountInDay() {
		return allowCountInDay;
	}

	public void setAllowCountInDay(int allowCountInDay) {
		this.allowCountInDay = allowCountInDay;
	}

	public int getLockTimeSec() {
		return lockTimeSec;
	}

	public void setLockTimeSec(int lockTimeSec) {
		this.lockTimeSec = lockTimeSec;
	}
}
