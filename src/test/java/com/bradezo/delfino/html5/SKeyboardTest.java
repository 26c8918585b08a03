/*
 * Tests the on-screen keyboard service and its generators. Requests go through WebApp.Browser with
 * service=skeyboard, and each layout in the reply carries a base64 image and a map of entries.
 * Each entry holds a character under "key" or a code under "control", plus coords. The helpers
 * decode the image, collect entries by field name and compare key sets regardless of order.
 * Several tests change generator statics such as cacheImg, the key image directory and random, and
 * reset them in finally blocks because every test shares them.
 */
package com.bradezo.delfino.html5;

import static com.bradezo.delfino.html5.WebApp.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bouncycastle.util.encoders.Base64;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

class SKeyboardTest {
	/**
	 * The 47 characters of the two pc layouts, in matching positions: each character in the upper
	 * string is the shifted form of the lower character at the same index.
	 */
	static final String PC_LOWER = "`1234567890-=qwertyuiop[]\\asdfghjkl;'zxcvbnm,./";
	static final String PC_UPPER = "~!@#$%^&*()_+QWERTYUIOP{}|ASDFGHJKL:\"ZXCVBNM<>?";
	/**
	 * The 32 symbols expected on the mobile and tablet special layouts.
	 */
	static final String SPECIAL = "@#$%^&*()!`~-_=+{};:'\",.[]\\|/?<>";

	static JSONObject keyboard(String query) throws Exception {
		// Uses a fresh Browser for each request; the nonce n-1 is echoed back, which the pc test
		// checks.
		return parse(new WebApp.Browser().service("service=skeyboard&nonce=n-1&" + query));
	}

