/*
 * Renders randomized on-screen mobile keyboards as images, one each for lowercase letters,
 * uppercase letters and symbols, and returns each through the inherited toJson along with the
 * value string and pixel rectangle of every key. The constructor fixes the geometry from the
 * requested width: padding, left margin, key height, canvas size and the horizontal padding of
 * each function key. Every later render reads those fields. Each public create method picks random
 * positions for blank spacer keys, then draws rows of key images top to bottom and left to right.
 * Drawing also collects one highlight image per distinct key width, which createSelectedKey emits,
 * so that call belongs after the keyboards are built.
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
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;

/**
 * Relies on the inherited loadImage, toJson, random helpers and static saveImage flag; the static
 * geometry fields below are shared by every instance.
 */
public class MobileSKeyboardGenerator extends SKeyboardGenerator {

    private static final String DELFINO_PATH = "/images/mobile/common/x1/delfino.png";

    /**
     * Gaps between keys and between rows; both the minimum width and every row loop add these.
     */
    private static int spacingX = 3;
    private static int spacingY = 10;

    /**
     * Nominal size of a character key image; the constructor sizes rows from these numbers, while
     * addKey sizes each key from the actual image width.
     */
    private static int keyImgWidth = 20;
    private static int keyImgHeight = 33;

    /**
     * Corner arcs for both drawn keys and highlight images.
     */
    private static int arcWidth = 8;
    private static int arcHeight = 8;

    /**
     * These defaults survive only when the requested width is below the minimum; otherwise the
     * constructor replaces both.
     */
    private int width = 320;
    private int height = 255;

    private int marginLeft = 2;

    /**
     * Space between a key image and its border on each side; the constructor grows it to spread
     * extra width across the keys.
     */
    private int padding = 2;

    private int commonKeyWidth = keyImgWidth + padding * 2;

    private int keyHeight = keyImgHeight + padding * 2;

    /**
     * Chosen in the constructor so that the shift image plus twice this value fills the shift
     * slot; the other PaddingX fields do the same for their keys.
     */
    int shiftPaddingX;

    int resetPaddingX;

    int specialPaddingX;

    int spacePaddingX;

    int backspacePaddingX;

    int enterPaddingX;

    /**
     * Half-transparent fill (alpha 128) used by the highlight images, with the solid border colour
     * below.
     */
    static Color SelectedKeyBgColor = new Color(204, 204, 204, 128);

    static Color SelectedKeyBorderColor = new Color(0, 102, 204);

    /**
     * Highlight images keyed by key width, filled as a side effect of drawing keys and kept across
     * every render by this instance.
     */
    Map<Integer, BufferedImage> selectedKeyImgs = new HashMap<Integer, BufferedImage>();

    // "1" selects the dark enter key style
    private String style;

