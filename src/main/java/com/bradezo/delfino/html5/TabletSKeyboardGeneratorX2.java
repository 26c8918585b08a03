/*
 * Builds randomized tablet on-screen keyboards (lowercase, uppercase and special) as one 1048×454
 * PNG each, returned as a JSON string. The JSON pairs each key's rectangle with either a typed
 * character or a control code, and carries the image as Base64. The public create methods draw
 * random gap positions and pass them to the private builders. Each builder inserts blank filler
 * images at those positions, so key coordinates change on every call. It then draws the rows left
 * to right, recording labels and rectangles in matching order for toJson. Images are read through
 * loadImage, which caches them in a static map keyed by path.
 */
package com.bradezo.delfino.html5;

import org.bouncycastle.util.encoders.Base64;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 태블릿용 ImageKeypad Image Generator
 */
public class TabletSKeyboardGeneratorX2
{
	/**
	 * Keyed by the image path string and filled only by loadImage; nothing removes entries, so
	 * each path is read at most once while an image is cached for it.
	 */
	private static Map<String, BufferedImage> cacheImg = new HashMap<String, BufferedImage>();
	/**
	 * Optional filesystem root prepended to image paths; while null, images come only from the
	 * classpath.
	 */
	private static String dir;

	private static int marginLeft = 0;
	private static int marginTop = 0;
	/**
	 * Horizontal gap added after every drawn key, including the last in a row.
	 */
	private static int spacingX = 8;
	/**
	 * Vertical gap added between rows on top of the row height.
	 */
	private static int spacingY = 16;
	private static int width = 1048;
	private static int height = 454;
	/**
	 * Row advance used for the first four rows of the letter layout; other row steps use the
	 * filler image height instead.
	 */
	private static int keyHeight = 78;

	/**
	 * Only affects paths not yet cached, because loadImage returns a cached image without
	 * consulting the directory.
	 */
	public static void setKeyImageDir(String dir) {
		TabletSKeyboardGeneratorX2.dir = dir;
	}

	/**
	 * Source for every gap index chosen by the create methods.
	 */
	private static SecureRandom random = new SecureRandom();

	// 이미지를 저장할것인지.. 테스트용
	private static boolean saveImage = false;

	/**
	 * Turns on saveImage so each builder also writes its PNG under /tmp, then prints the three
	 * JSON strings.
	 */
	public static void main(String[] args) throws IOException
	{
		saveImage = true;
		System.out.println(createLowerKeyboard());
		System.out.println(createUpperKeyboard());
		System.out.println(createSpecialKeyboard());
	}

