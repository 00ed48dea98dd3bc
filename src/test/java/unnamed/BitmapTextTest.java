/*
 * Checks BitmapText's font setup, text width, line wrapping and anchored drawing on a font made of
 * solid black glyphs. The class setup starts the emulator through RulesTest and then builds one
 * image per tag, each as wide as its WIDTHS entry. Because every glyph has a different width, a
 * measured width or a drawn box shows which glyph was used. Before each test, the tables are
 * rebuilt and font 0 is set up again, so each test starts from the same font whatever the previous
 * one changed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** BitmapText's rules, on a font of black glyphs whose widths tell them apart. */
public class BitmapTextTest {
	/** Glyph i stands for TAG[i]; 'x' comes twice. */
	static final byte[] TAG = { 'a', 'B', '(', ')', 'x', 'O', 'x' };
	/**
	 * The widths 2 to 8 are all different, so a width identifies its glyph: for example, "B" draws
	 * exactly three pixels wide.
	 */
	static final int[] WIDTHS = { 2, 3, 4, 5, 6, 7, 8 };
	static Image[] glyphs = new Image[TAG.length];

	@BeforeClass
	public static void emulator() throws Exception {
		RulesTest.emulator();
		for (int i = 0; i < glyphs.length; i++) {
			// Only glyph 4, the first 'x', is 8 pixels tall and the rest are 6; the font height of
			// 8 that the setup test expects comes from this glyph.
			glyphs[i] = Image.createImage(WIDTHS[i], i == 4 ? 8 : 6);
			Graphics g = glyphs[i].getGraphics();
			g.setColor(0);
			// The height of 8 fills the taller glyph and is clipped on the 6-pixel ones.
			g.fillRect(0, 0, WIDTHS[i], 8);
		}
	}

	/**
	 * Builds an array of n copies of one value: repeat(-6, 7) gives seven entries of -6, one for
	 * each glyph.
	 */
	static short[] repeat(int value, int n) {
		short[] a = new short[n];
		for (int i = 0; i < n; i++) a[i] = (short) value;
		return a;
	}

	@Before
	public void font() {
		// The arrays are reset before setupFont runs, so layout or spacing changes made by a
		// previous test don't carry over.
		BitmapText.initArrays();
		BitmapText.setupFont(0, glyphs, TAG, repeat(0, TAG.length), repeat(-6, TAG.length), 6);
	}

	/**
	 * Reads row 0 of the private charIndex table by reflection: the glyph index that character
	 * code c maps to in font 0, or -1 if none.
	 */
	static short glyph(int c) throws Exception {
		return ((short[][]) Phone.field(BitmapText.class, "charIndex").get(null))[0][c];
	}

	@Test
	public void setupFontBuildsTheCharacterTable() throws Exception {
		assertEquals(0, glyph('a'));
		assertEquals("a case with no glyph uses the other", 0, glyph('A'));
		assertEquals(1, glyph('b'));
		// No tag holds 'c' in either case, so both 'C' and 'c' map to -1.
		assertEquals(-1, glyph('C'));
		assertEquals(-1, glyph('c'));
		assertEquals("accented capitals use their base letter", 0, glyph(0xC0));
		assertEquals(0, glyph(0xC5));
		assertEquals(5, glyph(0xD2));
		// This accented U has no base glyph to fall back on.
		assertEquals(-1, glyph(0xD9));
		assertEquals("and so does accented lower case", 0, glyph(0xE0));
		assertEquals(5, glyph(0xF2));
		// Brace and bracket share the glyph of the matching parenthesis.
		assertEquals(2, glyph('{'));
		assertEquals(2, glyph('['));
		assertEquals(3, glyph('}'));
		assertEquals(3, glyph(']'));
		assertEquals("a later duplicate wins", 6, glyph('x'));

		byte[] longer = { 'B', 'a', 'O', 'x', 'x', 'x', 'x', 'x' };
		// Eight tags against seven glyph images are rejected, and the table built before stays as
		// it was.
		assertFalse(BitmapText.setupFont(0, glyphs, longer, repeat(0, 8), repeat(-6, 8), 6));
		assertEquals("unchanged", 0, glyph('a'));
		assertEquals(8, BitmapText.getFontHeight());
		assertEquals(6, BitmapText.getBaseline());
	}

