/*
 * Returns keyboard JSON produced by an external skeyboard program, reusing an earlier output file
 * when one for the same random layout exists. createKeyboard draws seven random positions, builds
 * the expected file path from them, and runs the program only when that file is missing; readFile
 * then returns the file as UTF-8 text.
 */
package com.bradezo.delfino.html5;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class PcSKeyboardNativeGenerator {
	static SecureRandom random = new SecureRandom();
	static final int SKeyboard_COUNT = 1;
	static String createKeyboard(String path, String keyboardType)
			throws IOException, InterruptedException {
		int lower_k1,lower_k2,lower_k3,lower_k4,lower_k5,lower_k6,lower_k7;
		
		lower_k1 = Math.abs(random.nextInt()) % 15;

		// Each such loop redraws until the second value of a pair differs from the first.
		while ((lower_k2 = Math.abs(random.nextInt() % 15)) == lower_k1)
			;

		lower_k3 = Math.abs(random.nextInt()) % 14;
		lower_k4 = Math.abs(random.nextInt()) % 13;

		while ((lower_k5 = Math.abs(random.nextInt()) % 13) == lower_k4)
			;

		lower_k6 = Math.abs(random.nextInt()) % 12;

		while ((lower_k7 = Math.abs(random.nextInt()) % 12) == lower_k6)
			;

		// With lower and values 3, 7, 12, 5, 8, 1, 2, the path ends
		// /lower/030712/lower_0307_12_0508_0102.json.
		String filePath = String.format(path
				+ "/%s/%02d%02d%02d/%s_%02d%02d_%02d_%02d%02d_%02d%02d.json",
				keyboardType, lower_k1, lower_k2, lower_k3, keyboardType,
				lower_k1, lower_k2, lower_k3, lower_k4, lower_k5, lower_k6,
				lower_k7);

		// A file already made for the same seven values is returned without running the program
		// again.
		if (new File(filePath).exists())
			return filePath;

		String[] cmd = { path + "/skeyboard", keyboardType, "" + lower_k1, "" + lower_k2, "" + lower_k3,
				"" + lower_k4, "" + lower_k5, "" + lower_k6, "" + lower_k7 };
		// Runs path/skeyboard with the type and seven values as separate arguments and blocks
		// until it exits; the returned path is the one checked above.
		Process p = Runtime.getRuntime().exec(cmd);
		p.waitFor();

		return filePath;
	}

	private static String readFile(String path) throws IOException {
		DataInputStream in = null;

		try {
			in = new DataInputStream(new FileInputStream(path));
			byte[] buf = new byte[in.available()];
			in.readFully(buf);

			return new String(buf, "UTF8");
		} finally {
			if (in != null)
				in.close();
		}
	}

	public static String createLowerKeyboard(String path) throws IOException,
			InterruptedException {
		String filepath = createKeyboard(path, "lower");
		return readFile(filepath);
	}

	public static String createUpperKeyboard(String path) throws IOException,
			InterruptedException {
		String filepath = createKeyboard(path, "upper");
		return readFile(filepath);
	}

}
