/*
 * Tests the storage secret services and both refusal rules. Through WebApp.Browser it checks that
 * one and init/data give the same 32-byte secret, that the first service refuses an id after a
 * request count and v2 refuses after a short interval, and the error codes. It then drives
 * DenyChecker and BFAttackChecker directly with small limits and short sleeps. id returns a
 * nanoTime-based value so each test counts against a fresh id.
 */
package com.bradezo.delfino.html5;

import static com.bradezo.delfino.html5.WebApp.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradezo.delfino.html5.v2.BFAttackChecker;
import com.bradezo.delfino.html5.v2.BFAttackCheckerConfig;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class StorageSecretTest {
	static String id() {
		return "id-" + System.nanoTime();
	}

	static Object errorCode(JSONObject res) {
		return ((JSONObject) res.get("error")).get("code");
	}

	@Test
	void secretOverOneAndInitData() throws Exception {
		WebApp.Browser browser = new WebApp.Browser();
		String id = id();
		String secret = (String) browser.one("storage-secret", message("cmd", "get", "id", id, "value", "v1")).get("secret");
		// HMAC-SHA256 output is 32 bytes.
		assertEquals(32, org.bouncycastle.util.encoders.Base64.decode(secret).length);

		browser.init("storage-secret");
		// The same id and value over an init channel give the same secret; because value is part
		// of the MAC input, v2 gives a different one.
		assertEquals(secret, browser.data("storage-secret", message("cmd", "get", "id", id, "value", "v1")).get("secret"));
		assertNotEquals(secret, browser.data("storage-secret", message("cmd", "get", "id", id, "value", "v2")).get("secret"));
	}

	@Test
	void denyRuleThroughWebApp() throws Exception {
		// delfino.properties: thresholdRequestCount=10 within checkTimeSec=60
		WebApp.Browser browser = new WebApp.Browser();
		String id = id();
		// Nine requests pass; the tenth within the window is refused with DENIED, while a
		// different id still passes.
		for (int i = 1; i < 10; i++)
			assertNotNull(browser.one("storage-secret", message("cmd", "get", "id", id, "value", "v" + i)).get("secret"));
		JSONObject denied = browser.one("storage-secret", message("cmd", "get", "id", id, "value", "v10"));
		assertEquals((long) StorageSecret.DENIED, errorCode(denied));
		assertNotNull(browser.one("storage-secret", message("cmd", "get", "id", id(), "value", "v")).get("secret"));
	}

	@Test
	void v2SecretAndInterval() throws Exception {
		WebApp.Browser browser = new WebApp.Browser();
		String id = id();
		JSONObject first = browser.one("storage-secret-v2", message("cmd", "get", "id", id, "value", "v"));
		// v2 and the first service return the same secret for the same inputs, and a second v2
		// request right away breaks the allowIntervalTimeSec rule.
		assertEquals(browser.one("storage-secret", message("cmd", "get", "id", id, "value", "v")).get("secret"), first.get("secret"));
		JSONObject again = browser.one("storage-secret-v2", message("cmd", "get", "id", id, "value", "v"));
		assertEquals((long) StorageSecret.DENIED, errorCode(again));
		assertTrue(((String) ((JSONObject) again.get("error")).get("message")).contains("allowIntervalTimeSec"));
	}

	@Test
	void errors() throws Exception {
		WebApp.Browser browser = new WebApp.Browser();
		// Covers a missing value, a missing id, and an unknown command.
		assertEquals((long) StorageSecret.INVALID_ARGUMENT, errorCode(browser.one("storage-secret", message("cmd", "get", "id", id()))));
		assertEquals((long) StorageSecret.INVALID_ARGUMENT, errorCode(browser.one("storage-secret-v2", message("cmd", "get", "value", "v"))));
		assertEquals((long) StorageSecret.INVALID_CMD, errorCode(browser.one("storage-secret", message("cmd", "put"))));
	}

	@Test
	void denyCheckerThresholdAndRelease() throws Exception {
		// The arguments follow setDenyRule order: a 1 s window, threshold 3, 1 s denying and clear
		// time 0. The third and fourth requests for a are refused while b is counted separately,
		// and after 1.1 s a passes again.
		DenyChecker checker = new DenyChecker(1, 3, 1, 0);
		assertFalse(checker.deny("a", "get"));
		assertFalse(checker.deny("a", "get"));
		assertTrue(checker.deny("a", "get"));
		assertTrue(checker.deny("a", "get"));
		assertFalse(checker.deny("b", "get"));
		Thread.sleep(1100);
		assertFalse(checker.deny("a", "get"));
	}

	@Test
	void denyCheckerCountsConcurrentRequests() throws Exception {
		// threshold 3, no denying time: of all the requests for one key only the first two pass
		DenyChecker checker = new DenyChecker(60, 3, 0, 600);
		// Four threads of 100000 requests each share one checker, and the passes summed over the
		// futures must still come to two.
		Callable<Integer> requests = () -> {
			int passed = 0;
			for (int i = 0; i < 100000; i++)
				if (!checker.deny("a", "get"))
					passed++;
			return passed;
		};
		int passed = 0;
		for (Future<Integer> result : Executors.newFixedThreadPool(4).invokeAll(Collections.nCopies(4, requests)))
			passed += result.get();
		assertEquals(2, passed);
	}

	@Test
	void bfAttackCheckerIntervalCountAndLock() throws Exception {
		BFAttackCheckerConfig config = new BFAttackCheckerConfig();
		config.setAllowIntervalTimeSec(1);
		config.setAllowCountInDay(100);
		config.setLockTimeSec(1);
		BFAttackChecker interval = new BFAttackChecker(config);
		// With a 1 s interval, a second request for a right away is refused, while b is counted on
		// its own.
		assertNull(interval.check("a"));
		assertTrue(interval.check("a").contains("allowIntervalTimeSec"));
		assertNull(interval.check("b"));

		config.setAllowIntervalTimeSec(0);
		// With the interval off and two requests allowed per day, the third request breaks
		// allowCountInDay and the fourth is refused by the lock; after the 1 s lock ends, a passes
		// again.
		config.setAllowCountInDay(2);
		BFAttackChecker count = new BFAttackChecker(config);
		assertNull(count.check("a"));
		assertNull(count.check("a"));
		assertTrue(count.check("a").contains("allowCountInDay"));
		assertTrue(count.check("a").contains("lockTimeSec"));
		Thread.sleep(1100);
		assertNull(count.check("a"));
	}
}
