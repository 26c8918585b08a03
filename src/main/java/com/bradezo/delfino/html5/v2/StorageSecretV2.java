/*
 * Produces the parent's HMAC, but from its own static key and with a BFAttackChecker whose
 * message, or null, decides refusal. The loadSecret and setConfig here set only these fields, not
 * the parent's.
 */
package com.bradezo.delfino.html5.v2;

import com.bradezo.delfino.html5.StorageSecret;

import java.io.IOException;
import java.io.InputStream;

/**
 * StorageSecret 과 같은 secret 을 계산하되, DenyChecker 대신 BFAttackChecker 로 막는다.
 */
public class StorageSecretV2 extends StorageSecret {
	private static byte[] secret;
	private static BFAttackChecker checker;

	public static void loadSecret(InputStream in) throws IOException {
		secret = readSecret(in);
	}

	public static void setConfig(BFAttackCheckerConfig config) {
		checker = new BFAttackChecker(config);
	}

	@Override
	protected byte[] getSecret() {
		return secret;
	}

	@Override
	protected String deny(String id) {
		return checker.check(id);
	}
}
