/*
 * Starts an embedded Jetty server once per test JVM and drives the delfino4html.jsp channel
 * protocol the way a browser would. Each Browser instance keeps its own cookies, session id and a
 * random nonce1, and it must call start through its constructor before any request. init derives
 * two AES key/IV pairs from nonce1 and the server's nonce and checks the server's mac. After that,
 * data encrypts with the first pair and decrypts with the second. one does the same exchange in a
 * single request, keyed first from nonce1 alone.
 */
package com.bradezo.delfino.html5;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: deploys src/main/webapp as jetty:run does (localhost:8080/delfino4html, and port 80 that
 * CertTransferDataClient.main names), and plays the browser's side of the DelfinoSC / DelfinoOneSC channel.
 */
class WebApp {
	static final String URL = "http://localhost:8080/delfino4html";
	// the public half of g4.sc.privateKey, the channel key of DelfinoSC / DelfinoOneSC (README)
	static final String CHANNEL_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAudp210fjITdD5ZIykHRsJZg5Cn7cRG7aWc1w+bIUIRm9MQDXDQwq44VDQNpuJbGoENKKMgFJT0r1tVSzeIKXjoaOwQZb1PTSuz8hZ4F1UIhy1KEBVbllotZrs0hPLeTDteyKeZ3FqPkgZfd16CA8ugM6WciJhn+47rwd/DWAh1+lHvvui8JgsAQzjuRi5a7EAzPrv00ysn/AsrhxH2nCtoACtcnhy0oXWD11YxuxTijsVwRlJRFSr1Nq1UseqJnvUKj/QbbRADfWgINrV1iVeD+34PJ/F0Dg20UgI27DaP2EZkj8xaNnYraN8IlNJU1DrWc2yZb68GBPuizf5bTd9QIDAQAB";
	// extra webapp resources a test writes (a keyboard logo)
	static final File TEST_RESOURCES = new File("target/test-webapp");

	/**
	 * Doubles as the started flag: start returns at once while it is non-null.
	 */
	static WebAppContext context;