	static BufferedImage image(JSONObject keyboard) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(Base64.decode((String) keyboard.get("img"))));
	}

	static List<String> keys(JSONObject keyboard, String name) {
		List<String> keys = new ArrayList<String>();
		// Collects only the entries that carry the named field, in map order; assertMap relies on
		// control entries having no key field.
		for (Object o : (JSONArray) keyboard.get("map")) {
			JSONObject key = (JSONObject) o;
			if (key.containsKey(name))
				keys.add((String) key.get(name));
		}
		return keys;
	}

	/** Every character once, the spacers "", and the controls. */
	static void assertMap(JSONObject keyboard, String chars, int spacers, String... controls) {
		// Expected keys are each given character once, one space bar, and spacers as empty
		// strings.
		List<String> keys = keys(keyboard, "key");
		List<String> expected = new ArrayList<String>();
		for (char c : chars.toCharArray())
			expected.add("" + c);
		expected.add(" ");
		for (int i = 0; i < spacers; i++)
			expected.add("");
		// Sorting both lists means only which keys appear, and how often, is compared, not where
		// they sit.
		keys.sort(null);
		expected.sort(null);
		assertEquals(expected, keys);
		// Controls are compared unsorted, so they must appear in exactly this order.
		assertEquals(List.of(controls), keys(keyboard, "control"));
	}

	static void assertSize(JSONObject keyboard, int width, int height) throws IOException {
		BufferedImage img = image(keyboard);
		assertEquals(width, img.getWidth());
		assertEquals(height, img.getHeight());
	}

	@Test
	void pc() throws Exception {
		JSONObject res = keyboard("type=pc");
		assertEquals("n-1", res.get("nonce"));
		// Each pc layout has 7 spacers; lower and upper share controls 9, 1 and 4 and differ only
		// in the second, 2 for lower versus 3 for upper.
		assertMap((JSONObject) res.get("lower"), PC_LOWER, 7, "9", "2", "1", "4");
		assertMap((JSONObject) res.get("upper"), PC_UPPER, 7, "9", "3", "1", "4");
		assertSize((JSONObject) res.get("lower"), 534, 170);
	}

	@Test
	void mobile() throws Exception {
		JSONObject res = keyboard("type=mobile&width=360&style=1");
		assertMap((JSONObject) res.get("lower"), "1234567890qwertyuiopasdfghjklzxcvbnm", 4, "2", "9", "5", "1", "4");
		assertMap((JSONObject) res.get("upper"), "1234567890QWERTYUIOPASDFGHJKLZXCVBNM", 4, "3", "9", "5", "1", "4");
		// The special layout has 9 spacers and its own control order 9, 6, 1, 4, and its image
		// takes the requested 360-pixel width.
		assertMap((JSONObject) res.get("special"), SPECIAL, 9, "9", "6", "1", "4");
		assertSize((JSONObject) res.get("special"), 360, 245);
		// ImageIO.read returns null for data it cannot decode, so calling getClass on the result
		// fails the test if any selected-key image is unreadable.
		for (Object selected : (JSONArray) res.get("selectedKey"))
			assertEquals(BufferedImage.class, image((JSONObject) selected).getClass());

		// An empty width gives a 298-pixel-wide image.
		assertSize((JSONObject) keyboard("type=mobile&width=").get("lower"), 298, 255);
	}

	@Test
	void tablets() throws Exception {
		JSONObject tablet = keyboard("type=tablet");
		assertMap((JSONObject) tablet.get("upper"), "1234567890QWERTYUIOPASDFGHJKLZXCVBNM", 5, "3", "9", "5", "1", "4");
		assertMap((JSONObject) tablet.get("special"), SPECIAL, 10, "9", "6", "1", "4");
		// The tablet lower image is 524 by 227, and tablet-x2 doubles both sides to 1048 by 454.
		assertSize((JSONObject) tablet.get("lower"), 524, 227);

		JSONObject x2 = keyboard("type=tablet-x2");
		JSONObject upper = (JSONObject) x2.get("upper");
		assertMap(upper, "1234567890QWERTYUIOPASDFGHJKLZXCVBNM", 5, "3", "9", "5", "1", "4");
		assertMap((JSONObject) x2.get("special"), SPECIAL, 10, "9", "6", "1", "4");
		assertSize((JSONObject) x2.get("lower"), 1048, 454);
		// Entry 33 of the x2 upper map must span 132 pixels from coords[0] to coords[2].
		JSONArray shift = (JSONArray) ((JSONObject) ((JSONArray) upper.get("map")).get(33)).get("coords");
		assertEquals(132L, (Long) shift.get(2) - (Long) shift.get(0));
	}

	@Test
	void unknownType() throws Exception {
		// An unknown type answers with error code -1.
		assertEquals(-1L, ((JSONObject) keyboard("type=phone").get("error")).get("code"));
	}

	@Test
	void pcSpacersOfOneRowNeverAdjacent() throws Exception {
		PcSKeyboardGenerator generator = new PcSKeyboardGenerator(null, null);
		for (int n = 0; n < 30; n++) {
			JSONArray map = (JSONArray) parse(generator.createLowerKeyboard()).get("map");
			// Starting the last spacer x at -100 lets the first spacer of each row pass the
			// distance check.
			long lastY = -1, lastSpacerX = -100;
			for (Object o : map) {
				JSONObject key = (JSONObject) o;
				JSONArray coords = (JSONArray) key.get("coords");
				long x = (Long) coords.get(0), y = (Long) coords.get(1);
				// Resetting on each new y limits the check to one row, and assumes the map lists
				// entries row by row.
				if (y != lastY)
					lastSpacerX = -100;
				lastY = y;
				if ("".equals(key.get("key"))) {
					// Within a row, spacer x positions must be more than 36 pixels apart; the
					// check is repeated over 30 generated layouts.
					assertTrue(x - lastSpacerX > 36, "adjacent spacers at y=" + y);
					lastSpacerX = x;
				}
			}
		}
	}

	@Test
	void logoOnSpacers() throws Exception {
		// Starts the web app so WebApp.context can supply the servlet context for the logo lookup.
		WebApp.start();
		BufferedImage logo = new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB);
		Graphics g = logo.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 30, 30);
		// A solid red 30-pixel PNG in the test resources serves as the logo.
		ImageIO.write(logo, "png", new File(WebApp.TEST_RESOURCES, "logo.png"));
		try {
			SKeyboard.setKeyboardLogo("/logo.png", WebApp.context.getServletContext());
			JSONObject lower = (JSONObject) keyboard("type=pc").get("lower");
			BufferedImage img = image(lower);
			for (Object o : (JSONArray) lower.get("map")) {
				JSONObject key = (JSONObject) o;
				JSONArray coords = (JSONArray) key.get("coords");
				// Samples 5 pixels inside each key's top-left corner: the pixel must be red
				// exactly when the key is a spacer, so the logo is drawn on spacers and nowhere
				// else.
				int rgb = img.getRGB((int) (long) (Long) coords.get(0) + 5, (int) (long) (Long) coords.get(1) + 5);
				assertEquals("".equals(key.get("key")), rgb == Color.RED.getRGB());
			}
		} finally {
			// Removes the three logo entries from the shared image cache so that later tests do
			// not reuse images cached during this one.
			SKeyboardGenerator.cacheImg.remove("/images/pc/common/dolphin.png");
			SKeyboardGenerator.cacheImg.remove("/images/mobile/common/x1/delfino.png");
			SKeyboardGenerator.cacheImg.remove("/images/tablet/common/x1/delfino.png");
		}
	}

	@Test
	void imagesFromDirAndCached() throws Exception {
		File dir = Files.createTempDirectory("keys").toFile();
		File key = new File(dir, "images/test/key.png");
		key.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(7, 9, BufferedImage.TYPE_INT_RGB), "png", key);
		// an enter-1.png that differs from enter.png; the other pc keys are cached from the classpath first
		BufferedImage enter1 = new BufferedImage(102, 30, BufferedImage.TYPE_INT_RGB);
		Graphics g = enter1.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 102, 30);
		new File(dir, "images/pc/common").mkdirs();
		ImageIO.write(enter1, "png", new File(dir, "images/pc/common/enter-1.png"));
		keyboard("type=pc");
		SKeyboard.setKeyImageDir(dir.getPath());
		try {
			BufferedImage img = SKeyboardGenerator.loadImage("/images/test/key.png");
			assertEquals(7, img.getWidth());
			// After the file is deleted, loadImage returns the same object, which shows the second
			// call is served from cacheImg.
			key.delete();
			assertSame(img, SKeyboardGenerator.loadImage("/images/test/key.png"));

			for (String style : new String[] { "", "1" }) {
				JSONObject lower = (JSONObject) keyboard("type=pc&style=" + style).get("lower");
				JSONArray map = (JSONArray) lower.get("map");
				JSONArray enter = (JSONArray) ((JSONObject) map.get(map.size() - 1)).get("coords"); // control 4, last
				int rgb = image(lower).getRGB((int) (long) (Long) enter.get(0) + 5, (int) (long) (Long) enter.get(1) + 5);
				// Only style 1 draws enter-1.png, so the enter key is red for style 1 and not for
				// the default style.
				assertEquals("1".equals(style), rgb == Color.RED.getRGB(), "style=" + style);
			}
		} finally {
			// Clears the directory and evicts enter-1.png so later pc keyboards use the classpath
			// image again.
			SKeyboard.setKeyImageDir(null);
			SKeyboardGenerator.cacheImg.remove("/images/pc/common/enter-1.png");
		}
	}

	@Test
	void generatorMainsWritePngs() throws Exception {
		PcSKeyboardGenerator.main(new String[0]);
		MobileSKeyboardGenerator.main(new String[0]);
		TabletSKeyboardGenerator.main(new String[0]);
		TabletSKeyboardGeneratorX2.main(new String[0]);
		// Turned off once the mains have run, so later generators in the same JVM see it as false.
		SKeyboardGenerator.saveImage = false;
		// Each main writes its PNGs under /tmp; the checked widths match the service sizes, with
		// the mobile file at 414 pixels.
		assertEquals(534, ImageIO.read(new File("/tmp/pc_keyboard_u.png")).getWidth());
		assertEquals(414, ImageIO.read(new File("/tmp/mobile_414_keyboard_s.png")).getWidth());
		assertEquals(524, ImageIO.read(new File("/tmp/tablet_keyboard_s.png")).getWidth());
		assertEquals(1048, ImageIO.read(new File("/tmp/tabletx2_keyboard_l.png")).getWidth());
	}

	@Test
	void nativeGeneratorRunsToolOnceForOnePosition() throws Exception {
		File dir = Files.createTempDirectory("skeyboard").toFile();
		File tool = new File(dir, "skeyboard");
		Files.copy(new File("stubs/skeyboard").toPath(), tool.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		// Kept so the finally block can put the shared generator back.
		SecureRandom random = PcSKeyboardNativeGenerator.random;
		int[] next = { 0 };
		// With nextInt returning 1, 2, 3 and so on, the tool's output lists spacers 1 to 7.
		PcSKeyboardNativeGenerator.random = new SecureRandom() {
			@Override
			public int nextInt() {
				return ++next[0];
			}
		};
		try {
			String json = PcSKeyboardNativeGenerator.createUpperKeyboard(dir.getPath());
			assertEquals("{\"type\":\"upper\",\"spacers\":[1,2,3,4,5,6,7]}", json.trim());
			// Even with the tool deleted and the counter reset, the same JSON comes back, so the
			// result for this position set is cached rather than produced by running the tool
			// again.
			tool.delete();
			next[0] = 0;
			assertEquals(json, PcSKeyboardNativeGenerator.createUpperKeyboard(dir.getPath()));
		} finally {
			PcSKeyboardNativeGenerator.random = random;
		}
	}
}
