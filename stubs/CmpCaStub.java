/*
 * Stand-in for a CA's CMP-over-TCP port (no CA can be had here); not part of the product.
 * It reads framed messages (a 4-byte big-endian length, then that many bytes) and answers each one
 * with a framed message whose body is the body it received, until the client closes.
 * Run: java stubs/CmpCaStub.java [port]   (listens on localhost, port 1829 by default)
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CmpCaStub {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1829;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("CMP CA stand-in on localhost:" + port);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int length;
				try {
					length = in.readInt();
				} catch (EOFException e) {
					return;
				}
				byte[] body = new byte[length];
				in.readFully(body);
				out.writeInt(body.length);
				out.write(body);
				out.flush();
			}
		} catch (IOException e) {
			System.err.println(e);
		}
	}
}