	/**
	 * Synchronized so Browsers made on several threads still build only one server. Requests may
	 * arrive on port 8080, or port 80 through the extra connector.
	 */
	static synchronized void start() throws Exception {
		if (context != null)
			return;
		TEST_RESOURCES.mkdirs();
		Server server = new Server(8080);
		ServerConnector port80 = new ServerConnector(server);
		port80.setPort(80);
		server.addConnector(port80);
		context = new WebAppContext();
		context.setContextPath("/delfino4html");
		// Resources are looked up in src/main/webapp first, then in TEST_RESOURCES, so
		// test-written files only fill gaps.
		context.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"),
				Resource.newResource(TEST_RESOURCES)));
		context.addServletContainerInitializer(new JettyJasperInitializer());
		server.setHandler(context);
		server.start();
	}

	static JSONObject parse(String json) throws Exception {
		return (JSONObject) new JSONParser().parse(json);
	}

	/** One browser: its own session cookie and channel keys. */
	static class Browser {
		/**
		 * The CookieManager keeps the server's session cookie, so every call from this Browser
		 * lands in the same HTTP session.
		 */
		final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		final SecureRandom random = new SecureRandom();
		/**
		 * Gives a value from sid-0 to sid-999999, so two Browsers can by chance share a sid.
		 */
		String sid = "sid-" + random.nextInt(1000000);
		String channelPublicKey = CHANNEL_PUBLIC_KEY;
		/**
		 * Drawn once in the constructor and reused by every init and one call from this Browser.
		 */
		final byte[] nonce1 = new byte[32];
		byte[] encKey, encIv, decKey, decIv;

		Browser() throws Exception {
			start();
			random.nextBytes(nonce1);
		}

		String post(String path, String form) throws Exception {
			HttpRequest req = HttpRequest.newBuilder(URI.create(URL + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)).build();
			return http.send(req, HttpResponse.BodyHandlers.ofString()).body();
		}

		String service(String query) throws Exception {
			return post("/delfino4html.jsp", query);
		}

		String call(String service, String cmd, String data) throws Exception {
			// Only data is URL-encoded, so service and cmd must already be URL-safe.
			return service("service=" + service + "&cmd=" + cmd + "&data=" + URLEncoder.encode(data, "utf-8"));
		}

		/**
		 * RSA PKCS#1 v1.5 encryption uses fresh random padding, so each call returns a different
		 * string for the same nonce1.
		 */
		String encryptedNonce1() throws Exception {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(channelPublicKey)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.toBase64String(cipher.doFinal(nonce1));
		}

		/** cmd=init: exchanges nonces and checks the server's mac. */
		JSONObject init(String service) throws Exception {
			JSONObject req = new JSONObject();
			req.put("sid", sid);
			req.put("nonce", encryptedNonce1());
			JSONObject res = parse(call(service, "init", req.toJSONString()));
			// The server's nonce is read as plain Base64, and it is hashed after nonce1 in that
			// order.
			byte[] digest = sha256(nonce1, Base64.decode((String) res.get("nonce")));
			encKey = kdf("bradezo delfino key 1", digest);
			encIv = kdf("bradezo delfino iv 1", digest);
			decKey = kdf("bradezo delfino key 2", digest);
			decIv = kdf("bradezo delfino iv 2", digest);
			// The mac proves the server derived the same decKey/decIv: decrypting it must give
			// SHA-256 of the mac label followed by nonce1.
			byte[] mac = aes(Cipher.DECRYPT_MODE, decKey, decIv, Base64.decode((String) res.get("mac")));
			if (!Arrays.equals(mac, sha256("bradezo delfino mac".getBytes(), nonce1)))
				throw new AssertionError("mac mismatch");
			return res;
		}

		/** cmd=data after init; an error answer comes back as it is. */
		JSONObject data(String service, JSONObject message) throws Exception {
			JSONObject req = new JSONObject();
			req.put("sid", sid);
			// encKey is null until init has run, and SecretKeySpec then throws
			// IllegalArgumentException.
			req.put("data", encrypt(message, encKey, encIv));
			JSONObject res = parse(call(service, "data", req.toJSONString()));
			if (res.containsKey("error"))
				return res;
			return parse(new String(aes(Cipher.DECRYPT_MODE, decKey, decIv, Base64.decode((String) res.get("data"))), "utf8"));
		}

		/** cmd=one: one request, keys from nonce1 and the answer's own nonce. */
		JSONObject one(String service, JSONObject message) throws Exception {
			// The request key has no server input yet, so it comes from SHA-256 of nonce1 alone.
			byte[] digest = sha256(nonce1);
			JSONObject req = new JSONObject();
			req.put("sid", sid);
			req.put("nonce", encryptedNonce1());
			// The server can recover nonce1 from the RSA-encrypted nonce and derive these same
			// request keys.
			req.put("data", encrypt(message, kdf("bradezo delfino key 1", digest), kdf("bradezo delfino iv 1", digest)));
			JSONObject res = parse(call(service, "one", req.toJSONString()));
			if (res.containsKey("error"))
				return res;
			// Only the answer keys use the server's nonce, so they differ from the request keys.
			byte[] edigest = sha256(nonce1, Base64.decode((String) res.get("nonce")));
			byte[] key = kdf("bradezo delfino key 2", edigest), iv = kdf("bradezo delfino iv 2", edigest);
			byte[] mac = aes(Cipher.DECRYPT_MODE, key, iv, Base64.decode((String) res.get("mac")));
			if (!Arrays.equals(mac, sha256("bradezo delfino mac".getBytes(), nonce1)))
				throw new AssertionError("mac mismatch");
			return parse(new String(aes(Cipher.DECRYPT_MODE, key, iv, Base64.decode((String) res.get("data"))), "utf8"));
		}
	}

	/**
	 * Takes alternating key and value arguments, so ("a","1","b","2") gives {"a":"1","b":"2"}. An
	 * odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	static JSONObject message(String... keyValues) {
		JSONObject json = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2)
			json.put(keyValues[i], keyValues[i + 1]);
		return json;
	}

	static String encrypt(JSONObject message, byte[] key, byte[] iv) throws Exception {
		return Base64.toBase64String(aes(Cipher.ENCRYPT_MODE, key, iv, message.toJSONString().getBytes("utf8")));
	}

	static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// key and iv are each 16 bytes from kdf, which makes this AES-128 with a 16-byte CBC IV.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	/**
	 * Hashes the parts as one concatenated byte stream, so sha256(a, b) equals the SHA-256 of a
	 * followed by b.
	 */
	static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for (byte[] part : parts)
			md.update(part);
		return md.digest();
	}

	static byte[] kdf(String label, byte[] digest) throws Exception {
		// Keeps the first 16 of the 32 bytes of SHA-256(label, digest). Because each label
		// differs, each key and IV differs even when they share a digest.
		return Arrays.copyOf(sha256(label.getBytes(), digest), 16);
	}
}
