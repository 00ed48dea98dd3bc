/*
 * Runs the real game through Phone and checks loading, the splash, the menus, the text pages, the
 * link screen and both ways to quit. Screens are identified by phase number. Most tests start at
 * the main menu, move the cursor with select, and call go to press a key and wait for the target
 * phase. paint draws one frame of the current phase into a 128x160 image, and pixel, count and
 * assertArrows read colours from it. LeftSoftWhileLoading holds up the first record store open so
 * that a key arrives while loading is still running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.util.ExtendedRecordListener;

public class MenuTest {
	/**
	 * Holds the game in its first load until the test has the started phone and the canvas shows,
	 * then presses left soft.
	 */
	static class LeftSoftWhileLoading implements ExtendedRecordListener {
		/**
		 * The test thread sets this after startOn returns, while the thread that opens the record
		 * store polls it, hence volatile.
		 */
		volatile boolean started;

		/**
		 * The record callbacks do nothing; only the opening of one store matters.
		 */
		public void recordEvent(int type, long timestamp, RecordStore recordStore, int recordId) {
		}

		public void recordAdded(RecordStore recordStore, int recordId) {
		}

		public void recordChanged(RecordStore recordStore, int recordId) {
		}

		public void recordDeleted(RecordStore recordStore, int recordId) {
		}

		public void recordStoreEvent(int type, long timestamp, String name) {
			// Any other event type or store name returns at once.
			if (type != RECORDSTORE_OPEN || !name.equals("GameOptions")) return;
			try {
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				// Blocking here holds up loading until the test has its Phone and the canvas is on
				// screen.
				Phone.waitFor("the canvas shown", () -> {
					Displayable current = javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
					return started && current != null && current.isShown();
				});
				Object canvas = javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Phone.SOFT_LEFT);
				// The listener does not return, so loading does not resume, until the game has
				// recorded the press in its static keysPressed bits.
				Phone.waitFor("the key", () -> ((Long) Phone.field(canvas.getClass(), "keysPressed").get(null) & 0x20000000L) != 0);
			} catch (Exception e) {
				// The interface method cannot throw checked exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void leftSoftWhileLoadingQuits() throws Exception {
		LeftSoftWhileLoading listener = new LeftSoftWhileLoading();
		// The listener is passed in so it is installed before the MIDlet starts and can see its
		// first store open.
		Phone phone = Phone.startOn("phone128.xml", "memory", listener);
		listener.started = true;
		Phone.waitFor("the MIDlet destroyed", phone::destroyed);
		// The MIDlet is destroyed before reaching the splash, phase 2.
		assertTrue(phone.phase() < 2);
	}

	/**
	 * Paints the current phase the way the game does, into an image; again while the game's own
	 * repaint cleared repaintNeeded before the paint read it.
	 */
	static Image paint(Phone phone) throws Exception {
		Image image = Image.createImage(128, 160);
		Graphics g = image.getGraphics();
		// Uses the same small proportional font the splash lines are measured against.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		do {
			// The magenta fill marks an unpainted frame: the loop repeats while the corner pixel
			// still shows it.
			g.setColor(0xFF00FF);
			g.fillRect(0, 0, 128, 160);
			// Setting repaintNeeded before every try means the paint reads true unless the game
			// clears it again in between.
			phone.set("repaintNeeded", true);
			Phone.call(phone.canvas.getClass(), phone.canvas, "paintPhaseContent", g, (byte) phone.phase());
		} while (pixel(image, 0, 0) == 0xFF00FF);
		return image;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Returns only the RGB part of the pixel, so it compares directly with constants such as
		// 0x6040C0.
		return rgb[0] & 0xFFFFFF;
	}

	/**
	 * Counts pixels exactly equal to color over the whole 128x160 image.
	 */
	static int count(Image image, int color) {
		int[] rgb = new int[128 * 160];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		int n = 0;
		for (int c : rgb) if ((c & 0xFFFFFF) == color) n++;
		return n;
	}

	@Test
	public void splashShowsTheWrappedMessageThenTheSecondImage() throws Exception {
		Phone phone = Phone.start();
		phone.waitPhase(2);
		Vector<?> lines = (Vector<?>) phone.get("wrappedLines");
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		StringBuilder text = new StringBuilder();
		for (Object line : lines) {
			// Each wrapped line must fit within 128 pixels in that font.
			assertTrue(line + " fits", font.stringWidth((String) line) <= 128);
			// Joining the lines with single spaces must rebuild the message, so wrapping only
			// removed spaces.
			text.append(text.length() == 0 ? "" : " ").append(line);
		}
		assertTrue(lines.size() > 1);
		assertEquals("Hold the two lanes against ten waves of enemies.", text.toString());
		assertTrue("the message is drawn in black", count(paint(phone), 0) > 20);
		phone.press(Phone.FIRE);
		assertEquals("a key is not taken during the first 2 s", 2, phone.phase());

		// Once the timer reaches 0, paint shows the second image, which has no black pixels.
		Phone.waitFor("2 s", () -> phone.intOf("timer") <= 0);
		Image second = paint(phone);
		assertEquals(0, count(second, 0));
		assertEquals(0x6040C0, pixel(second, 64, 80));
		// Moving the timer well below zero lets the splash go on to phase 3 without a key.
		phone.set("timer", -9000);
		phone.waitPhase(3);
	}

	/**
	 * Moves the cursor down until it lands on the index; there is no time limit, only menu
	 * wrap-around to bring it back.
	 */
	static void select(Phone phone, int index) throws Exception {
		while (phone.intOf("selectedIndex") != index) phone.press(Phone.DOWN);
	}

	@Test
	public void mainMenuWrapsAndOpensEachEntry() throws Exception {
		// With this JAD line the main menu has a Web link entry; without it, Info moves up to
		// index 1.
		Phone phone = Phone.toMenu("WAP-LINK: example.org");
		assertEquals("Main menu|Play|Web link|Info|Help|Exit", phone.texts("menuTexts"));
		// Up from the first entry wraps to the last (4), and down wraps back to 0.
		phone.press(Phone.UP);
		assertEquals(4, phone.intOf("selectedIndex"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.intOf("selectedIndex"));
		// opens[i] is the phase entry i leads to; back[i] is the key that returns to the menu,
		// which is left soft on the link screen.
		int[] opens = { 7, 16, 4, 12, 5 };
		int[] back = { Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT };
		for (int i = 0; i < opens.length; i++) {
			select(phone, i);
			phone.go(Phone.FIRE, opens[i]);
			phone.go(back[i], 3);
		}

		// Without the link entry, index 1 opens Info (phase 4) and index 3 opens the exit
		// confirmation (phase 5).
		phone = Phone.toMenu();
		select(phone, 1);
		phone.go(Phone.FIRE, 4);
		phone.go(Phone.SOFT_RIGHT, 3);
		select(phone, 3);
		phone.go(Phone.FIRE, 5);
	}

	@Test
	public void infoMenuOpensHighScoresPagesAndAbout() throws Exception {
		Phone phone = Phone.toMenu();
		select(phone, 1);
		phone.go(Phone.FIRE, 4);
		assertEquals("Info|High scores|Controls|About", phone.texts("menuTexts"));
		// On an empty store the high scores screen shows three zeros and no new rank (-1).
		phone.go(Phone.FIRE, 11);
		assertEquals("High scores|1.|2.|3.", phone.texts("textLines"));
		assertEquals("0|0|0", phone.texts("highScoreTexts"));
		assertEquals(-1, phone.intOf("newScoreRank"));
		phone.go(Phone.SOFT_RIGHT, 4);
		// The scores are written through the game's own record code and read again when the screen
		// is reopened.
		phone.writeRecord("Score", RulesTest.scores(900, 50, 7));
		phone.go(Phone.FIRE, 11);
		assertEquals("900|50|7", phone.texts("highScoreTexts"));
		phone.go(Phone.SOFT_RIGHT, 4);

		select(phone, 1);
		phone.go(Phone.FIRE, 14);
		assertTrue(phone.texts("textLines").startsWith("Left and right"));
		phone.go(Phone.SOFT_RIGHT, 4);
		select(phone, 2);
		phone.go(Phone.FIRE, 13);
		// The About page, phase 13, wraps its text, and its last line carries the MIDlet-Version
		// that Phone writes into the JAD.
		Vector<?> about = (Vector<?>) phone.get("wrappedLines");
		assertEquals("A two-lane action game.", about.firstElement());
		assertEquals("Version 9.8.7", about.lastElement());
		phone.go(Phone.SOFT_RIGHT, 4);
		phone.go(Phone.SOFT_RIGHT, 3);
	}

	@Test
	public void longPageScrollsToItsLastLineAndBack() throws Exception {
		Phone phone = Phone.toMenu();
		select(phone, 2);
		phone.go(Phone.FIRE, 12);
		int lines = ((Object[]) phone.get("textLines")).length;
		int max = phone.intOf("maxScroll");
		// maxScroll is the line count minus the number of lines that fit in 140 pixels: for
		// example, 25 lines at height 10 fit 14 and leave 11.
		assertEquals(lines - 140 / (Integer) Phone.call(phone.type("BitmapText"), null, "getFontHeight"), max);
		assertTrue(max > 0);
		assertArrows(phone, false, true);
		// One more DOWN than needed leaves the offset at max, so scrolling stops at the last line.
		for (int i = 0; i <= max; i++) phone.press(Phone.DOWN);
		assertEquals(max, phone.intOf("scrollOffset"));
		assertArrows(phone, true, false);
		phone.press(Phone.UP);
		assertEquals(max - 1, phone.intOf("scrollOffset"));
		for (int i = 0; i < max; i++) phone.press(Phone.UP);
		assertEquals(0, phone.intOf("scrollOffset"));
		phone.go(Phone.SOFT_RIGHT, 3);
	}

	static void assertArrows(Phone phone, boolean up, boolean down) throws Exception {
		Image page = paint(phone);
		// Six-pixel strips at the top and bottom edges are searched for the arrow colour.
		int[] top = new int[128 * 6], bottom = new int[128 * 6];
		page.getRGB(top, 0, 128, 0, 0, 128, 6);
		page.getRGB(bottom, 0, 128, 0, 154, 128, 6);
		assertEquals("arrow above", up, contains(top, 0xFFAF74));
		assertEquals("arrow below", down, contains(bottom, 0xFFAF74));
	}

	static boolean contains(int[] pixels, int color) {
		for (int c : pixels) if ((c & 0xFFFFFF) == color) return true;
		return false;
	}

	@Test
	public void exitConfirmationQuitsOrReturns() throws Exception {
		Phone phone = Phone.toMenu();
		select(phone, 1);
		phone.go(Phone.FIRE, 4);
		phone.go(Phone.SOFT_LEFT, 5);
		assertEquals("Exit|Yes|No", phone.texts("menuTexts"));
		// No (DOWN, then FIRE) returns to the screen the confirmation was opened from, phase 4;
		// right soft does the same.
		phone.press(Phone.DOWN);
		phone.go(Phone.FIRE, 4);
		phone.go(Phone.SOFT_LEFT, 5);
		phone.go(Phone.SOFT_RIGHT, 4);
		phone.go(Phone.SOFT_LEFT, 5);
		// FIRE without moving the cursor confirms Yes and ends the MIDlet.
		phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet destroyed", phone::destroyed);

		phone = Phone.toMenu();
		phone.go(Phone.SOFT_LEFT, 5);
		// In the confirmation, left soft also quits.
		phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the MIDlet destroyed", phone::destroyed);
	}

	@Test
	public void linkScreenHandsTheHostToThePlatform() throws Exception {
		Vector<String> messages = new Vector<>();
		// Collects only the platform-request messages from MicroEmulator's message log.
		Message.addListener((level, title, text, throwable) -> {
			if (text.startsWith("MIDlet requests")) messages.add(text);
		});
		Phone phone = Phone.toMenu("WAP-LINK: example.org");
		select(phone, 1);
		phone.go(Phone.FIRE, 16);
		// Leaving the link screen with left soft sends no request; right soft sends one message
		// ending in the host from the JAD as an http address.
		phone.go(Phone.SOFT_LEFT, 3);
		select(phone, 1);
		phone.go(Phone.FIRE, 16);
		phone.go(Phone.SOFT_RIGHT, 3);
		Phone.waitFor("the request", () -> messages.size() == 1);
		assertTrue(messages.get(0), messages.get(0).endsWith(": http://example.org"));

		// With NO, the link screen shows a grey image, ignores left soft, and leaves with right
		// soft without a request.
		phone = Phone.toMenu("WAP-LINK: NO");
		select(phone, 1);
		phone.go(Phone.FIRE, 16);
		assertEquals(0x707070, pixel((Image) phone.get("wapImage"), 50, 30));
		phone.press(Phone.SOFT_LEFT);
		assertEquals(16, phone.phase());
		phone.go(Phone.SOFT_RIGHT, 3);
		// The pause gives a late request time to show up before the count is checked again.
		Thread.sleep(200);
		assertEquals(1, messages.size());
	}
}