    /**
     * Loads the function key images to measure them, so it throws IOException when any of them
     * fails to load.
     */
    public MobileSKeyboardGenerator(int kbdWidth, String style, ServletContext ctx) throws IOException {
        super(ctx);
        this.style = style;

        // The minimum width fits eleven nominal keys with default padding, ten gaps and two
        // margins: 220 + 44 + 30 + 4 = 298; the minimum height is five rows and four gaps: 165 +
        // 20 + 40 = 225.
        int minWidth = (keyImgWidth * 11) + ((padding * 2) * 11) + (spacingX * 10) + (marginLeft * 2);
        int minHeight = (keyImgHeight * 5) + ((padding * 2) * 5) + (spacingY * 4);

        // Below the minimum the canvas is widened to 298, and padding, margin, key height and
        // height keep their defaults.
        if (kbdWidth < minWidth) {
            width = minWidth;
        } else {
            // 여백을 키의 각 여백으로...
            padding += ((kbdWidth - minWidth) / 11) / 2;
            // Example for 320: the extra 22 gives 22 / 11 / 2 = 1, so padding becomes 3; the row
            // needs 220 + 66 + 30 = 316, leaving marginLeft (320 - 316) / 2 = 2, keyHeight 39 and
            // height 165 + 30 + 40 = 235.
            marginLeft = (kbdWidth - ((keyImgWidth * 11) + ((padding * 2) * 11) + (spacingX * 10))) / 2;
            keyHeight = keyImgHeight + padding * 2;
            width = kbdWidth;
            height = (keyImgHeight * 5) + ((padding * 2) * 5) + (spacingY * 4);
        }
        // Recomputed in both branches because the field initializer ran with the default padding.
        commonKeyWidth = keyImgWidth + padding * 2;

        // 기능키 자리맞춤...
        int shiftWidth = commonKeyWidth + (commonKeyWidth / 2) + (spacingX / 2);
        // Function key slots are measured in common key widths: here 1.5 keys plus half a gap, 26
        // + 13 + 1 = 40 at width 320, and the padding is half of what the image leaves over.
        shiftPaddingX = (shiftWidth - getShiftImg(true).getWidth()) / 2;

        int resetWidth = commonKeyWidth + (commonKeyWidth / 2) + (spacingX / 2);
        resetPaddingX = (resetWidth - getResetImg().getWidth()) / 2;

        // The symbol-switch slot spans 2.5 keys and 1.5 gaps, 40 + 26 + 3 = 69 at width 320.
        int special = commonKeyWidth + (commonKeyWidth / 2) + (spacingX / 2) + commonKeyWidth + spacingX;
        specialPaddingX = (special - getSpecialImg().getWidth()) / 2;

        // Space spans five keys and four gaps, 130 + 12 = 142 at width 320.
        int space = (commonKeyWidth * 5) + (spacingX * 4);
        spacePaddingX = (space - getSpaceImg().getWidth()) / 2;

        // Backspace and enter take 42 and 56 at width 320, so the bottom row adds up to 69 + 142 +
        // 42 + 56 + 9 = 318.
        int backspace = commonKeyWidth + spacingX + (commonKeyWidth / 2);
        backspacePaddingX = (backspace - getBackspaceImg().getWidth()) / 2;

        int enter = commonKeyWidth + (commonKeyWidth / 2) + (spacingX / 2) + spacingX + (commonKeyWidth / 2);
        enterPaddingX = (enter - getEnterImg(this.style).getWidth()) / 2;
    }

    /**
     * Writes the superclass's static dir, so the new value is seen by every instance.
     */
    public static void setKeyImageDir(String dir) {
        MobileSKeyboardGenerator.dir = dir;
    }

    /**
     * Each lineNspacer is the insertion index of the single blank key in that row; it must lie
     * between 0 and the row's key count, or ArrayList.add throws IndexOutOfBoundsException.
     */
    private String createAbcKeyboard(boolean isLower, int line0spacer, int line1spacer, int line2spacer,
            int line3spacer) throws IOException {

        BufferedImage spacer = getDelfinoImg();
        BufferedImage shift = getShiftImg(isLower);
        BufferedImage backspace = getBackspaceImg();
        BufferedImage special = getSpecialImg();
        BufferedImage space = getSpaceImg();
        BufferedImage enter = getEnterImg(this.style);
        BufferedImage resetkey = getResetImg();

        // Digits are the same in both cases; only the letters change.
        String line0 = isLower ? "1234567890" : "1234567890";
        String line1 = isLower ? "qwertyuiop" : "QWERTYUIOP";
        String line2 = isLower ? "asdfghjkl" : "ASDFGHJKL";
        String line3 = isLower ? "zxcvbnm" : "ZXCVBNM";

        ArrayList<Rectangle> buttons = new ArrayList<Rectangle>();
        ArrayList<String> keys = new ArrayList<String>();

        ArrayList<BufferedImage> label0 = new ArrayList<BufferedImage>();
        ArrayList<String> label0Char = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {

            // Digit images are numbered from 1 and zero-padded, so i = 0 loads d_01.png and i = 9
            // loads d_10.png, while the letter images are numbered from 0.
            label0.add(loadImage(String.format("/images/mobile/common/x1/d_%02d.png", (i + 1))));
            label0Char.add("" + line0.charAt(i));
        }

        // The spacer image and an empty value go in at the same index, so images and values stay
        // aligned and the row grows to eleven entries.
        label0.add(line0spacer, spacer);
        label0Char.add(line0spacer, "");

        ArrayList<BufferedImage> label1 = new ArrayList<BufferedImage>();
        ArrayList<String> label1Char = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            label1.add(loadImage((isLower ? String.format("/images/mobile/lower/x1/l_1-%d.png", i) : String.format(
                    "/images/mobile/upper/x1/u_1-%d.png", i))));
            label1Char.add("" + line1.charAt(i));
        }
        label1.add(line1spacer, spacer);
        label1Char.add(line1spacer, "");

