package com.bradezo.delfino.html5;

import org.bouncycastle.util.encoders.Base64;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * CA 의 CMP 포트와의 TCP 연결. 메시지는 4 byte(big-endian) 길이 + 그 길이만큼의 내용이다.
 */
public class CmpTcp {
	static int readTimeoutMillis = 30000;

	private String host;
	private int port;
	private Socket socket;
	long createTime = System.currentTimeMillis();

	public CmpTcp(String host, int port) throws UnknownHostException, IOException {
		this.host = host;
		this.port = port;
		socket = new Socket(host, port);
		socket.setSoTimeout(readTimeoutMillis);
	}

	/**
	 * @param data base64 로 인코딩된 메시지 전체(길이 헤더 포함)
	 */
	public void send(String data) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(Base64.decode(data));
		out.flush();
	}

	/**
	 * @return base64 로 인코딩된 메시지 전체(길이 헤더 포함), 응답 전에 CA 가 연결을 닫으면 null
	 */
	public String recv() throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int first = in.read();
		if (first < 0)
			return null;

		byte[] header = new byte[4];
		header[0] = (byte) first;
		in.readFully(header, 1, 3);
		int length = ByteBuffer.wrap(header).getInt();

		byte[] message = new byte[4 + length];
		System.arraycopy(header, 0, message, 0, 4);
		in.readFully(message, 4, length);
		return Base64.toBase64String(message);
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public long getCreateTime() {
		return createTime;
	}

	@Override
	public String toString() {
		return "CmpTcp[" + host + ":" + port + "]";
	}
}
