/*
 * Tracks each id's last accepted request, daily count and lock expiry in memory, applying the
 * limits from the shared config on every check.
 */
package com.bradezo.delfino.html5.v2;

import java.time.LocalDate;
import java.util.Hashtable;

/**
 * id 별 요청 간격, 하루 요청 수, 잠금으로 무차별 대입(brute force)을 막는다.
 */
public class BFAttackChecker {
	private BFAttackCheckerConfig config;
	private Hashtable<String, Entry> data = new Hashtable<String, Entry>();

	public BFAttackChecker(BFAttackCheckerConfig config) {
		this.config = config;
	}

	/**
	 * @return 거부한 규칙, 허용이면 null
	 */
	public synchronized String check(String id) {
		long now = System.currentTimeMillis();
		Entry e = data.get(id);
		if (e == null) {
			e = new Entry();
			data.put(id, e);
		}

		if (now < e.lockedUntil)
			return "locked (lockTimeSec)";
		// Rejected calls update neither lastTime nor count; a new entry has lastTime 0, so its
		// first call passes.
		if (now - e.lastTime < config.getAllowIntervalTimeSec() * 1000L)
			return "too soon (allowIntervalTimeSec)";

		LocalDate today = LocalDate.now();
		if (!today.equals(e.day)) {
			e.day = today;
			e.count = 0;
		}
		e.lastTime = now;
		e.count++;
		// With allowCountInDay 3, the fourth accepted call in one day locks the id and resets
		// count.
		if (e.count > config.getAllowCountInDay()) {
			e.count = 0;
			e.lockedUntil = now + config.getLockTimeSec() * 1000L;
			return "too many requests (allowCountInDay)";
		}
		return null;
	}

	class Entry {
		long lastTime;
		long lockedUntil;
		LocalDate day;
		int count;
	}
}
