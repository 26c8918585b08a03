/*
 * Renders a PC-style on-screen keyboard into one image and returns it through the inherited
 * toJson, along with one code string and one hit rectangle for each drawn key. createLowerKeyboard
 * and createUpperKeyboard draw random insertion positions for seven dolphin images across the four
 * character rows, then pass them to createAbcKeyboard. createAbcKeyboard loads the 47 character
 * key images, interleaves the dolphins, draws the rows with staggered left offsets, and appends
 * reset, shift, space, backspace and enter. The gap, padding, row-size and saveImage fields are
 * static, so every instance shares them.
 */
package com.bradezo.delfino.html5;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

public class PcSKeyboardGenerator extends SKeyboardGenerator {
	private static final String DELFINO_PATH = "/images/pc/common/dolphin.png";
	private static int paddingLeft = 0;
	private static int gapX = 6;
	private static int gapY = 5;

	/**
	 * Character keys per row; their sum, 47, equals the length of each alphas string and the
	 * number of l_NN or u_NN images loaded.
	 */
	private static int[] row_keys = { 13, 13, 11, 10 };
	/**
	 * When true, createAbcKeyboard also writes each rendered image under /tmp; only main sets it.
	 */
	private static boolean saveImage = false;
	private String style;

	public PcSKeyboardGenerator(String style, ServletContext context) {
		super(context);
		this.style = style;
	}

	/**
	 * Sets the inherited static dir, so the change applies to every generator rather than to one
	 * instance.
	 */
	public static void setKeyImageDir(String dir) {
		PcSKeyboardGenerator.dir = dir;
	}

