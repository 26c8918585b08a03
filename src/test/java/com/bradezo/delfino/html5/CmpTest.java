/*
 * Tests how CMP messages are relayed between browser requests and a CA over TCP, and tests CmpTcp
 * framing on its own. startPeer opens a loopback server whose accept loop hands each connection to
 * a Peer on its own thread, starts the web app and adds the port to Service.cmpCAs, so cmp calls
 * through WebApp.Browser can reach it. A message is a 4-byte big-endian length followed by the
 * body, and frame builds the base64 form of one. The tests cover handle reuse until type 19,
 * closing a handle, connect and read failures, split reads, and expiry in CmpTcpMap.
 */
package com.bradezo.delfino.html5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

class CmpTest {
	interface Peer {
		void serve(DataInputStream in, DataOutputStream out) throws Exception;
	}

	/** A throwaway CA port on localhost, listed in g4.cmpCA, that serves each connection with peer. */
	static int startPeer(Peer peer) throws Exception {
		// Port 0 picks any free port, and binding to loopback keeps the peer off other interfaces.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> {
						// try-with-resources closes the socket when serve returns or throws, which
						// the client sees as end of stream. Exceptions are dropped, including the
						// EOF raised when the client hangs up.
						try (Socket s = socket) {
							peer.serve(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
						} catch (Exception ignored) {
						}
					}).start();
				}
			} catch (IOException ignored) {
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		WebApp.start();
		Service.cmpCAs.add("localhost:" + server.getLocalPort());
		return server.getLocalPort();
	}

	/** Answers each framed message with its body reversed, until the client closes. */
	static int startReversingCa() throws Exception {
		return startPeer((in, out) -> {
			while (true) {
				// readInt consumes the same 4-byte big-endian header that CmpTcp sends. When the
				// client closes, it throws EOFException and the loop ends.
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				// Swaps bytes from both ends toward the middle, so "gmnv" becomes "vnmg" and every
				// reply proves a real round trip.
				for (int i = 0; i < body.length / 2; i++) {
					byte b = body[i];
					body[i] = body[body.length - 1 - i];
					body[body.length - 1 - i] = b;
				}
				out.writeInt(body.length);
				out.write(body);
				out.flush();
			}
		});
	}

	static String frame(String body) {
		byte[] b = body.getBytes();
		byte[] framed = new byte[4 + b.length];
		// Only the lowest header byte is set, so bodies must be shorter than 256 bytes: "ab"
		// frames as 0,0,0,2 followed by its two bytes.
		framed[3] = (byte) b.length;
		System.arraycopy(b, 0, framed, 4, b.length);
		return Base64.toBase64String(framed);
	}

	static String cmp(WebApp.Browser browser, int port, String type, String handle, String body) throws Exception {
		return browser.service("service=cmp&caHost=localhost&caPort=" + port + "&type=" + type + "&handle=" + handle
				+ "&data=" + URLEncoder.encode(frame(body), "utf-8"));
	}

	@Test
	void relayOnOneConnectionUntilPkiconf() throws Exception {
		int port = startReversingCa();
		WebApp.Browser browser = new WebApp.Browser();
		// All four calls use handle h1. The first three come back reversed, and after the type 19
		// exchange the handle no longer maps to a connection, so the next call reports
		// ERROR_CMP_NoneCmpTcp.
		assertEquals(frame("vnmg"), cmp(browser, port, "21", "h1", "gmnv"));
		assertEquals(frame("rc"), cmp(browser, port, "3", "h1", "cr"));
		assertEquals(frame("fnoc"), cmp(browser, port, "19", "h1", "conf"));
		assertTrue(cmp(browser, port, "3", "h1", "cr").contains("\"code\":" + Service.ERROR_CMP_NoneCmpTcp));

		// Today's log file is named with the yyyyMMdd date, and the service must have written the
		// type 19 line into it.
		String log = new String(Files.readAllBytes(new File("target/delfino-logs",
				"delfino-g4_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log").toPath()));
		assertTrue(log.contains("[serviceCmp] type=[19] handle=[h1]"));
	}

	@Test
	void closeHandle() throws Exception {
		int port = startReversingCa();
		WebApp.Browser browser = new WebApp.Browser();
		assertEquals(frame("ba"), cmp(browser, port, "21", "h2", "ab"));
		// Type -1 closes the handle and answers with an empty body, so the next call on h2 finds
		// no connection.
		assertEquals("", browser.service("service=cmp&type=-1&handle=h2"));
		assertTrue(cmp(browser, port, "3", "h2", "cr").contains("\"code\":" + Service.ERROR_CMP_NoneCmpTcp));
	}

	@Test
	void relayErrors() throws Exception {
		WebApp.Browser browser = new WebApp.Browser();
		// Binds and then releases a port so that nothing listens on it; once it is listed, the
		// relay fails with ERROR_CMP_ConnectException.
		ServerSocket closed = new ServerSocket(0);
		int nothing = closed.getLocalPort();
		closed.close();
		Service.cmpCAs.add("localhost:" + nothing);
		assertTrue(cmp(browser, nothing, "21", "e1", "x").startsWith("{\"error\": {\"code\":" + Service.ERROR_CMP_ConnectException));

		int port = startReversingCa();
		// A type 3 call on a handle that has no stored connection fails with ERROR_CMP_NoneCmpTcp.
		assertTrue(cmp(browser, port, "3", "never", "x").startsWith("{\"error\": {\"code\":" + Service.ERROR_CMP_NoneCmpTcp));

		int midMessage = startPeer((in, out) -> {
			in.readInt();
			// The peer announces 100 bytes but sends 10 and closes, so readFully in recv hits end
			// of stream and the relay reports ERROR_CMP_IOException.
			out.writeInt(100);
			out.write(new byte[10]);
			out.flush();
		});
		assertTrue(cmp(browser, midMessage, "21", "e2", "x").startsWith("{\"error\": {\"code\":" + Service.ERROR_CMP_IOException));

		// a port that g4.cmpCA does not list is never connected to
		try (ServerSocket unlisted = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			assertTrue(cmp(browser, unlisted.getLocalPort(), "21", "e3", "x").startsWith("{\"error\": {\"code\":" + Service.ERROR_CMP_ConnectException));
			// A 200 ms accept timeout shows that no connection was ever attempted to the unlisted
			// port.
			unlisted.setSoTimeout(200);
			assertThrows(SocketTimeoutException.class, unlisted::accept);
		}
	}

	@Test
	void recvFraming() throws Exception {
		int split = startPeer((in, out) -> {
			// The peer consumes the 6-byte frame of "ab" and then answers one byte at a time with
			// pauses, so recv must assemble the header and body across separate reads.
			in.readFully(new byte[6]);
			byte[] answer = { 0, 0, 0, 3, 7, 8, 9 };
			for (byte b : answer) {
				out.write(b);
				out.flush();
				Thread.sleep(20);
			}
		});
		CmpTcp tcp = new CmpTcp("localhost", split);
		tcp.send(frame("ab"));
		assertArrayEquals(new byte[] { 0, 0, 0, 3, 7, 8, 9 }, Base64.decode(tcp.recv()));
		tcp.close();

		// The peer reads the header and returns, which closes the socket; recv sees -1 on the
		// first byte and returns null.
		int closesAtOnce = startPeer((in, out) -> in.readInt());
		tcp = new CmpTcp("localhost", closesAtOnce);
		tcp.send(frame("ab"));
		assertNull(tcp.recv());

		int closesInHeader = startPeer((in, out) -> {
			in.readInt();
			// Only two of the four header bytes arrive before the close, so readFully throws an
			// IOException instead of recv returning null.
			out.write(new byte[] { 0, 0 });
		});
		CmpTcp header = new CmpTcp("localhost", closesInHeader);
		header.send(frame("ab"));
		assertThrows(IOException.class, header::recv);
	}

	@Test
	void mapRemovesConnectionsOlderThanAMinute() throws Exception {
		int port = startReversingCa();
		CmpTcpMap map = new CmpTcpMap();
		CmpTcp old = new CmpTcp("localhost", port);
		// Backdating by 61 s and then clearing lastRemoveTime lets the next add run its sweep,
		// which drops old; the later send on old fails because its socket has been closed.
		old.createTime -= 61 * 1000L;
		map.add("old", old);
		CmpTcp fresh = new CmpTcp("localhost", port);
		map.lastRemoveTime = 0;
		map.add("fresh", fresh);
		assertNull(map.get("old"));
		assertEquals(fresh, map.get("fresh"));
		assertThrows(IOException.class, () -> old.send(frame("x")));
	}
}
