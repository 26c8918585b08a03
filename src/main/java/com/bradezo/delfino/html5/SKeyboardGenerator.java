/*
 * Shared base for keyboard image generators: subclasses load key images through a process-wide
 * cache, place keys using the random helpers, and serialize the finished image as base64 PNG
 * inside a JSON string, optionally with a clickable map of key labels and rectangles.
 */
package com.bradezo.delfino.html5;

import org.bouncycastle.util.encoders.Base64;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

/**
 * 보안 키보드(SKeyboard) 이미지 생성기의 공통 부분
 */
public abstract class SKeyboardGenerator {
	// 키 이미지 폴더, null 이면 classpath 의 /images/...
	protected static String dir;
	/**
	 * Keyed by the path relative to dir or the classpath; nothing here removes entries, so a
	 * changed file is not reread while it is cached.
	 */
	protected static Map<String, BufferedImage> cacheImg = new Hashtable<String, BufferedImage>();
	// 이미지를 저장할것인지.. 테스트용
	protected static boolean saveImage = false;
	private static SecureRandom random = new SecureRandom();

	protected ServletContext servletContext;

	public SKeyboardGenerator(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public abstract String createLowerKeyboard() throws IOException;

	public abstract String createUpperKeyboard() throws IOException;

	/**
	 * path is appended to dir as a plain string, so the separator must come from one of them; a
	 * null result from ImageIO, meaning an unreadable format, becomes an IOException and is not
	 * cached.
	 */
	protected static BufferedImage loadImage(String path) throws IOException {
		BufferedImage bi = cacheImg.get(path);
		if (bi == null) {
			if (dir != null) {
				bi = ImageIO.read(new File(dir + path));
			} else {
				InputStream is = SKeyboardGenerator.class.getResourceAsStream(path);
				if (is == null)
					throw new IOException("IOException:resource:" + path);
				try {
					bi = ImageIO.read(is);
				} finally {
					is.close();
				}
			}
			if (bi == null)
				throw new IOException("not an image:" + path);
			cacheImg.put(path, bi);
		}
		return bi;
	}

	protected static int nextRandomInt(int bound) {
		// Masking off the sign bit keeps the value non-negative before it is reduced into
		// 0..bound-1, e.g. -5 & MAX_VALUE is 2147483643.
		return (random.nextInt() & Integer.MAX_VALUE) % bound;
	}

	/**
	 * Redraws until the value differs from v by at least 2; with bound 10 and v 4, only 3, 4 and 5
	 * are rejected.
	 */
	protected static int nextRandomIntAbs1Over(int bound, int v) {
		int rand = 0;
		while (Math.abs((rand = nextRandomInt(bound)) - v) <= 1)
			;
		return rand;
	}

	protected static int nextRandomIntAbs1Over(int bound, int v, int v2) {
		int rand = 0;
		while (Math.abs((rand = nextRandomInt(bound)) - v) <= 1 || Math.abs(rand - v2) <= 1)
			;
		return rand;
	}

	private static String toBase64Png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bo);
		return new String(Base64.encode(bo.toByteArray()));
	}

	protected static String toJson(BufferedImage image) throws IOException {
		return "{\"img\":\"" + toBase64Png(image) + "\"}";
	}

	/**
	 * labels and rects are parallel lists; a label prefixed "control:" becomes a control entry
	 * with the prefix cut, and coords are written as left, top, right, bottom.
	 */
	protected static String toJson(BufferedImage image, ArrayList<String> labels, ArrayList<Rectangle> rects)
			throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append("{\"map\":[\n");
		for (int i = 0; i < labels.size(); i++) {
			if (i != 0)
				sb.append(",");
			Rectangle r = rects.get(i);
			String l = labels.get(i);

			sb.append("{\"coords\":");
			sb.append("[" + r.x + "," + r.y + "," + (r.x + r.width) + "," + (r.y + r.height) + "]");
			if (l.startsWith("control:")) {
				sb.append(", \"control\":\"" + l.substring(8) + "\"}");
			} else {
				if (l.equals("\"") || l.equals("\\"))
					l = "\\" + l;
				sb.append(", \"key\":\"" + l + "\"}");
			}
			sb.append("\n");
		}
		sb.append("],\n\"img\":\n");
		sb.append("\"" + toBase64Png(image) + "\"}");
		return sb.toString();
	}
}