        ArrayList<BufferedImage> label2 = new ArrayList<BufferedImage>();
        ArrayList<String> label2Char = new ArrayList<String>();
        for (int i = 0; i < 9; i++) {
            label2.add(loadImage((isLower ? String.format("/images/mobile/lower/x1/l_2-%d.png", i) : String.format(
                    "/images/mobile/upper/x1/u_2-%d.png", i))));
            label2Char.add("" + line2.charAt(i));
        }
        label2.add(line2spacer, spacer);
        label2Char.add(line2spacer, "");

        ArrayList<BufferedImage> label3 = new ArrayList<BufferedImage>();
        ArrayList<String> label3Char = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            label3.add(loadImage((isLower ? String.format("/images/mobile/lower/x1/l_3-%d.png", i) : String.format(
                    "/images/mobile/upper/x1/u_3-%d.png", i))));
            label3Char.add("" + line3.charAt(i));
        }
        label3.add(line3spacer, spacer);
        label3Char.add(line3spacer, "");

        // Filled white first because a new ARGB image starts fully transparent.
        BufferedImage kbdImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = kbdImage.getGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, kbdImage.getWidth(), kbdImage.getHeight());

        int x = marginLeft;
        int y = 0;
        // Each key starts where the previous one ended plus spacingX; addKey returns the width it
        // drew.
        for (int i = 0; i < label0.size(); i++) {
            BufferedImage img0 = label0.get(i);
            int w = addKey(keys, label0Char.get(i), graphics, img0, x, y, padding, buttons);
            x = x + w + spacingX;
        }

        x = marginLeft;
        // Each row sits keyHeight plus spacingY below the previous one, so five rows fill exactly
        // the height computed in the constructor's wider branch.
        y += (keyHeight + spacingY);
        for (int i = 0; i < label1.size(); i++) {
            BufferedImage img1 = label1.get(i);
            int w = addKey(keys, label1Char.get(i), graphics, img1, x, y, padding, buttons);
            x = x + w + spacingX;
        }

        // The third row starts half a key and half a gap further right, 13 + 1 = 14 pixels at
        // width 320.
        x = marginLeft + commonKeyWidth / 2 + (spacingX / 2);
        y += (keyHeight + spacingY);
        for (int i = 0; i < label2.size(); i++) {
            BufferedImage img2 = label2.get(i);
            int w = addKey(keys, label2Char.get(i), graphics, img2, x, y, padding, buttons);
            x = x + w + spacingX;
        }

        x = marginLeft;
        y += (keyHeight + spacingY);
        // Shift uses its own horizontal padding to fill its wider slot; its value separates
        // lowercase (control:2) from uppercase (control:3), which addKey also uses to pick the
        // background.
        x = x + addKey(keys, isLower ? "control:2" : "control:3", graphics, shift, x, y, shiftPaddingX, buttons)
                + spacingX;
        for (int i = 0; i < label3.size(); i++) {
            BufferedImage img3 = label3.get(i);
            x = x + addKey(keys, label3Char.get(i), graphics, img3, x, y, padding, buttons) + spacingX;
        }
        x = x + addKey(keys, "control:9", graphics, resetkey, x, y, resetPaddingX, buttons) + spacingX;

        x = marginLeft;
        y += (keyHeight + spacingY);
        x = x + addKey(keys, "control:5", graphics, special, x, y, specialPaddingX, buttons) + spacingX;
        // The space key records a single blank character as its value, unlike spacers, which
        // record an empty string.
        x = x + addKey(keys, " ", graphics, space, x, y, spacePaddingX, buttons) + spacingX;
        x = x + addKey(keys, "control:1", graphics, backspace, x, y, backspacePaddingX, buttons) + spacingX;
        x = x + addKey(keys, "control:4", graphics, enter, x, y, enterPaddingX, buttons) + spacingX;

        // When the inherited saveImage flag is set, the image is also written under /tmp with the
        // width and case in the file name; any write error is ignored and the JSON is still
        // returned.
        if (saveImage) {
            try {
                if (isLower) {
                    ImageIO.write(kbdImage, "png", new File("/tmp/mobile_" + width + "_keyboard_l.png"));
                } else {
                    ImageIO.write(kbdImage, "png", new File("/tmp/mobile_" + width + "_keyboard_u.png"));
                }
            } catch (Exception e) {
            }
        }
        // keys and buttons were appended in the same order, so entry i of one describes entry i of
        // the other.
        return toJson(kbdImage, keys, buttons);
    }

    /**
     * Chooses border and background colours from the key value and delegates; the other arguments
     * pass through unchanged.
     */
    private int addKey(ArrayList<String> keys, String value, Graphics g, BufferedImage img, int x, int y, int padding,
            ArrayList<Rectangle> buttons) {
        if (value.equals("")) {
            return addKey(keys, value, g, img, x, y, padding, buttons, new Color(204, 204, 204), new Color(234, 234,
                    234));
        } else if (value.equals("control:2") || value.equals("control:9") || value.equals("control:5") || value.equals("control:1") || value.equals("control:6")) {
            // These function keys share a blue border on a pale background.
            return addKey(keys, value, g, img, x, y, padding, buttons, new Color(36, 132, 228),
                    new Color(230, 246, 255));
        } else if (value.equals("control:3")) {
            // Uppercase shift gets a stronger background than the other function keys.
            return addKey(keys, value, g, img, x, y, padding, buttons, new Color(36, 132, 228),
                    new Color(165, 240, 254));
        } else if (value.equals("control:4")) {
            // Enter is dark grey when style is "1", matching the enter-1 image; otherwise it is
            // blue.
            if ("1".equals(this.style)) {
                return addKey(keys, value, g, img, x, y, padding, buttons, new Color(64, 64, 64), new Color(83, 83, 83));
            } else {
                return addKey(keys, value, g, img, x, y, padding, buttons, new Color(37, 114, 189), new Color(29, 121,
                        211));
            }
        } else if (value.equals(":shift")) {
            // The symbol keyboard's shift is drawn in function key colours but recorded with an
            // empty value, the same value a spacer records.
            return addKey(keys, "", g, img, x, y, padding, buttons, new Color(36, 132, 228), new Color(230, 246, 255));
        } else {
            // Character keys: grey border on white.
            return addKey(keys, value, g, img, x, y, padding, buttons, new Color(204, 204, 204), Color.WHITE);
        }
    }

    /**
     * Returns the drawn width, the image width plus twice the given padding; a 20-pixel image with
     * padding 3 gives 26.
     */
    private int addKey(ArrayList<String> keys, String value, Graphics g, BufferedImage img, int x, int y, int padding,
            ArrayList<Rectangle> buttons, Color borderColor, Color bgColor) {
        int w = img.getWidth() + (padding * 2);
        int h = keyHeight;
        g.setColor(bgColor);
        g.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
        g.setColor(borderColor);
        // The border is one pixel smaller because drawRoundRect covers width + 1 by height + 1
        // pixels; this keeps the outline inside the w by h rectangle recorded below.
        g.drawRoundRect(x, y, w - 1, h - 1, arcWidth, arcHeight);
        // horizontal offset comes from the parameter, vertical offset from the common key padding
        g.drawImage(img, x + padding, y + this.padding, null);

        keys.add(value);
        buttons.add(new Rectangle(x, y, w, h));
        // Registers a highlight image for this width; repeated widths are skipped there.
        addSelectedKey(w);
        return w;
    }

    /**
     * Each row gets two spacers; the second index applies to a list that already holds the first
     * spacer, so its valid range is one larger.
     */
    private String createSpecialKeyboard(int kbdWidth, int line0spacer1, int line0spacer2, int line1spacer1,
            int line1spacer2, int line2spacer1, int line2spacer2, int line3spacer1, int line3spacer2)
            throws IOException {

        BufferedImage spacer = getDelfinoImg();
        BufferedImage shift = getShiftImg(true);
        BufferedImage backspace = getBackspaceImg();
        BufferedImage abc = getAbcKey();
        BufferedImage space = getSpaceImg();
        BufferedImage enter = getEnterImg(this.style);
        BufferedImage resetKey = getResetImg();

        String line0 = "@#$%^&*()";
        String line1 = "!`~-_=+{}";
        // After Java escapes, this string has 8 characters and the next has 6; the loop counts
        // below must match these lengths or charAt throws.
        String line2 = ";:'\",.[]";
        String line3 = "\\|/?<>";

        ArrayList<Rectangle> buttons = new ArrayList<Rectangle>();
        ArrayList<String> keys = new ArrayList<String>();

        ArrayList<BufferedImage> label0 = new ArrayList<BufferedImage>();
        ArrayList<String> label0Char = new ArrayList<String>();
        for (int i = 0; i < 9; i++) {
            label0.add(loadImage(String.format("/images/mobile/special/x1/s_1-%d.png", i)));
            label0Char.add("" + line0.charAt(i));
        }
        // Both images go in before both values, at the same indices and in the same order, so the
        // two lists end up aligned.
        label0.add(line0spacer1, spacer);
        label0.add(line0spacer2, spacer);
        label0Char.add(line0spacer1, "");
        label0Char.add(line0spacer2, "");

        ArrayList<BufferedImage> label1 = new ArrayList<BufferedImage>();
        ArrayList<String> label1Char = new ArrayList<String>();
        for (int i = 0; i < 9; i++) {
            label1.add(loadImage(String.format("/images/mobile/special/x1/s_2-%d.png", i)));
            label1Char.add("" + line1.charAt(i));
        }
        label1.add(line1spacer1, spacer);
        label1.add(line1spacer2, spacer);
        label1Char.add(line1spacer1, "");
        label1Char.add(line1spacer2, "");

        ArrayList<BufferedImage> label2 = new ArrayList<BufferedImage>();
        ArrayList<String> label2Char = new ArrayList<String>();
        for (int i = 0; i < 8; i++) {
            label2.add(loadImage(String.format("/images/mobile/special/x1/s_3-%d.png", i)));
            label2Char.add("" + line2.charAt(i));
        }
        label2.add(line2spacer1, spacer);
        label2.add(line2spacer2, spacer);
        label2Char.add(line2spacer1, "");
        label2Char.add(line2spacer2, "");

        ArrayList<BufferedImage> label3 = new ArrayList<BufferedImage>();
        ArrayList<String> label3Char = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            label3.add(loadImage(String.format("/images/mobile/special/x1/s_4-%d.png", i)));
            label3Char.add("" + line3.charAt(i));
        }
        label3.add(line3spacer1, spacer);
        label3.add(line3spacer2, spacer);
        label3Char.add(line3spacer1, "");
        label3Char.add(line3spacer2, "");

        // The canvas width comes from the kbdWidth argument, while the height comes from the
        // field.
        BufferedImage kbdImage = new BufferedImage(kbdWidth, height, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = kbdImage.getGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, kbdImage.getWidth(), kbdImage.getHeight());

        int x = marginLeft;
        int y = 0;
        for (int i = 0; i < label0.size(); i++) {
            BufferedImage img0 = label0.get(i);
            x = x + addKey(keys, label0Char.get(i), graphics, img0, x, y, padding, buttons) + spacingX;
        }

        x = marginLeft;
        y += (keyHeight + spacingY);
        for (int i = 0; i < label1.size(); i++) {
            BufferedImage img1 = label1.get(i);
            x = x + addKey(keys, label1Char.get(i), graphics, img1, x, y, padding, buttons) + spacingX;
        }

        x = marginLeft + commonKeyWidth / 2 + (spacingX / 2);
        y += (keyHeight + spacingY);
        for (int i = 0; i < label2.size(); i++) {
            BufferedImage img2 = label2.get(i);
            x = x + addKey(keys, label2Char.get(i), graphics, img2, x, y, padding, buttons) + spacingX;
        }

        x = marginLeft;
        y += (keyHeight + spacingY);
        x = x + addKey(keys, ":shift", graphics, shift, x, y, shiftPaddingX, buttons) + spacingX;
        for (int i = 0; i < label3.size(); i++) {
            BufferedImage img3 = label3.get(i);
            x = x + addKey(keys, label3Char.get(i), graphics, img3, x, y, padding, buttons) + spacingX;
        }

        x = x + addKey(keys, "control:9", graphics, resetKey, x, y, resetPaddingX, buttons) + spacingX;

        x = marginLeft;
        y += (keyHeight + spacingY);
        // The ABC key takes the special key's slot and reuses specialPaddingX, which was computed
        // from special.png, so the widths match only if abc.png is equally wide.
        x = x + addKey(keys, "control:6", graphics, abc, x, y, specialPaddingX, buttons) + spacingX;
        x = x + addKey(keys, " ", graphics, space, x, y, spacePaddingX, buttons) + spacingX;
        x = x + addKey(keys, "control:1", graphics, backspace, x, y, backspacePaddingX, buttons) + spacingX;
        x = x + addKey(keys, "control:4", graphics, enter, x, y, enterPaddingX, buttons) + spacingX;

        if (saveImage) {
            try {
                ImageIO.write(kbdImage, "png", new File("/tmp/mobile_" + kbdWidth + "_keyboard_s.png"));
            } catch (Exception e) {
            }
        }
        return toJson(kbdImage, keys, buttons);
    }

    /**
     * The image is one pixel larger each way than the key because drawRoundRect paints keyWidth +
     * 1 by keyHeight + 1 pixels.
     */
    private void addSelectedKey(int keyWidth) {
        // Keyed by width alone; keyHeight stays fixed once the constructor returns.
        if (selectedKeyImgs.get(keyWidth) != null) {
            return;
        }

        BufferedImage selectImg = new BufferedImage(keyWidth + 1, keyHeight + 1, BufferedImage.TYPE_INT_ARGB);
        Graphics g = selectImg.getGraphics();
        g.setColor(SelectedKeyBgColor);
        g.fillRoundRect(0, 0, keyWidth, keyHeight, arcWidth, arcHeight);
        g.setColor(SelectedKeyBorderColor);
        g.drawRoundRect(0, 0, keyWidth, keyHeight, arcWidth, arcHeight);
        selectedKeyImgs.put(keyWidth, selectImg);
    }

    /**
     * Emits the highlight images as a bracketed list of toJson results separated by a comma and
     * newline, in HashMap iteration order; before any key is drawn it returns [].
     */
    public String createSelectedKey() throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (BufferedImage img : selectedKeyImgs.values()) {
            sb.append(toJson(img));
            sb.append(",\n");
        }
        if (!selectedKeyImgs.isEmpty())
            sb.setLength(sb.length() - ",\n".length());
        sb.append("]");
        return sb.toString();
    }

    private BufferedImage getShiftImg(boolean isLower) throws IOException {
        // true gives the normal shift image for lowercase and false gives the selected one for
        // uppercase; the constructor sizes the slot with the normal one.
        return isLower ? loadImage("/images/mobile/common/x1/shift_normal.png") : loadImage("/images/mobile/common/x1/shift_select.png");
    }

    private BufferedImage getDelfinoImg() throws IOException {
        return loadImage(DELFINO_PATH);
    }

    private BufferedImage getBackspaceImg() throws IOException {
        return loadImage("/images/mobile/common/x1/backspace.png");
    }

    private BufferedImage getSpecialImg() throws IOException {
        return loadImage("/images/mobile/common/x1/special.png");
    }

    private BufferedImage getAbcKey() throws IOException {
        return loadImage("/images/mobile/common/x1/abc.png");
    }

    private BufferedImage getSpaceImg() throws IOException {
        return loadImage("/images/mobile/common/x1/space.png");
    }

    private BufferedImage getEnterImg(String style) throws IOException {
        // Style "1" picks the alternate enter image, paired with the dark enter colours in addKey.
        if ("1".equals(style)) {
            return loadImage("/images/mobile/common/x1/enter-1.png");
        } else {
            return loadImage("/images/mobile/common/x1/enter.png");
        }
    }

    private BufferedImage getResetImg() throws IOException {
        return loadImage("/images/mobile/common/x1/reset.png");
    }

    public String createLowerKeyboard() throws IOException {
        // Each bound equals the number of valid insertion positions: eleven for the ten-key rows,
        // ten for the nine-key row and eight for the seven-key row.
        return createAbcKeyboard(true, nextRandomInt(11), nextRandomInt(11), nextRandomInt(10), nextRandomInt(8));
    }

    public String createUpperKeyboard() throws IOException {
        return createAbcKeyboard(false, nextRandomInt(11), nextRandomInt(11), nextRandomInt(10), nextRandomInt(8));
    }

    public String createSpecialKeyboard() throws IOException {
        // The first spacer's bound is the row's symbol count plus one; the second's bound is one
        // larger, and it also takes the first index as an argument.
        int line0spacer1 = nextRandomInt(10);
        int line0spacer2 = nextRandomIntAbs1Over(11, line0spacer1);

        int line1spacer1 = nextRandomInt(10);
        int line1spacer2 = nextRandomIntAbs1Over(11, line1spacer1);

        int line2spacer1 = nextRandomInt(9);
        int line2spacer2 = nextRandomIntAbs1Over(10, line2spacer1);

        int line3spacer1 = nextRandomInt(7);
        int line3spacer2 = nextRandomIntAbs1Over(8, line3spacer1);

        return createSpecialKeyboard(width, line0spacer1, line0spacer2, line1spacer1, line1spacer2, line2spacer1,
                line2spacer2, line3spacer1, line3spacer2);
    }

    /**
     * Builds keyboards at several widths with style "1" and no servlet context, after turning on
     * saveImage so that each render is written under /tmp.
     */
    public static void main(String[] args) throws IOException {
        MobileSKeyboardGenerator keypad = null;
        System.out.println("########## 320 ##########");

        keypad = new MobileSKeyboardGenerator(320, "1", null);
        SKeyboardGenerator.saveImage = true;
        keypad.createLowerKeyboard();
        keypad.createUpperKeyboard();
        keypad.createSpecialKeyboard();

        System.out.println("########## 360 ##########");
        keypad = new MobileSKeyboardGenerator(360, "1", null);
        keypad.createLowerKeyboard();
        keypad.createUpperKeyboard();
        keypad.createSpecialKeyboard();
        keypad.createSelectedKey();

        System.out.println("########## 375 ##########");
        keypad = new MobileSKeyboardGenerator(375, "1", null);
        keypad.createLowerKeyboard();
        keypad.createUpperKeyboard();
        keypad.createSpecialKeyboard();
        keypad.createSelectedKey();

        System.out.println("########## 384 ##########");
        keypad = new MobileSKeyboardGenerator(384, "1", null);
        keypad.createLowerKeyboard();
        keypad.createUpperKeyboard();
        keypad.createSpecialKeyboard();
        keypad.createSelectedKey();

        System.out.println("########## 414 ##########");
        keypad = new MobileSKeyboardGenerator(414, "1", null);
        keypad.createLowerKeyboard();
        keypad.createUpperKeyboard();
        keypad.createSpecialKeyboard();
        keypad.createSelectedKey();

        System.out.println("########## 700 ##########");
        keypad = new MobileSKeyboardGenerator(700, "1", null);
        keypad.createLowerKeyboard();
        keypad.createUpperKeyboard();
        keypad.createSpecialKeyboard();
        keypad.createSelectedKey();
    }

    /**
     * Stores the image read from the stream in the inherited cacheImg under the same path that
     * getDelfinoImg passes to loadImage; the stream is closed even when reading throws.
     */
    public static void setKeyboardLogo(InputStream is) throws IOException {
        BufferedImage img;
        try {
            img = ImageIO.read(is);
        } finally {
            is.close();
        }

        cacheImg.put(DELFINO_PATH, img);
    }
}
