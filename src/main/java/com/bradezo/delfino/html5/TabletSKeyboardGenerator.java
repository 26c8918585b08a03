/*
 * Builds tablet on-screen keyboards as one PNG canvas plus per-key hit data, serialized by the
 * inherited toJson. Each public create method draws random insertion positions for copies of the
 * delfino logo tile and passes them to a private builder. The builder loads the per-key images,
 * splices in the logo tiles with empty labels, and paints the rows left to right on a white
 * canvas. For every painted key it records one label and one Rectangle, in the same order. The
 * static layout fields and the logo stored by setKeyboardLogo are shared by all instances; style
 * only chooses the enter image.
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

public class TabletSKeyboardGenerator extends SKeyboardGenerator {
    private static final String DELFINO_PATH = "/images/tablet/common/x1/delfino.png";

    /**
     * Layout in pixels shared by every instance: keys in a row sit spacingX apart, and in the
     * letter keyboard the first three row breaks advance y by keyHeight + spacingY = 47, so those
     * rows start at y = 0, 47, 94 and 141.
     */
    private static int marginLeft = 0;
    private static int marginTop = 0;
    private static int spacingX = 4;
    private static int spacingY = 8;
    /**
     * Fixed canvas size; Graphics clips any key drawn beyond 524 by 227, while its recorded
     * Rectangle keeps the full image size.
     */
    private static int width = 524;
    private static int height = 227;
    private static int keyHeight = 39;

    /**
     * Only consulted by getEnterImg to pick the enter key image.
     */
    private String style;

    public TabletSKeyboardGenerator(String style, ServletContext servletCtx) {
	super(servletCtx);
	this.style = style;
    }

    /**
     * Each logo index is an ArrayList insertion position, so it must lie in 0..size of its row
     * list at the moment of insertion or add throws IndexOutOfBoundsException: 0..10 for rows 1
     * and 2, 0..9 for delfinoIdx3, 0..10 for delfinoIdx4 (inserted after delfinoIdx3), and 0..7
     * for delfinoIdx5.
     */
    private String createAbcKeyboard(boolean isLowercase, int delfinoIdx1,
	    int delfinoIdx2, int delfinoIdx3, int delfinoIdx4, int delfinoIdx5)
	    throws IOException {

	BufferedImage logotype = getDelfinoImg();
	BufferedImage shift = getShiftImg(isLowercase);
	BufferedImage del = getBackspaceImg();
	BufferedImage special = getSpecialImg();
	BufferedImage space = getSpaceImg();
	BufferedImage enter = getEnterImg(style);
	BufferedImage reset = getResetImg();

	String row1Codes = "1234567890"; // 1234567890
	String row2Codes = isLowercase ? "qwertyuiop" : "QWERTYUIOP";
	String row3Codes = isLowercase ? "asdfghjkl" : "ASDFGHJKL";
	String row4Codes = isLowercase ? "zxcvbnm" : "ZXCVBNM";

	ArrayList<Rectangle> rects = new ArrayList<Rectangle>();
	ArrayList<String> labels = new ArrayList<String>();

	ArrayList<BufferedImage> row1Imgs = new ArrayList<BufferedImage>();
	ArrayList<String> row1Labels = new ArrayList<String>();
	// Image d_01 pairs with label '1' and d_10 with '0', because the file number is i + 1 while
	// the character is taken at index i.
	for (int i = 0; i < 10; i++) {
	    row1Imgs.add(loadImage(String.format(
		    "/images/tablet/common/x1/d_%02d.png", (i + 1))));
	    row1Labels.add("" + row1Codes.charAt(i));
	}
	// Inserting at the same index in both lists shifts later keys right in step, keeping each
	// image aligned with its label; the logo tile's label is empty, so it carries no character.
	row1Imgs.add(delfinoIdx1, logotype);
	row1Labels.add(delfinoIdx1, "");

	ArrayList<BufferedImage> row2Imgs = new ArrayList<BufferedImage>();
	ArrayList<String> row2Labels = new ArrayList<String>();
	for (int i = 0; i < 10; i++) {
	    row2Imgs.add(loadImage(isLowercase ? String.format(
		    "/images/tablet/lower/x1/l_1-%d.png", i)
		    : String.format("/images/tablet/upper/x1/u_1-%d.png", i)));
	    row2Labels.add("" + row2Codes.charAt(i));
	}
	row2Imgs.add(delfinoIdx2, logotype);
	row2Labels.add(delfinoIdx2, "");

	ArrayList<BufferedImage> row3Imgs = new ArrayList<BufferedImage>();
	ArrayList<String> row3Labels = new ArrayList<String>();
	for (int i = 0; i < 9; i++) {
	    row3Imgs.add(loadImage(isLowercase ? String.format(
		    "/images/tablet/lower/x1/l_2-%d.png", i)
		    : String.format("/images/tablet/upper/x1/u_2-%d.png", i)));
	    row3Labels.add("" + row3Codes.charAt(i));
	}
	// Indices count positions in the list as it stands at each insertion: with delfinoIdx3 = 2 and
	// delfinoIdx4 = 5, the logos end up at positions 2 and 5; with delfinoIdx4 = 1 instead, the
	// first logo shifts to position 3.
	row3Imgs.add(delfinoIdx3, logotype);
	row3Labels.add(delfinoIdx3, "");
	row3Imgs.add(delfinoIdx4, logotype);
	row3Labels.add(delfinoIdx4, "");

	ArrayList<BufferedImage> row4Imgs = new ArrayList<BufferedImage>();
	ArrayList<String> row4Labels = new ArrayList<String>();
	for (int i = 0; i < 7; i++) {
	    row4Imgs.add(loadImage(isLowercase ? String.format(
		    "/images/tablet/lower/x1/l_3-%d.png", i)
		    : String.format("/images/tablet/upper/x1/u_3-%d.png", i)));
	    row4Labels.add("" + row4Codes.charAt(i));
	}
	row4Imgs.add(delfinoIdx5, logotype);
	row4Labels.add(delfinoIdx5, "");

	// The white fill makes the gaps between keys opaque rather than transparent in the ARGB image.
	BufferedImage keyboard = new BufferedImage(width, height,
		BufferedImage.TYPE_INT_ARGB);
	Graphics g = keyboard.getGraphics();
	g.setColor(Color.WHITE);
	g.fillRect(0, 0, keyboard.getWidth(), keyboard.getHeight());

	// labels and rects grow in lockstep, so entry k of labels describes the key at rects entry k;
	// x advances by image width plus 4, so 40-pixel keys would start at x = 0, 44, 88.
	int x = marginLeft, y = marginTop;
	for (int i = 0; i < row1Imgs.size(); i++) {
	    BufferedImage b = row1Imgs.get(i);
	    g.drawImage(b, x, y, null);
	    labels.add(row1Labels.get(i));
	    rects.add(new Rectangle(x, y, b.getWidth(), b.getHeight()));
	    x += b.getWidth() + spacingX;
	}
	x = marginLeft;
	y += keyHeight + spacingY;
	for (int i = 0; i < row2Imgs.size(); i++) {
	    BufferedImage b = row2Imgs.get(i);
	    g.drawImage(b, x, y, null);
	    labels.add(row2Labels.get(i));
	    rects.add(new Rectangle(x, y, b.getWidth(), b.getHeight()));
	    x += b.getWidth() + spacingX;
	}
	x = marginLeft;
	y += keyHeight + spacingY;
	for (int i = 0; i < row3Imgs.size(); i++) {
	    BufferedImage b = row3Imgs.get(i);
	    g.drawImage(b, x, y, null);
	    labels.add(row3Labels.get(i));
	    rects.add(new Rectangle(x, y, b.getWidth(), b.getHeight()));
	    x += b.getWidth() + spacingX;
	}
	x = marginLeft;
	y += keyHeight + spacingY;
	g.drawImage(shift, x, y, null);
	// The shift key emits control:2 on the lowercase board and control:3 on the uppercase one.
	labels.add(isLowercase ? "control:2" : "control:3");
	rects.add(new Rectangle(x, y, shift.getWidth(), shift.getHeight()));
	x += shift.getWidth() + spacingX;
	for (int i = 0; i < row4Imgs.size(); i++) {
	    BufferedImage b = row4Imgs.get(i);
	    g.drawImage(b, x, y, null);
	    labels.add(row4Labels.get(i));
	    rects.add(new Rectangle(x, y, b.getWidth(), b.getHeight()));
	    x += b.getWidth() + spacingX;
	}
	// Reset closes the fourth row, after the last letter or logo tile, on the same y.
	g.drawImage(reset, x, y, null);
	labels.add("control:9"); // reset
	rects.add(new Rectangle(x, y, reset.getWidth(), reset.getHeight()));
	x += reset.getWidth() + spacingX;
	x = marginLeft;
	// The step to the fifth row uses the logo image's height instead of keyHeight.
	y += logotype.getHeight() + spacingY;
	g.drawImage(special, x, y, null);
	labels.add("control:5"); // special
	rects.add(new Rectangle(x, y, special.getWidth(), special.getHeight()));
	x += special.getWidth() + spacingX;
	g.drawImage(space, x, y, null);
	labels.add(" ");
	rects.add(new Rectangle(x, y, space.getWidth(), space.getHeight()));
	x += space.getWidth() + spacingX;
	g.drawImage(del, x, y, null);
	labels.add("control:1");
	rects.add(new Rectangle(x, y, del.getWidth(), del.getHeight()));
	x += del.getWidth() + spacingX;
	g.drawImage(enter, x, y, null);
	labels.add("control:4");
	rects.add(new Rectangle(x, y, enter.getWidth(), enter.getHeight()));
	x += enter.getWidth() + spacingX;

	// When the shared saveImage flag is set, the canvas is also written to a per-case file; any
	// write error is ignored and the JSON is still returned.
	if (saveImage) {
	    try {
		if (isLowercase) {
		    ImageIO.write(keyboard, "png", new File(
			    "/tmp/tablet_keyboard_l.png"));
		} else {
		    ImageIO.write(keyboard, "png", new File(
			    "/tmp/tablet_keyboard_u.png"));
		}
	    } catch (Exception e) {

	    }
	}
	// toJson receives 47 entries here: 11 + 11 + 11 in the first three rows, shift + 8 + reset in
	// the fourth, and 4 in the bottom row.
	return toJson(keyboard, labels, rects);
    }

    /**
     * Same insertion rule as the letter board: the first index of a row ranges over 0..base size,
     * and each later index ranges over one more position, since the list has grown by the earlier
     * logos.
     */
    private String createSpecialKeyboard(int delfinoIdx1_1, int delfinoIdx1_2,
	    int delfinoIdx2_1, int delfinoIdx2_2, int delfinoIdx3_1,
	    int delfinoIdx3_2, int delfinoIdx3_3, int delfinoIdx4_1,
	    int delfinoIdx4_2) throws IOException {

	BufferedImage logotype = getDelfinoImg();
	// The special board always shows the unselected shift image.
	BufferedImage shift = getShiftImg(true);
	BufferedImage del = getBackspaceImg();
	BufferedImage abc = getAbcKey();
	BufferedImage space = getSpaceImg();
	BufferedImage enter = getEnterImg(style);
	BufferedImage reset = getResetImg();

	String row1Codes = "@#$%^&*()";
	String row2Codes = "!`~-_=+{}";
	String row3Codes = ";:'\",.[]";
	String row4Codes = "\\|/?<>";

	ArrayList<BufferedImage> row1Imgs = new ArrayList<BufferedImage>();
	ArrayList<String> row1Labels = new ArrayList<String>();
	for (int i = 0; i < 9; i++) {
	    row1Imgs.add(loadImage(String.format(
		    "/images/tablet/special/x1/s_1-%d.png", i)));
	    row1Labels.add("" + row1Codes.charAt(i));
	}
	// Both images are inserted before both labels, but the same index sequence is applied to each
	// list, so they stay aligned; for example, indices 3 then 3 leave logos at positions 3 and 4.
	row1Imgs.add(delfinoIdx1_1, logotype);
	row1Imgs.add(delfinoIdx1_2, logotype);
	row1Labels.add(delfinoIdx1_1, "");
	row1Labels.add(delfinoIdx1_2, "");

	ArrayList<BufferedImage> row2Imgs = new ArrayList<BufferedImage>();
	ArrayList<String> row2Labels = new ArrayList<String>();
	for (int i = 0; i < 9; i++) {
	    row2Imgs.add(loadImage(String.format(
		    "/images/tablet/special/x1/s_2-%d.png", i)));
	    row2Labels.add("" + row2Codes.charAt(i));
	}
	row2Imgs.add(delfinoIdx2_1, logotype);
	row2Imgs.add(delfinoIdx2_2, logotype);
	row2Labels.add(delfinoIdx2_1, "");
	row2Labels.add(delfinoIdx2_2, "");

	ArrayList<BufferedImage> row3Imgs = new ArrayList<BufferedImage>();
	ArrayList<String> row3Labels = new ArrayList<String>();
	for (int i = 0; i < 8; i++) {
	    row3Imgs.add(loadImage(String.format(
		    "/images/tablet/special/x1/s_3-%d.png", i)));
	    row3Labels.add("" + row3Codes.charAt(i));
	}
	row3Imgs.add(delfinoIdx3_1, logotype);
	row3Labels.add(delfinoIdx3_1, "");
	row3Imgs.add(delfinoIdx3_2, logotype);
	row3Labels.add(delfinoIdx3_2, "");
	row3Imgs.add(delfinoIdx3_3, logotype);
	row3Labels.add(delfinoIdx3_3, "");

	ArrayList<BufferedImage> row4Imgs = new ArrayList<BufferedImage>();
	ArrayList<String> row4Labels = new ArrayList<String>();
	for (int i = 0; i < 6; i++) {
	    row4Imgs.add(loadImage(String.format(
		    "/images/tablet/special/x1/s_4-%d.png", i)));
	    row4Labels.add("" + row4Codes.charAt(i));
	}
	row4Imgs.add(delfinoIdx4_1, logotype);
	row4Imgs.add(delfinoIdx4_2, logotype);
	row4Labels.add(delfinoIdx4_1, "");
	row4Labels.add(delfinoIdx4_2, "");

	BufferedImage keyboard = new BufferedImage(width, height,
		BufferedImage.TYPE_INT_ARGB);
	Graphics g = keyboard.getGraphics();
	g.setColor(Color.WHITE);
	g.fillRect(0, 0, keyboard.getWidth(), keyboard.getHeight());

	ArrayList<String> labels = new ArrayList<String>();
	ArrayList<Rectangle> rects = new ArrayList<Rectangle>();

	int x = marginLeft, y = 0;
	for (int i = 0; i < row1Imgs.size(); i++) {
	    BufferedImage b = row1Imgs.get(i);
	    g.drawImage(b, x, y, null);
	    labels.add(row1Labels.get(i));
	    rects.add(new Rectangle(x, y, b.getWidth(), b.getHeight()));
	    x += b.getWidth() + spacingX;
	}
	x = marginLeft;
	// Unlike the letter board, every row break here steps by the logo image's height plus
	// spacingY.
	y += logotype.getHeight() + spacingY;
	for (int i = 0; i < row2Imgs.size(); i++) {
	    BufferedImage b = row2Imgs.get(i);
	    g.drawImage(b, x, y, null);
	    labels.add(row2Labels.get(i));
	    rects.add(new Rectangle(x, y, b.getWidth(), b.getHeight()));
	    x += b.getWidth() + spacingX;
	}
	x = marginLeft;
	y += logotype.getHeight() + spacingY;
	for (int i = 0; i < row3Imgs.size(); i++) {
	    BufferedImage b = row3Imgs.get(i);
	    g.drawImage(b, x, y, null);
	    labels.add(row3Labels.get(i));
	    rects.add(new Rectangle(x, y, b.getWidth(), b.getHeight()));
	    x += b.getWidth() + spacingX;
	}
	x = marginLeft;
	y += logotype.getHeight() + spacingY;
	g.drawImage(shift, x, y, null);
	// On this board the shift key is recorded with an empty label, like the logo tiles.
	labels.add("");
	rects.add(new Rectangle(x, y, shift.getWidth(), shift.getHeight()));
	x += shift.getWidth() + spacingX;
	for (int i = 0; i < row4Imgs.size(); i++) {
	    BufferedImage b = row4Imgs.get(i);
	    g.drawImage(b, x, y, null);
	    labels.add(row4Labels.get(i));
	    rects.add(new Rectangle(x, y, b.getWidth(), b.getHeight()));
	    x += b.getWidth() + spacingX;
	}
	g.drawImage(reset, x, y, null);
	labels.add("control:9"); // reset
	rects.add(new Rectangle(x, y, reset.getWidth(), reset.getHeight()));
	x += reset.getWidth() + spacingX;
	x = marginLeft;
	y += logotype.getHeight() + spacingY;
	g.drawImage(abc, x, y, null);
	// The abc key takes the place that the special key holds on the letter boards.
	labels.add("control:6"); // abc
	rects.add(new Rectangle(x, y, abc.getWidth(), abc.getHeight()));
	x += abc.getWidth() + spacingX;
	g.drawImage(space, x, y, null);
	labels.add(" ");
	rects.add(new Rectangle(x, y, space.getWidth(), space.getHeight()));
	x += space.getWidth() + spacingX;
	g.drawImage(del, x, y, null);
	labels.add("control:1");
	rects.add(new Rectangle(x, y, del.getWidth(), del.getHeight()));
	x += del.getWidth() + spacingX;
	g.drawImage(enter, x, y, null);
	labels.add("control:4");
	rects.add(new Rectangle(x, y, enter.getWidth(), enter.getHeight()));
	x += enter.getWidth() + spacingX;

	if (saveImage) {
	    try {
		ImageIO.write(keyboard, "png", new File(
			"/tmp/tablet_keyboard_s.png"));
	    } catch (Exception e) {

	    }
	}
	// This also yields 47 entries: 11 + 11 + 11 + 10 + 4.
	return toJson(keyboard, labels, rects);
    }

    private BufferedImage getShiftImg(boolean isLowercase) throws IOException {
	return isLowercase ? loadImage("/images/tablet/common/x1/shift_normal.png")
		: loadImage("/images/tablet/common/x1/shift_select.png");
    }

    private BufferedImage getDelfinoImg() throws IOException {
	return loadImage(DELFINO_PATH);
    }

    private BufferedImage getBackspaceImg() throws IOException {
	return loadImage("/images/tablet/common/x1/backspace.png");
    }

    private BufferedImage getSpecialImg() throws IOException {
	return loadImage("/images/tablet/common/x1/special.png");
    }

    private BufferedImage getAbcKey() throws IOException {
	return loadImage("/images/tablet/common/x1/abc.png");
    }

    private BufferedImage getSpaceImg() throws IOException {
	return loadImage("/images/tablet/common/x1/space.png");
    }

    /**
     * Only the exact string "1" selects the alternate image; null or any other style falls back to
     * enter.png, and calling equals on the literal avoids a null dereference.
     */
    private BufferedImage getEnterImg(String style) throws IOException {
	if ("1".equals(style)) {
	    return loadImage("/images/tablet/common/x1/enter-1.png");
	}
	return loadImage("/images/tablet/common/x1/enter.png");
    }

    private BufferedImage getResetImg() throws IOException {
	return loadImage("/images/tablet/common/x1/reset.png");
    }

    public String createLowerKeyboard() throws IOException {
	// The bounds match the insertion positions: 11 for ten-key rows, 10 for the nine-key row, 8
	// for the seven-key row.
	int delfino_idx1 = nextRandomInt(11);
	int delfino_idx2 = nextRandomInt(11);
	int delfino_idx3 = nextRandomInt(10);
	// The second logo of row 3 is derived from the first one, with bound 10, while the list holds
	// 10 entries at its insertion.
	int delfino_idx4 = nextRandomIntAbs1Over(10, delfino_idx3);
	int delfino_idx5 = nextRandomInt(8);

	return createAbcKeyboard(true, delfino_idx1, delfino_idx2,
		delfino_idx3, delfino_idx4, delfino_idx5);
    }

    public String createUpperKeyboard() throws IOException {
	int delfino_idx1 = nextRandomInt(11);
	int delfino_idx2 = nextRandomInt(11);
	int delfino_idx3 = nextRandomInt(10);
	int delfino_idx4 = nextRandomIntAbs1Over(10, delfino_idx3);
	int delfino_idx5 = nextRandomInt(8);

	return createAbcKeyboard(false, delfino_idx1, delfino_idx2,
		delfino_idx3, delfino_idx4, delfino_idx5);
    }

    public String createSpecialKeyboard() throws IOException {
	// Bounds grow by one for each logo already placed in a row, e.g. row 3 uses 9, 10, 11 for its
	// eight symbols plus three logos.
	int delfino_idx1_1 = nextRandomInt(10);
	int delfino_idx1_2 = nextRandomIntAbs1Over(11, delfino_idx1_1);
	int delfino_idx2_1 = nextRandomInt(10);
	int delfino_idx2_2 = nextRandomIntAbs1Over(11, delfino_idx2_1);
	int delfino_idx3_1 = nextRandomInt(9);
	int delfino_idx3_2 = nextRandomIntAbs1Over(10, delfino_idx3_1);
	int delfino_idx3_3 = nextRandomIntAbs1Over(11, delfino_idx3_1,
		delfino_idx3_2);
	int delfino_idx4_1 = nextRandomInt(7);
	int delfino_idx4_2 = nextRandomIntAbs1Over(8, delfino_idx4_1);

	return createSpecialKeyboard(delfino_idx1_1, delfino_idx1_2,
		delfino_idx2_1, delfino_idx2_2, delfino_idx3_1,
		delfino_idx3_2, delfino_idx3_3, delfino_idx4_1, delfino_idx4_2);
    }

    /**
     * Sets the shared saveImage flag so each board is also written to a file, then prints the
     * three JSON results; a null ServletContext is passed to the superclass.
     */
    public static void main(String[] args) throws IOException {
	TabletSKeyboardGenerator t = new TabletSKeyboardGenerator("1", null);
	saveImage = true;
	System.out.println(t.createLowerKeyboard());
	System.out.println(t.createUpperKeyboard());
	System.out.println(t.createSpecialKeyboard());
    }

    /**
     * Replaces the shared logo for all generators; the stream is closed in finally, even when
     * decoding throws.
     */
    public static void setKeyboardLogo(InputStream fileStream)
	    throws IOException {
	BufferedImage img;
	try {
	    img = ImageIO.read(fileStream);
	} finally {
	    fileStream.close();
	}
	// Stored under DELFINO_PATH, the same key that getDelfinoImg passes to loadImage.
	cacheImg.put(DELFINO_PATH, img);
    }
}