	/**
	 * The gap indexes are ArrayList insertion positions, so each must not exceed the row's size at
	 * insertion time, or add throws IndexOutOfBoundsException. Rows come out as 11, 11, 11 and 10
	 * slots: 10 digits + 1 filler, 10 letters + 1 filler, 9 letters + 2 fillers, and shift + 7
	 * letters + 1 filler + reset. A fifth row holds special, space, backspace and enter.
	 */
	private static String createAbcKeyboard(boolean lower, int row1GapIndex, int row2GapIndex, int row3GapIndex1, int row3GapIndex2, int row4GapIndex) throws IOException
	{
		BufferedImage delfinoImg = getDelfinoImg();
		BufferedImage shiftImg = getShiftImg(lower);
		BufferedImage backspaceImg = getBackspaceImg();
		BufferedImage specialImg = getSpecialImg();
		BufferedImage spaceImg = getSpaceImg();
		BufferedImage enterImg = getEnterImg();
		BufferedImage resetImg = getResetImg();

		// The digit row is identical for both cases; only the letter rows differ.
		String row1 = lower ? "1234567890" : "1234567890";
		String row2 = lower ? "qwertyuiop" : "QWERTYUIOP";
		String row3 = lower ? "asdfghjkl" : "ASDFGHJKL";
		String row4 = lower ? "zxcvbnm" : "ZXCVBNM";

		ArrayList<Rectangle> rects = new ArrayList<Rectangle>();
		ArrayList<String> keyboardLabel = new ArrayList<String>();

		ArrayList<BufferedImage> row1ImgList = new ArrayList<BufferedImage>();
		ArrayList<String> row1LabelList = new ArrayList<String>();
		for (int i = 0; i < 10; i++)
		{
			// Digit images are numbered from 01 with two-digit padding (i = 0 loads d_01), unlike
			// the letter images, which start at 0.
			row1ImgList.add(loadImage(String.format("/images/tablet/common/x2/d_%02d.png", i+1)));
			row1LabelList.add(row1.charAt(i) + "");
		}
		// The filler goes into the image and label lists at the same index, keeping them aligned.
		// Example: index 3 gives d_01, d_02, d_03, filler, d_04, with label "" in the fourth slot.
		row1ImgList.add(row1GapIndex, delfinoImg);
		row1LabelList.add(row1GapIndex, "");


		ArrayList<BufferedImage> row2ImgList = new ArrayList<BufferedImage>();
		ArrayList<String> row2LabelList = new ArrayList<String>();
		for (int i = 0; i < 10; i++)
		{
			row2ImgList.add(loadImage(lower ? String.format("/images/tablet/lower/x2/l_1-%d.png",  i) : String.format("/images/tablet/upper/x2/u_1-%d.png",  i)));
			row2LabelList.add(row2.charAt(i) + "");
		}
		row2ImgList.add(row2GapIndex, delfinoImg);
		row2LabelList.add(row2GapIndex, "");

		ArrayList<BufferedImage> row3ImgList = new ArrayList<BufferedImage>();
		ArrayList<String> row3LabelList = new ArrayList<String>();
		for (int i = 0; i < 9; i++)
		{
			row3ImgList.add(loadImage(lower ? String.format("/images/tablet/lower/x2/l_2-%d.png",  i) : String.format("/images/tablet/upper/x2/u_2-%d.png",  i)));
			row3LabelList.add(row3.charAt(i) + "");
		}
		row3ImgList.add(row3GapIndex1, delfinoImg);
		row3LabelList.add(row3GapIndex1, "");

		// This index applies to the list that already holds the first filler. The create methods
		// keep the two indexes at least 2 apart, so the fillers never touch. Example: first 5,
		// second 3 puts fillers at 3 and 6; first 5, second 7 puts them at 5 and 7.
		row3ImgList.add(row3GapIndex2, delfinoImg);
		row3LabelList.add(row3GapIndex2, "");

		ArrayList<BufferedImage> row4ImgList = new ArrayList<BufferedImage>();
		ArrayList<String> row4LabelList = new ArrayList<String>();
		for (int i = 0; i < 7; i++)
		{
			row4ImgList.add(loadImage(lower ? String.format("/images/tablet/lower/x2/l_3-%d.png",  i) : String.format("/images/tablet/upper/x2/u_3-%d.png",  i)));
			row4LabelList.add(row4.charAt(i) + "");
		}
		row4ImgList.add(row4GapIndex, delfinoImg);
		row4LabelList.add(row4GapIndex, "");


		// The canvas size is fixed by width and height regardless of how wide the drawn rows are.
		BufferedImage mainImg = new BufferedImage(width , height , BufferedImage.TYPE_INT_ARGB);

		Graphics g = mainImg.getGraphics();

		// The white fill shows through wherever key images are transparent or absent.
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, mainImg.getWidth(), mainImg.getHeight());

		int x = marginLeft;
		int y = marginTop;

		BufferedImage img;

		// Each key appends one label and one rectangle in the same step, so index i of
		// keyboardLabel always describes index i of rects, which toJson depends on.
		for (int i = 0; i < row1ImgList.size(); i++)
		{
			img = row1ImgList.get(i);
			g.drawImage(img, x, y, null);
			keyboardLabel.add(row1LabelList.get(i));
			rects.add(new Rectangle(x, y, img.getWidth(), img.getHeight()));
			x += img.getWidth() + spacingX;
		}