	@Test
	public void widthFollowsTheSpacingMode() {
		BitmapText text = new BitmapText("aB z");
		assertEquals(2 + 3 + 6 + 6, text.width());
		BitmapText.resetLayout();
		assertEquals("monospaced, the cached width is stale", 4 * 6, text.width());
		BitmapText.resetSpacing();
		assertEquals(17, text.width());
		// Swapping 'z' for 'x' uses glyph 6 (width 8), so the width becomes 2 + 3 + 6 + 8 = 19.
		text.setCharAt(3, 'x');
		assertEquals(2 + 3 + 6 + 8, text.width());
	}

	/**
	 * Converts the wrapped lines to strings so they can be compared as an array.
	 */
	static String[] lines(String text, int width) {
		BitmapText[] lines = BitmapText.wrapText(text, width);
		String[] result = new String[lines.length];
		for (int i = 0; i < lines.length; i++) result[i] = lines[i].toString();
		return result;
	}

	@Test
	public void wrapTextBreaksAtSpacesAndNewlines() {
		assertArrayEquals(new String[] { "zz yy", "ww" }, lines("zz yy\nww", 100));
		// At a width of 20, "zz yy" would need 5 × 6 = 30 pixels, so every word goes on its own
		// line.
		assertArrayEquals(new String[] { "zz", "yy", "ww" }, lines("zz yy ww", 20));
		// A word wider than the limit (6 × 6 = 36) still stays whole on one line.
		assertArrayEquals(new String[] { "zzzzzz", "yy" }, lines("zzzzzz yy", 20));
		assertNull(BitmapText.wrapText(null, 20));
		assertEquals(0, BitmapText.wrapText("", 20).length);
	}

	/** Left, top, right and bottom of the black pixels "B" leaves when drawn at (20, 20). */
	static int[] drawn(int anchor) {
		Image image = Image.createImage(40, 40);
		BitmapText.draw(image.getGraphics(), new BitmapText("B"), 20, 20, anchor);
		int[] rgb = new int[40 * 40];
		image.getRGB(rgb, 0, 40, 0, 0, 40, 40);
		// The box starts inverted, so the first black pixel sets all four sides.
		int[] box = { 40, 40, -1, -1 };
		for (int i = 0; i < rgb.length; i++) {
			// Only pure black counts; alpha is masked off.
			if ((rgb[i] & 0xFFFFFF) != 0) continue;
			box[0] = Math.min(box[0], i % 40);
			box[1] = Math.min(box[1], i / 40);
			box[2] = Math.max(box[2], i % 40);
			box[3] = Math.max(box[3], i / 40);
		}
		return box;
	}

	@Test
	public void drawPlacesTextByItsAnchor() {
		// "B" is glyph 1, 3 × 6 pixels, so top-left at (20, 20) covers x 20 to 22 and y 20 to 25.
		assertArrayEquals(new int[] { 20, 20, 22, 25 }, drawn(Graphics.TOP | Graphics.LEFT));
		assertArrayEquals(new int[] { 20, 20, 22, 25 }, drawn(0));
		// Centring moves the glyph left by 1, which is 3 / 2 rounded down; right alignment moves
		// it left by the full width of 3.
		assertArrayEquals(new int[] { 19, 20, 21, 25 }, drawn(Graphics.TOP | Graphics.HCENTER));
		assertArrayEquals(new int[] { 17, 20, 19, 25 }, drawn(Graphics.TOP | Graphics.RIGHT));
		// Moves up 4 for the vertical centre, 8 for the bottom and 6 for the baseline, following
		// font height 8 and baseline 6.
		assertArrayEquals(new int[] { 20, 16, 22, 21 }, drawn(Graphics.VCENTER | Graphics.LEFT));
		assertArrayEquals(new int[] { 20, 12, 22, 17 }, drawn(Graphics.BOTTOM | Graphics.LEFT));
		assertArrayEquals(new int[] { 20, 14, 22, 19 }, drawn(Graphics.BASELINE | Graphics.LEFT));
		// LEFT alone has no vertical part, TOP alone has no horizontal part, and LEFT with RIGHT
		// sets the horizontal part twice.
		for (int bad : new int[] { Graphics.LEFT, Graphics.TOP, Graphics.TOP | Graphics.LEFT | Graphics.RIGHT }) {
			try {
				drawn(bad);
				fail("anchor " + bad);
			} catch (IllegalArgumentException expected) {
				// a missing or doubled axis
			}
		}
	}
}
