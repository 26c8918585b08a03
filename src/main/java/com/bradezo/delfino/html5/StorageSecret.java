/*
 * Computes a per-id secret as HMAC-SHA256 under a server key that is read once from a stream into
 * a static field. process sends the "get" command to get. get checks that id and value are
 * present, requires the key to be loaded and asks deny whether this id is refused, and only then
 * returns the base64 MAC of id, a zero byte and value. Subclasses change the key and the refusal
 * rule by overriding getSecret and deny. loadSecret and setDenyRule must both run before a request
 * can get past deny.
 */
package com.bradezo.delfino.html5;

import org.bouncycastle.util.encoders.Base64;
import org.json.simple.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 브라우저 저장소의 인증서를 여는 값(secret)을 서버 비밀값으로 계산한다.
 */
public class StorageSecret {
	static final int INVALID_ARGUMENT = -1;
	static final int NOT_LOADED = -2;
	static final int DENIED = -3;
	static final int ERROR_SECRET = -4;
	static final int INVALID_CMD = -11;

	/**
	 * Static, so one load configures every instance, and a later load replaces the key for all of
	 * them.
	 */
	private static byte[] secret;
	private static DenyChecker denyChecker;

	public static void loadSecret(InputStream in) throws IOException {
		secret = readSecret(in);
	}

	protected static byte[] readSecret(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Collects 1 KB chunks until read returns 0 or less; the finally closes the caller's
			// stream on every path.
			while ((n = in.read(buf)) > 0)
				bo.write(buf, 0, n);
			return bo.toByteArray();
		} finally {
			in.close();
		}
	}

	public static void setDenyRule(int checkTimeSec, int thresholdRequestCount, int denyingTimeSec, int clearTimeSec) {
		denyChecker = new DenyChecker(checkTimeSec, thresholdRequestCount, denyingTimeSec, clearTimeSec);
	}

	protected byte[] getSecret() {
		return secret;
	}

	/**
	 * @return 거부한 규칙, 허용이면 null
	 */
	protected String deny(String id) {
		// The checker counts this id under the "get" action; a true result becomes the fixed rule
		// text, and false becomes null.
		return denyChecker.deny(id, "get") ? "denied by storageSecretDenyRule" : null;
	}

	public JSONObject get(JSONObject req) {
		String id = (String) req.get("id");
		String value = (String) req.get("value");
		if (id == null || value == null)
			return DelfinoSC.toErrorJSONObject(INVALID_ARGUMENT, "invalid argument");
		// Read through getSecret rather than the field, so a subclass that overrides it uses its
		// own key.
		byte[] secret = getSecret();
		if (secret == null)
			return DelfinoSC.toErrorJSONObject(NOT_LOADED, "storage secret not loaded");

		// Runs after argument and key checks, so malformed requests and requests made before
		// loading never reach the refusal counter.
		String denied = deny(id);
		if (denied != null)
			return DelfinoSC.toErrorJSONObject(DENIED, denied);

		try {
			Mac mac = Mac.getInstance("HmacSHA256", Provider.BRADEZO);
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			mac.update(id.getBytes("utf-8"));
			// The zero byte keeps the two fields apart: id "ab" with value "c" and id "a" with
			// value "bc" feed different bytes to the MAC.
			mac.update((byte) 0);
			mac.update(value.getBytes("utf-8"));

			JSONObject res = new JSONObject();
			// HmacSHA256 gives 32 bytes, which encode to 44 base64 characters.
			res.put("secret", Base64.toBase64String(mac.doFinal()));
			return res;
		} catch (GeneralSecurityException | IOException e) {
			e.printStackTrace();
			return DelfinoSC.toErrorJSONObject(ERROR_SECRET, e.getMessage());
		}
	}

	public JSONObject process(JSONObject req) {
		String cmd = (String) req.get("cmd");
		if ("get".equals(cmd))
			return get(req);
		return DelfinoSC.toErrorJSONObject(INVALID_CMD, "storage-secret invalid data cmd:" + cmd);
	}
}