		x = marginLeft;
		// Moves down by 78 + 16 = 94 pixels per row, independent of the key images' real heights.
		y += keyHeight + spacingY;

		for (int i = 0; i < row2ImgList.size(); i++)
		{
			img = row2ImgList.get(i);
			g.drawImage(img, x, y, null);
			keyboardLabel.add(row2LabelList.get(i));
			rects.add(new Rectangle(x, y, img.getWidth(), img.getHeight()));
			x += img.getWidth() + spacingX;
		}

		x = marginLeft;
		y += keyHeight + spacingY;
		for (int i = 0; i < row3ImgList.size(); i++)
		{
			img = row3ImgList.get(i);
			g.drawImage(img, x, y, null);
			keyboardLabel.add(row3LabelList.get(i));
			rects.add(new Rectangle(x, y, img.getWidth(), img.getHeight()));
			x += img.getWidth() + spacingX;
		}

		x = marginLeft;
		y += keyHeight + spacingY;
		g.drawImage(shiftImg, x, y, null);
		// The shift key reports control 2 on the lowercase board and 3 on the uppercase one,
		// matching the different shift image chosen by getShiftImg.
		keyboardLabel.add(lower ? "control:2" : "control:3");
		rects.add(new Rectangle(x, y, shiftImg.getWidth(), shiftImg.getHeight()));
		x += shiftImg.getWidth() + spacingX;
		for (int i = 0; i < row4ImgList.size(); i++)
		{
			img = row4ImgList.get(i);
			g.drawImage(img, x, y, null);
			keyboardLabel.add(row4LabelList.get(i));
			rects.add(new Rectangle(x, y, img.getWidth(), img.getHeight()));
			x += img.getWidth() + spacingX;
		}
		g.drawImage(resetImg, x, y, null);
		keyboardLabel.add("control:9");
		rects.add(new Rectangle(x, y, resetImg.getWidth(), resetImg.getHeight()));
		x += resetImg.getWidth() + spacingX;

		x = marginLeft;
		// This step uses the filler image's height rather than keyHeight.
		y += delfinoImg.getHeight() + spacingY;
		g.drawImage(specialImg, x, y, null);
		keyboardLabel.add("control:5");
		rects.add(new Rectangle(x, y, specialImg.getWidth(), specialImg.getHeight()));
		x += specialImg.getWidth() + spacingX;

		g.drawImage(spaceImg, x, y, null);
		// Space is a plain key whose character is a single space, not a control code.
		keyboardLabel.add(" ");
		rects.add(new Rectangle(x, y, spaceImg.getWidth(), spaceImg.getHeight()));
		x += spaceImg.getWidth() + spacingX;

		g.drawImage(backspaceImg, x, y, null);
		keyboardLabel.add("control:1");
		rects.add(new Rectangle(x, y, backspaceImg.getWidth(), backspaceImg.getHeight()));
		x += backspaceImg.getWidth() + spacingX;

		g.drawImage(enterImg, x, y, null);
		keyboardLabel.add("control:4");
		rects.add(new Rectangle(x, y, enterImg.getWidth(), enterImg.getHeight()));
		x += enterImg.getWidth() + spacingX;

		// Debug output only; any write failure is swallowed so the JSON is still returned.
		if( saveImage ) {
			try {
				if( lower )
					ImageIO.write(mainImg, "png", new File("/tmp/tabletx2_keyboard_l.png" ) );
				else
					ImageIO.write(mainImg, "png", new File("/tmp/tabletx2_keyboard_u.png" ) );
			} catch( Exception e ) {}
		}

