/*
 * Tests the service endpoints end to end through WebApp.Browser, and also several mains and the
 * transfer repository directly. A channel is either opened with init and then used with data, or
 * used through a single one call, and both carry the same JSON commands. runMain captures standard
 * output by swapping System.out for a buffer and restoring it in finally. call wraps checked
 * exceptions so that mains fit a Runnable. hash returns a nanoTime-based value so tests that share
 * the repository do not collide.
 */
package com.bradezo.delfino.html5;

import static com.bradezo.delfino.html5.WebApp.message;
import static com.bradezo.delfino.html5.WebApp.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bouncycastle.util.encoders.Base64;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

class ServiceTest {
	/**
	 * The plain form endpoint, which takes cmd, authCodeHash and p12 as POST fields.
	 */
	static final String CTD = "/web/ctd-service.jsp";

	static String runMain(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes sure everything printed is in buf before it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	static String hash() {
		return "hash-" + System.nanoTime();
	}

	@Test
	void version() throws Exception {
		String version = new WebApp.Browser().service("service=version");
		assertEquals("VERSION: 2.2.2<br/>REVISION: ${svnversion}<br/>DATE: 2021-02-04 16:25:04", version);
	}

	@Test
	void transferCertOverInitAndData() throws Exception {
		WebApp.Browser browser = new WebApp.Browser();
		browser.init("transfer-cert");
		String hash = hash();

		// A put returns status 1. The first get hands back the p12 and removes the entry, so
		// status changes from valid to deleted and a second get finds none.
		assertEquals(1L, browser.data("transfer-cert", message("cmd", "put", "authCodeHash", hash, "p12", "UDEyREFUQQ==")).get("status"));
		assertEquals("valid", browser.data("transfer-cert", message("cmd", "status", "authCodeHash", hash)).get("message"));
		JSONObject got = browser.data("transfer-cert", message("cmd", "get", "authCodeHash", hash));
		assertEquals(1L, got.get("status"));
		assertEquals("UDEyREFUQQ==", got.get("p12"));
		assertEquals("deleted", browser.data("transfer-cert", message("cmd", "status", "authCodeHash", hash)).get("message"));
		assertEquals("none", browser.data("transfer-cert", message("cmd", "get", "authCodeHash", hash)).get("message"));

		String fresh = hash();
		browser.data("transfer-cert", message("cmd", "put", "authCodeHash", fresh, "p12", "UDEy"));
		// cancel removes an entry that was never fetched, and get then answers none.
		JSONObject cancelled = browser.data("transfer-cert", message("cmd", "cancel", "authCodeHash", fresh));
		assertEquals("cancel", cancelled.get("message"));
		assertEquals("none", browser.data("transfer-cert", message("cmd", "get", "authCodeHash", fresh)).get("message"));
	}

	@Test
	void channelKeyFromConfig() throws Exception {
		WebApp.start();
		// Kept so that the configured channel key is restored in finally for the other tests.
		String configured = DelfinoSC.privateKey;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		DelfinoSC.privateKey = Base64.toBase64String(pair.getPrivate().getEncoded());
		try {
			WebApp.Browser browser = new WebApp.Browser();
			// The browser side uses the matching public key, so reaching the invalid argument
			// answer shows that the channel worked with the replaced key pair.
			browser.channelPublicKey = Base64.toBase64String(pair.getPublic().getEncoded());
			browser.init("transfer-cert");
			assertEquals("invalid argument", browser.one("transfer-cert", message("cmd", "get")).get("message"));
		} finally {
			DelfinoSC.privateKey = configured;
		}
	}

	@Test
	void transferCertOverOne() throws Exception {
		WebApp.Browser browser = new WebApp.Browser();
		String hash = hash();
		assertEquals(1L, browser.one("transfer-cert", message("cmd", "put", "authCodeHash", hash, "p12", "UDEy")).get("status"));
		assertEquals("UDEy", browser.one("transfer-cert", message("cmd", "get", "authCodeHash", hash)).get("p12"));
	}

	@Test
	void signKeyVerifiesWithPublicKey() throws Exception {
		WebApp.Browser browser = new WebApp.Browser();
		String publicKey = (String) parse(browser.service("service=publicKey")).get("publicKey");
		// The sign-key publicKey command and the publicKey service must return the same key.
		assertEquals(publicKey, browser.one("sign-key", message("cmd", "publicKey")).get("publicKey"));

		JSONObject signed = browser.one("sign-key", message("cmd", "sign", "data", "key to sign"));
		Signature sig = Signature.getInstance("SHA256withRSA");
		// Verifies SHA256withRSA over the UTF-8 bytes of the data, which proves the signature and
		// the public key belong together.
		sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey))));
		sig.update("key to sign".getBytes("utf-8"));
		assertTrue(sig.verify(Base64.decode((String) signed.get("signature"))));
	}

	@Test
	void ctdServiceDirectly() throws Exception {
		WebApp.Browser browser = new WebApp.Browser();
		String hash = hash();
		// On this endpoint, save, status and get answer status 0, while cancel after the get
		// answers status 1.
		assertEquals("{\"status\":0}", browser.post(CTD, "cmd=save&authCodeHash=" + hash + "&p12=UDEy").trim());
		assertEquals("{\"status\":0}", browser.post(CTD, "cmd=status&authCodeHash=" + hash).trim());
		JSONObject got = parse(browser.post(CTD, "cmd=get&authCodeHash=" + hash));
		assertEquals("UDEy", got.get("p12"));
		assertEquals(0L, got.get("status"));
		assertEquals("{\"status\":1}", browser.post(CTD, "cmd=cancel&authCodeHash=" + hash).trim());
		// size answers a yyyy-MM-dd HH:mm:ss timestamp, then " : ", then a count.
		assertTrue(browser.post(CTD, "cmd=size").trim().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d : \\d+"));
	}

	@Test
	void removeTaskWhileSaving() throws Exception {
		CertTransferDataRepository repository = new CertTransferDataRepository();
		// With -1 as the first setting, the final task run must leave the repository empty.
		repository.setRemoveConfig(-1, repository.getRemoveTimerPeriod());
		Thread saver = new Thread(() -> {
			for (int i = 0; i < 200000; i++)
				repository.save("h" + i, "UDEy");
		});
		saver.start();
		// Runs the remove task over and over on this thread while the saver adds 200000 entries,
		// so removal and saving overlap; one more run after the saver ends must leave size 0.
		while (saver.isAlive())
			repository.task.run();
		repository.task.run();
		assertEquals(0, repository.size());
	}

	@Test
	void keySignerMain() throws Exception {
		String gen = runMain(() -> call(() -> KeySigner.main(new String[] { "gen" })));
		// Pulls the base64 key out of the printed g4.keysign.privateKey line, then checks that the
		// printed output includes the public key derived from it.
		String key = gen.replaceAll("(?s).*\\[g4.keysign.privateKey = (.*?)\\].*", "$1");
		KeySigner signer = new KeySigner();
		signer.setKey(key);
		assertTrue(gen.contains(signer.getPublicKey().toJSONString()));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		java.security.KeyPair pair = generator.generateKeyPair();
		String enc = runMain(() -> call(() -> KeySigner.main(new String[] { "enc", Base64.toBase64String(pair.getPrivate().getEncoded()) })));
		// The JSON output writes / as \/, so the expected base64 is escaped the same way.
		assertTrue(enc.contains(Base64.toBase64String(pair.getPublic().getEncoded()).replace("/", "\\/")));
	}

	@Test
	void certTransferDataClientMainOnPort80() throws Exception {
		WebApp.start();
		// The main talks to the started web app; its output must contain status 0 for the status
		// step and end with a get that returns status 1.
		String out = runMain(() -> call(() -> CertTransferDataClient.main(new String[0])));
		assertTrue(out.contains("=====status\nstatus:0\n"), out);
		assertTrue(out.endsWith("=====get\nauth:1234567890\nstatus:1\n"), out);
	}

	@Test
	void channelErrors() throws Exception {
		WebApp.Browser browser = new WebApp.Browser();
		// Sending data before init gives Error_Not_Inited, and an unknown channel command gives
		// Error_Invalid_Cmd, whose JSON text is pinned with code 4.
		assertEquals(DelfinoSC.Error_Not_Inited, browser.call("storage-secret", "data", "{}"));
		assertEquals(DelfinoSC.Error_Invalid_Cmd, browser.call("storage-secret", "nope", "{}"));
		assertEquals("{\"error\":{\"code\":4,\"message\":\"invalid cmd\"}}", DelfinoSC.Error_Invalid_Cmd);

		browser.init("transfer-cert");
		// Changing sid after init leaves the channel unknown to the service, which answers error
		// code 12.
		browser.sid = "other-sid";
		assertEquals(12L, ((JSONObject) browser.data("transfer-cert", message("cmd", "get")).get("error")).get("code"));
	}

	@Test
	void serviceErrors() throws Exception {
		WebApp.Browser browser = new WebApp.Browser();
		// A missing authCodeHash gives status -1 with invalid argument; an unknown command gives
		// invalid data cmd for transfer-cert and code -11 for sign-key.
		JSONObject noHash = browser.one("transfer-cert", message("cmd", "get"));
		assertEquals(-1L, noHash.get("status"));
		assertEquals("invalid argument", noHash.get("message"));
		assertEquals("invalid data cmd", browser.one("transfer-cert", message("cmd", "nope", "authCodeHash", "h")).get("message"));
		assertEquals(-11L, ((JSONObject) browser.one("sign-key", message("cmd", "nope")).get("error")).get("code"));
	}

	interface Main {
		void run() throws Exception;
	}

	static void call(Main main) {
		// Wraps any exception in a RuntimeException so that a main that throws still fails the
		// test through runMain.
		try {
			main.run();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