	/**
	 * The seven indices are ArrayList insertion positions, so each must lie between 0 and the
	 * row's size at the moment of insertion; a second dolphin in a row may therefore go one slot
	 * further than the first.
	 */
	private String createAbcKeyboard(boolean lower, int dolphinIdx1,
			int dolphinIdx2, int dolphinIdx3, int dolphinIdx4,
			int dolphinIdx5, int dolphinIdx6, int dolphinIdx7)
			throws IOException {

		BufferedImage img_dolphin = getDelfinoImg();
		BufferedImage img_shift = getShiftImg(lower);
		BufferedImage img_backspace = getBackspaceImg();
		BufferedImage img_space = getSpaceImg();
		BufferedImage img_enter = getEnterImg(style);
		BufferedImage img_reset = getResetImg();

		// Characters are in the order the key images are numbered: index i matches image number i
		// + 1, so row 2 starts at 13 + 13 = 26 with 'a' and l_27.png.
		String alphas = lower ? "`1234567890-=qwertyuiop[]\\asdfghjkl;'zxcvbnm,./"
				: "~!@#$%^&*()_+QWERTYUIOP{}|ASDFGHJKL:\"ZXCVBNM<>?";

		ArrayList<Rectangle> rects = new ArrayList<Rectangle>();
		ArrayList<String> codes = new ArrayList<String>();

		ArrayList<BufferedImage> row_0 = new ArrayList<BufferedImage>();
		ArrayList<String> row_txt_0 = new ArrayList<String>();

		for (int i = 0; i < row_keys[0]; i++) {
			row_0.add(loadImage(lower ? String.format(
					"/images/pc/lower/l_%02d.png", i + 1) : String.format(
					"/images/pc/upper/u_%02d.png", i + 1)));
			row_txt_0.add(i, "" + alphas.charAt(i));
		}

		// Inserting shifts later keys right; the dolphin's empty code keeps row_txt_0 the same
		// length and order as row_0.
		row_0.add(dolphinIdx1, img_dolphin);
		row_txt_0.add(dolphinIdx1, "");

		row_0.add(dolphinIdx2, img_dolphin);
		row_txt_0.add(dolphinIdx2, "");

		ArrayList<BufferedImage> row_1 = new ArrayList<BufferedImage>();
		ArrayList<String> row_txt_1 = new ArrayList<String>();
		for (int i = 0; i < row_keys[1]; i++) {
			row_1.add(loadImage(lower ? String.format(
					"/images/pc/lower/l_%02d.png", row_keys[0] + i + 1)
					: String.format("/images/pc/upper/u_%02d.png", row_keys[0]
							+ i + 1)));
			row_txt_1.add(i, "" + alphas.charAt(row_keys[0] + i));
		}
		row_1.add(dolphinIdx3, img_dolphin);
		row_txt_1.add(dolphinIdx3, "");

		ArrayList<BufferedImage> row_2 = new ArrayList<BufferedImage>();
		ArrayList<String> row_txt_2 = new ArrayList<String>();
		for (int i = 0; i < row_keys[2]; i++) {
			row_2.add(loadImage(lower ? String.format(
					"/images/pc/lower/l_%02d.png", row_keys[0] + row_keys[1]
							+ i + 1) : String.format(
					"/images/pc/upper/u_%02d.png", row_keys[0] + row_keys[1]
							+ i + 1)));
			row_txt_2.add(i, "" + alphas.charAt(row_keys[0] + row_keys[1] + i));
		}
		row_2.add(dolphinIdx4, img_dolphin);
		row_txt_2.add(dolphinIdx4, "");

		row_2.add(dolphinIdx5, img_dolphin);
		row_txt_2.add(dolphinIdx5, "");

		ArrayList<BufferedImage> row_3 = new ArrayList<BufferedImage>();
		ArrayList<String> row_txt_3 = new ArrayList<String>();
		for (int i = 0; i < row_keys[3]; i++) {
			row_3.add(loadImage(lower ? String.format(
					"/images/pc/lower/l_%02d.png", row_keys[0] + row_keys[1]
							+ row_keys[2] + i + 1) : String.format(
					"/images/pc/upper/u_%02d.png", row_keys[0] + row_keys[1]
							+ row_keys[2] + i + 1)));
			row_txt_3.add(i, ""
					+ alphas.charAt(row_keys[0] + row_keys[1] + row_keys[2] + i));
		}
		row_3.add(dolphinIdx6, img_dolphin);
		row_txt_3.add(dolphinIdx6, "");

		row_3.add(dolphinIdx7, img_dolphin);
		row_txt_3.add(dolphinIdx7, "");

		// The first entry of row 0, which is a dolphin when dolphinIdx1 is 0, sets the unit key
		// size for the whole layout.
		int key_width = row_0.get(0).getWidth();
		int key_height = row_0.get(0).getHeight();

		// The image is fifteen units wide and five tall: row 0 holds 13 keys plus 2 dolphins,
		// exactly 15 units with 14 gaps, and four character rows plus the control row make five.
		int image_width = key_width * 15 + gapX * 14;
		int image_height = key_height * 5 + gapY * 4;

		BufferedImage image = new BufferedImage(image_width, image_height,
				BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.WHITE);
		// A white fill means any area the staggered rows leave uncovered is white instead of
		// transparent.
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		int p_x = 0;
		int p_y = 0;

		p_x = paddingLeft;
		// Each drawn image adds one code and one rectangle in the same order, so codes.get(n) and
		// rects.get(n) describe the same key when passed to toJson.
		for (int i = 0; i < row_0.size(); i++) {
			BufferedImage img = row_0.get(i);
			graphics.drawImage(img, p_x, p_y, null);
			codes.add(row_txt_0.get(i));
			rects.add(new Rectangle(p_x, p_y, img.getWidth(), img.getHeight()));
			p_x += img.getWidth() + gapX;
		}

		p_y += key_height + gapY;
		// Rows are staggered: with a 40-pixel key and paddingLeft 0, row 1 starts at x = 20, row 2
		// at 40 + 6 = 46 and row 3 at 46 + 20 = 66.
		p_x = paddingLeft + key_width / 2;
		for (int i = 0; i < row_1.size(); i++) {
			BufferedImage img = row_1.get(i);
			graphics.drawImage(img, p_x, p_y, null);
			codes.add(row_txt_1.get(i));
			rects.add(new Rectangle(p_x, p_y, img.getWidth(), img.getHeight()));
			p_x += img.getWidth() + gapX;
		}

		p_x = paddingLeft + key_width + gapX;
		p_y += key_height + gapY;
		for (int i = 0; i < row_2.size(); i++) {
			BufferedImage img = row_2.get(i);
			graphics.drawImage(img, p_x, p_y, null);
			codes.add(row_txt_2.get(i));
			rects.add(new Rectangle(p_x, p_y, img.getWidth(), img.getHeight()));
			p_x += img.getWidth() + gapX;
		}

		p_x = paddingLeft + key_width + gapX + key_width / 2;
		p_y += key_height + gapY;
		for (int i = 0; i < row_3.size(); i++) {
			BufferedImage img = row_3.get(i);
			graphics.drawImage(img, p_x, p_y, null);
			codes.add(row_txt_3.get(i));
			rects.add(new Rectangle(p_x, p_y, img.getWidth(), img.getHeight()));
			p_x += img.getWidth() + gapX;
		}

		// Reset continues row 3 from the x where the loop stopped, so that row holds 10 keys, 2
		// dolphins and reset.
		graphics.drawImage(img_reset, p_x, p_y, null);
		codes.add("control:9");
		rects.add(new Rectangle(p_x, p_y, img_reset.getWidth(), img_reset
				.getHeight()));

		p_x = paddingLeft;
		p_y += key_height + gapY;
		graphics.drawImage(img_shift, p_x, p_y, null);
		// Shift's code and image follow the current case: lower gives shift.png with control:2,
		// upper gives shift_on.png with control:3.
		codes.add(lower ? "control:2" : "control:3");
		rects.add(new Rectangle(p_x, p_y, img_shift.getWidth(), img_shift
				.getHeight()));

		p_x += img_shift.getWidth() + gapX;
		graphics.drawImage(img_space, p_x, p_y, null);
		// Space emits a literal space rather than a control code.
		codes.add(" ");
		rects.add(new Rectangle(p_x, p_y, img_space.getWidth(), img_space
				.getHeight()));

		p_x += img_space.getWidth() + gapX;
		graphics.drawImage(img_backspace, p_x, p_y, null);
		codes.add("control:1");
		rects.add(new Rectangle(p_x, p_y, img_backspace.getWidth(),
				img_backspace.getHeight()));

		p_x += img_backspace.getWidth() + gapX;
		graphics.drawImage(img_enter, p_x, p_y, null);
		codes.add("control:4");
		rects.add(new Rectangle(p_x, p_y, img_enter.getWidth(), img_enter
				.getHeight()));

		p_x += img_enter.getWidth() + gapX;

		// Write failures are swallowed, so a failed file write never stops the JSON from being
		// returned.
		if (saveImage) {
			try {
				if (lower)
					ImageIO.write(image, "png", new File(
							"/tmp/pc_keyboard_l.png"));
				else
					ImageIO.write(image, "png", new File(
							"/tmp/pc_keyboard_u.png"));
			} catch (Exception ignored) {
			}
		}

		return toJson(image, codes, rects);
	}