		return toJson(mainImg, keyboardLabel, rects);
	}

	/**
	 * Builds JSON by string concatenation: a "map" array of entries plus an "img" field holding
	 * the Base64 PNG. Each entry gives coords as [left, top, right, bottom], where right and
	 * bottom are x + width and y + height. Example: a rectangle at (102, 94) sized 94×78 becomes
	 * [102,94,196,172].
	 */
	private static String toJson(BufferedImage mainImg, ArrayList<String> keyboardLabel, ArrayList<Rectangle> rects) throws IOException
	{
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(mainImg, "png", bo);
		byte[] byArray = bo.toByteArray();

		int i;
		StringBuffer sb = new StringBuffer();
		sb.append("{\"map\":[");
		sb.append("\n");
		for (i = 0; i < keyboardLabel.size(); i++)
		{
			if (i != 0) sb.append(",");
			Rectangle r = rects.get(i);
			String l = keyboardLabel.get(i);

			String control = null;
			// "control:" is 8 characters long, so substring(8) keeps the code, e.g. "control:9"
			// becomes "9".
			if (l.startsWith("control:"))
				control = l.substring(8);

			sb.append("{\"coords\":");
			sb.append("[" + r.x + "," + r.y + "," + (r.x+r.width) + "," + (r.y+r.height) + "]");
			// Filler keys have label "", so they come out as entries with "key":"" rather than
			// being omitted.
			if (control != null) sb.append(", \"control\":\""+control+"\"}");
			else
			{
				// Double quote and backslash are the only characters escaped; they are the only
				// ones among the key labels that would otherwise break the JSON string.
				if (l.equals("\"")) l = "\\\"";
				if( l.equals("\\")) l = "\\\\";
				sb.append(", \"key\":\""+l+"\"}");
			}

			sb.append("\n");

		}
		sb.append("],");
		sb.append("\n");
		sb.append("\"img\":");
		sb.append("\n");

		// Base64 output is ASCII, so converting it to a String with the default charset keeps the
		// characters unchanged.
		sb.append("\""+new String(Base64.encode( byArray ))+"\"}");

		return sb.toString();
	}

	/**
	 * Same flow as createAbcKeyboard, but with more fillers. Rows become 9 symbols + 2 fillers, 9
	 * + 2, 8 + 3, and shift + 6 symbols + 2 fillers + reset, so the first three rows again have 11
	 * slots. Each later gap index is a position in the list already grown by the earlier fillers.
	 */
	private static String createSpecialKeyboard(int row1GapIndex1, int row1GapIndex2, int row2GapIndex1, int row2GapIndex2, int row3GapIndex1, int row3GapIndex2, int row3GapIndex3, int row4GapIndex1, int row4GapIndex2) throws IOException
	{
		BufferedImage delfinoImg = getDelfinoImg();
		BufferedImage shiftImg = getShiftImg(true);
		BufferedImage backspaceImg = getBackspaceImg();
		BufferedImage abc = getAbcKey();
		BufferedImage spaceImg = getSpaceImg();
		BufferedImage enterImg = getEnterImg();
		BufferedImage resetImg = getResetImg();

		String row1 = "@#$%^&*()";
		String row2 = "!`~-_=+{}";
		String row3 = ";:'\",.[]";
		String row4 = "\\|/?<>";

		ArrayList<BufferedImage> row1ImgList = new ArrayList<BufferedImage>();
		ArrayList<String> row1LabelList = new ArrayList<String>();
		for (int i = 0; i < 9; i++)
		{
			row1ImgList.add(loadImage(String.format("/images/tablet/special/x2/s_1-%d.png",  i)));
			row1LabelList.add(row1.charAt(i) + "");
		}
		row1ImgList.add(row1GapIndex1, delfinoImg);
		row1ImgList.add(row1GapIndex2, delfinoImg);
		// Labels are inserted in the same order as the images above, so both lists receive
		// identical shifts and stay aligned.
		row1LabelList.add(row1GapIndex1, "");
		row1LabelList.add(row1GapIndex2, "");

		ArrayList<BufferedImage> row2ImgList = new ArrayList<BufferedImage>();
		ArrayList<String> row2LabelList = new ArrayList<String>();
		for (int i = 0; i < 9; i++)
		{
			row2ImgList.add(loadImage(String.format("/images/tablet/special/x2/s_2-%d.png", i)));
			row2LabelList.add(row2.charAt(i) + "");
		}
		row2ImgList.add(row2GapIndex1, delfinoImg);
		row2ImgList.add(row2GapIndex2, delfinoImg);
		row2LabelList.add(row2GapIndex1, "");
		row2LabelList.add(row2GapIndex2, "");

		ArrayList<BufferedImage> row3ImgList = new ArrayList<BufferedImage>();
		ArrayList<String> row3LabelList = new ArrayList<String>();
		for (int i = 0; i < 8; i++)
		{
			row3ImgList.add(loadImage(String.format("/images/tablet/special/x2/s_3-%d.png", i)));
			row3LabelList.add(row3.charAt(i) + "");
		}
		row3ImgList.add(row3GapIndex1, delfinoImg);
		row3LabelList.add(row3GapIndex1, "");
		row3ImgList.add(row3GapIndex2, delfinoImg);
		row3LabelList.add(row3GapIndex2, "");
		row3ImgList.add(row3GapIndex3, delfinoImg);
		row3LabelList.add(row3GapIndex3, "");

		ArrayList<BufferedImage> row4ImgList = new ArrayList<BufferedImage>();
		ArrayList<String> row4LabelList = new ArrayList<String>();
		for (int i = 0; i < 6; i++)
		{
			row4ImgList.add(loadImage(String.format("/images/tablet/special/x2/s_4-%d.png", i)));
			row4LabelList.add(row4.charAt(i) + "");
		}
		row4ImgList.add(row4GapIndex1, delfinoImg);
		row4ImgList.add(row4GapIndex2, delfinoImg);
		row4LabelList.add(row4GapIndex1, "");
		row4LabelList.add(row4GapIndex2, "");

		BufferedImage mainImg = new BufferedImage(width , height , BufferedImage.TYPE_INT_ARGB);

		Graphics g = mainImg.getGraphics();

		g.setColor(Color.WHITE);
		g.fillRect(0, 0, mainImg.getWidth(), mainImg.getHeight());

		ArrayList<String> keyboardLabel = new ArrayList<String>();
		ArrayList<Rectangle> rects = new ArrayList<Rectangle>();

		int x = marginLeft;
		int y = 0;

		BufferedImage img;

		for (int i = 0; i < row1ImgList.size(); i++)
		{
			img = row1ImgList.get(i);
			g.drawImage(img, x, y, null);
			keyboardLabel.add(row1LabelList.get(i));
			rects.add(new Rectangle(x, y, img.getWidth(), img.getHeight()));
			x += img.getWidth() + spacingX;
		}

		x = marginLeft;
		// Row spacing here is the filler image height plus spacingY, not keyHeight.
		y += delfinoImg.getHeight() + spacingY;

		for (int i = 0; i < row2ImgList.size(); i++)
		{
			img = row2ImgList.get(i);
			g.drawImage(img, x, y, null);
			keyboardLabel.add(row2LabelList.get(i));
			rects.add(new Rectangle(x, y, img.getWidth(), img.getHeight()));
			x += img.getWidth() + spacingX;
		}

		x = marginLeft;
		y += delfinoImg.getHeight() + spacingY;

		for (int i = 0; i < row3ImgList.size(); i++)
		{
			img = row3ImgList.get(i);
			g.drawImage(img, x, y, null);
			keyboardLabel.add(row3LabelList.get(i));
			rects.add(new Rectangle(x, y, img.getWidth(), img.getHeight()));
			x += img.getWidth() + spacingX;
		}

		x = marginLeft;
		y += delfinoImg.getHeight() + spacingY;
		g.drawImage(shiftImg, x, y, null);
		// The shift key on this board gets an empty label, so toJson emits it like a filler
		// ("key":"") instead of as a control.
		keyboardLabel.add("");
		rects.add(new Rectangle(x, y, shiftImg.getWidth(), shiftImg.getHeight()));

		x += shiftImg.getWidth() + spacingX;
		for (int i = 0; i < row4ImgList.size(); i++)
		{
			img = row4ImgList.get(i);
			g.drawImage(img, x, y, null);
			keyboardLabel.add(row4LabelList.get(i));
			rects.add(new Rectangle(x, y, img.getWidth(), img.getHeight()));
			x += img.getWidth() + spacingX;
		}
		g.drawImage(resetImg, x, y, null);
		keyboardLabel.add("control:9");
		rects.add(new Rectangle(x, y, resetImg.getWidth(), resetImg.getHeight()));
		x += resetImg.getWidth() + spacingX;

		x = marginLeft;
		y += delfinoImg.getHeight() + spacingY;
		g.drawImage(abc, x, y, null);
		// Control 6 takes the slot that the letter boards give to the special key (control 5).
		keyboardLabel.add("control:6");
		rects.add(new Rectangle(x, y, abc.getWidth(), abc.getHeight()));
		x += abc.getWidth() + spacingX;

		g.drawImage(spaceImg, x, y, null);
		keyboardLabel.add(" ");
		rects.add(new Rectangle(x, y, spaceImg.getWidth(), spaceImg.getHeight()));
		x += spaceImg.getWidth() + spacingX;

		g.drawImage(backspaceImg, x, y, null);
		keyboardLabel.add("control:1");
		rects.add(new Rectangle(x, y, backspaceImg.getWidth(), backspaceImg.getHeight()));
		x += backspaceImg.getWidth() + spacingX;

		g.drawImage(enterImg, x, y, null);
		keyboardLabel.add("control:4");
		rects.add(new Rectangle(x, y, enterImg.getWidth(), enterImg.getHeight()));
		x += enterImg.getWidth() + spacingX;

		// As in the letter boards, a failed debug write is ignored.
		if( saveImage ) {
			try {
				ImageIO.write(mainImg, "png", new File("/tmp/tabletx2_keyboard_s.png" ) );
			} catch( Exception e ) {}
		}

		return toJson(mainImg, keyboardLabel, rects);
	}

	/**
	 * Lowercase boards use the normal shift image and uppercase boards the selected one; the
	 * special board passes true and gets the normal image.
	 */
	private static BufferedImage getShiftImg(boolean lower) throws IOException
	{
		return lower ? loadImage("/images/tablet/common/x2/shift_normal.png") : loadImage("/images/tablet/common/x2/shift_select.png");
	}

	private static BufferedImage getDelfinoImg() throws IOException
	{
		return loadImage("/images/tablet/common/x2/delfino.png");
	}

	private static BufferedImage getBackspaceImg() throws IOException
	{
		return loadImage("/images/tablet/common/x2/backspace.png");
	}

	private static BufferedImage getSpecialImg() throws IOException
	{
		return loadImage("/images/tablet/common/x2/special.png");
	}

	private static BufferedImage getAbcKey() throws IOException
	{
		return loadImage("/images/tablet/common/x2/abc.png");
	}

	private static BufferedImage getSpaceImg() throws IOException
	{
		return loadImage("/images/tablet/common/x2/space.png");
	}

	private static BufferedImage getEnterImg() throws IOException
	{
		return loadImage("/images/tablet/common/x2/enter.png");
	}

	private static BufferedImage getResetImg() throws IOException
	{
		return loadImage("/images/tablet/common/x2/reset.png");
	}

	/**
	 * Returns the cached image if present. Otherwise it tries dir + path when dir is set,
	 * rethrowing any read exception as an IOException after printing it. If no directory is set,
	 * or ImageIO.read returned null for that file, it falls back to the classpath resource at the
	 * same absolute path. The result is then stored in the cache.
	 */
	private static BufferedImage loadImage(String image) throws IOException
	{
		BufferedImage bi = cacheImg.get(image);
		if ( bi == null )
		{
			if (dir != null)
			{
				File file = null;
				try
				{
					file = new File(dir + image);
					bi = ImageIO.read(file);
				}
				catch (Exception e)
				{
					IOException ex = new IOException("Exception:file:" + file, e);
					ex.printStackTrace();
					throw ex;
				}
			}

			InputStream is = null;
			// A missing resource leaves is null; ImageIO.read then throws, and the catch below
			// reports the path as an IOException.
			if (bi == null)
			try
			{
				is = PcSKeyboardGenerator.class.getResourceAsStream(image);
				bi = ImageIO.read(is);
				is.close();
			}
			catch (Exception e)
			{
				throw new IOException("IOException:resource:" + image, e);
			}
			finally
			{
				// Also closes the stream when reading threw before the close inside the try ran.
				if (is != null) is.close();
			}
			cacheImg.put(image, bi);
		}
		return bi;

	}

	/**
	 * Clearing the sign bit makes the value non-negative before the modulo, so results lie in
	 * 0..bound-1; bound must be positive.
	 */
	private static int nextRandomInt(int bound)
	{
		return (random.nextInt() & Integer.MAX_VALUE) % bound;
	}

	/**
	 * Redraws until the result differs from v by at least 2. Example: bound 10 and v = 4 exclude
	 * 3, 4 and 5, leaving 0–2 and 6–9. It only terminates if some value in range qualifies.
	 */
	private static int nextRandomIntAbs1Over(int bound, int v)
	{
		int rand = 0;
		while (Math.abs((rand = nextRandomInt(bound)) - v) <= 1) ;
		return rand;
	}

	/**
	 * Like the two-argument form, but keeps the result at least 2 away from both v and v2. That
	 * excludes at most 6 of the bound values, so with bound 11 some always remain.
	 */
	private static int nextRandomIntAbs1Over(int bound, int v, int v2)
	{
		int rand = 0;
		while (Math.abs((rand = nextRandomInt(bound)) - v) <= 1 || Math.abs(rand - v2) <= 1) ;
		return rand;
	}

	/**
	 * The bounds match the row sizes at insertion time: 0–10 for the 10-key rows, 0–9 for both
	 * inserts into the 9-letter row, and 0–7 for the 7-letter row.
	 */
	public static String createLowerKeyboard() throws IOException
	{
		int rand1 = nextRandomInt(11);
		int rand2 = nextRandomInt(11);
		int rand3 = nextRandomInt(10);
		int rand31 = nextRandomIntAbs1Over(10, rand3);
		int rand41 = nextRandomInt(8);
		return createAbcKeyboard(true, rand1, rand2, rand3, rand31, rand41);
	}

	/**
	 * Same gap choice as the lowercase board; only the case flag passed on differs.
	 */
	public static String createUpperKeyboard() throws IOException
	{
		int rand1 = nextRandomInt(11);
		int rand2 = nextRandomInt(11);
		int rand3 = nextRandomInt(10);
		int rand31 = nextRandomIntAbs1Over(10, rand3);
		int rand41 = nextRandomInt(8);
		return createAbcKeyboard(false, rand1, rand2, rand3, rand31, rand41);
	}

	/**
	 * Each bound is one more than the row size at that insertion: 9 symbols take 0–9 and then
	 * 0–10; 8 take 0–8, 0–9 and then 0–10; 6 take 0–6 and then 0–7. The second and third picks
	 * avoid the earlier ones by at least 2.
	 */
	public static String createSpecialKeyboard() throws IOException
	{
		int rand11 = nextRandomInt(10);
		int rand12 = nextRandomIntAbs1Over(11, rand11);

		int rand21 = nextRandomInt(10);
		int rand22 = nextRandomIntAbs1Over(11, rand21);

		int rand31 = nextRandomInt(9);
		int rand32 = nextRandomIntAbs1Over(10, rand31);
		int rand33 = nextRandomIntAbs1Over(11, rand31, rand32);

		int rand41 = nextRandomInt(7);
		int rand42 = nextRandomIntAbs1Over(8, rand41);

		return createSpecialKeyboard(rand11, rand12, rand21, rand22, rand31, rand32, rand33, rand41, rand42);
	}
}