	private BufferedImage getShiftImg(boolean lower) throws IOException {
		if (lower) {
			return loadImage("/images/pc/common/shift.png");
		}
		return loadImage("/images/pc/common/shift_on.png");
	}

	private BufferedImage getDelfinoImg() throws IOException {
		return loadImage(DELFINO_PATH);
	}

	private BufferedImage getBackspaceImg() throws IOException {
		return loadImage("/images/pc/common/backspace.png");
	}

	private BufferedImage getSpaceImg() throws IOException {
		return loadImage("/images/pc/common/space.png");
	}

	/**
	 * Only the exact string "1" selects enter-1.png; null or any other style, as in main, gives
	 * enter.png.
	 */
	private BufferedImage getEnterImg(String style) throws IOException {
		if ("1".equals(style)) {
			return loadImage("/images/pc/common/enter-1.png");
		} else {
			return loadImage("/images/pc/common/enter.png");
		}
	}

	private BufferedImage getResetImg() throws IOException {
		return loadImage("/images/pc/common/reset.png");
	}

	@Override
	public String createLowerKeyboard() throws IOException {
		// Row 0 grows from 13 to 14 entries after the first insertion, so the second dolphin's
		// bound is row_keys[0] + 1; rows 2 and 3 follow the same pattern, and row 1 gets one
		// dolphin.
		int dolphinIdx1 = nextRandomInt(row_keys[0]);
		int dolphinIdx2 = nextRandomIntAbs1Over(row_keys[0] + 1, dolphinIdx1);
		int dolphinIdx3 = nextRandomInt(row_keys[1]);

		int dolphinIdx4 = nextRandomInt(row_keys[2]);
		int dolphinIdx5 = nextRandomIntAbs1Over(row_keys[2] + 1, dolphinIdx4);

		int dolphinIdx6 = nextRandomInt(row_keys[3]);
		int dolphinIdx7 = nextRandomIntAbs1Over(row_keys[3] + 1, dolphinIdx6);

		return createAbcKeyboard(true, dolphinIdx1, dolphinIdx2, dolphinIdx3,
				dolphinIdx4, dolphinIdx5, dolphinIdx6, dolphinIdx7);
	}

	@Override
	public String createUpperKeyboard() throws IOException {
		// The index draws match createLowerKeyboard; only the case flag passed on differs.
		int dolphinIdx1 = nextRandomInt(row_keys[0]);
		int dolphinIdx2 = nextRandomIntAbs1Over(row_keys[0] + 1, dolphinIdx1);
		int dolphinIdx3 = nextRandomInt(row_keys[1]);

		int dolphinIdx4 = nextRandomInt(row_keys[2]);
		int dolphinIdx5 = nextRandomIntAbs1Over(row_keys[2] + 1, dolphinIdx4);

		int dolphinIdx6 = nextRandomInt(row_keys[3]);
		int dolphinIdx7 = nextRandomIntAbs1Over(row_keys[3] + 1, dolphinIdx6);

		return createAbcKeyboard(false, dolphinIdx1, dolphinIdx2,
				dolphinIdx3, dolphinIdx4, dolphinIdx5, dolphinIdx6,
				dolphinIdx7);
	}

	/**
	 * Reads a replacement dolphin image, closing the stream even when reading throws, and stores
	 * it in the static cacheImg under DELFINO_PATH, the key getDelfinoImg passes to loadImage, so
	 * it affects every generator.
	 */
	public static void setKeyboardLogo(InputStream inputStream)
			throws IOException {
		BufferedImage delfino_img;
		try {
			delfino_img = ImageIO.read(inputStream);
		} finally {
			inputStream.close();
		}
		PcSKeyboardGenerator.cacheImg.put(DELFINO_PATH, delfino_img);
	}

	/**
	 * Builds one generator with no style or ServletContext and renders both cases with saveImage
	 * on, writing pc_keyboard_l.png and pc_keyboard_u.png to /tmp.
	 */
	public static void main(String[] args) throws IOException {
		saveImage = true;

		PcSKeyboardGenerator generator = new PcSKeyboardGenerator(null, null);
		generator.createLowerKeyboard();
		generator.createUpperKeyboard();

	}

}
