/*
 * Plays the running game through Phone and checks the start of a level, movement, combat, items,
 * bomb and item timers, level and game ends, pause, saved games and high scores. Tests reach a
 * level with toMenu and newGame, then steer it by writing the canvas's static fields and map cells
 * through setBlockState, and read actors by reflection. Phase 9 is a level in play, 6 the pause
 * menu, 10 game over and 11 the high scores. The Savegame record holds the level in byte 0 and the
 * score low byte first; the Score record holds three four-byte scores, high byte first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.intOf;

import java.io.File;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
	@Test
	public void newGameStartsLevelZero() throws Exception {
		Phone phone = Phone.toMenu();
		phone.newGame();
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0 }, phone.record("Savegame"));
		Object player = phone.player();
		assertEquals(5, intOf(player, "col"));
		assertEquals(1, intOf(player, "row"));
		assertEquals(40, intOf(player, "health"));
		assertEquals(12, phone.intOf("energy"));
		assertEquals(1, ((Vector<?>) phone.get("actors")).size());
	}

	/** A new game whose first wave never spawns. */
	static Phone gameWithoutEnemies() throws Exception {
		Phone phone = Phone.toMenu();
		phone.newGame();
		// Half of MIN_VALUE keeps the spawn timer far from zero; if it only counts down, it cannot
		// wrap around to a positive value during a test.
		phone.set("spawnTimer", Integer.MIN_VALUE / 2);
		return phone;
	}

	@Test
	public void theMapFitsAWiderAndTallerScreen() throws Exception {
		// The 176x220 device shows how the map is placed on a larger screen.
		Phone phone = Phone.startOn("device.xml", "memory", null);
		phone.skipSplash();
		phone.newGame();
		phone.set("spawnTimer", Integer.MIN_VALUE / 2);
		assertEquals(176, phone.intOf("screenWidth"));
		assertEquals(220, phone.intOf("screenHeight"));
		Image image = Image.createImage(176, 220);
		Phone.call(phone.canvas.getClass(), phone.canvas, "paintPhaseContent", image.getGraphics(), (byte) 9);
		// The map hugs the bottom edge: 160 pixels tall from y 60 to 219, and 160 wide, or 20
		// pixels for each of its eight columns.
		assertEquals("the bottom map row at the bottom edge", 0x402010, MenuTest.pixel(image, 150, 218));
		assertEquals("the top map row 160 pixels higher", 0x102040, MenuTest.pixel(image, 150, 60));
		assertEquals("nothing above the map", 0, MenuTest.pixel(image, 150, 59));
		assertEquals("nothing right of its eight columns", 0, MenuTest.pixel(image, 160, 218));
	}

	@Test
	public void heldKeysMoveThePlayerAndSwitchLanes() throws Exception {
		Phone phone = gameWithoutEnemies();
		Object player = phone.player();
		phone.hold(Phone.RIGHT);
		// pixelX holds 8 fraction bits, so shifting right by 8 gives whole pixels.
		Phone.waitFor("the right margin", () -> intOf(player, "pixelX") >> 8 >= 134);
		// The key stays held a while longer to show the player stops inside the margin instead of
		// going on.
		Thread.sleep(300);
		phone.release(Phone.RIGHT);
		int x = intOf(player, "pixelX") >> 8;
		assertTrue("stops inside the margin at " + x, x >= 134 && x < 137);
		assertEquals(8, intOf(player, "col"));

		phone.press(Phone.UP);
		// hasTarget false means the lane change has finished; it moves the player between rows
		// only, so x stays the same.
		Phone.waitFor("row 0", () -> intOf(player, "row") == 0 && !(Boolean) Phone.get(player, "hasTarget"));
		phone.press(Phone.DOWN);
		Phone.waitFor("row 1", () -> intOf(player, "row") == 1 && !(Boolean) Phone.get(player, "hasTarget"));
		assertEquals(x, intOf(player, "pixelX") >> 8);
	}

	/** A Random whose rolls are all 50: a killed enemy then drops energy while energy is 12 or less. */
	static final Random FIFTY = new Random() {
		@Override
		public int nextInt() {
			return 50;
		}
	};

	/**
	 * Returns the first actor that is not the player, or null if the player is alone.
	 */
	static Object enemy(Phone phone) throws Exception {
		Vector<?> actors = (Vector<?>) phone.get("actors");
		for (Object actor : actors) if (actor != phone.player()) return actor;
		return null;
	}

	/**
	 * An entry in roles is found at the unit's type offset plus its state; nonzero means the unit
	 * can act now.
	 */
	static boolean canAct(Object unit) throws Exception {
		byte[] roles = (byte[]) Phone.field(unit.getClass(), "roles").get(null);
		int offsets = ((byte[]) Phone.field(unit.getClass(), "stateOffsets").get(null))[intOf(unit, "type")];
		return roles[offsets + intOf(unit, "state")] != 0;
	}

	@Test
	public void meleeAndShotsKillEnemiesForPoints() throws Exception {
		Phone phone = Phone.toMenu();
		phone.newGame();
		phone.set("random", FIFTY);
		Object player = phone.player();
		Phone.waitFor("the first enemy", () -> enemy(phone) != null);
		Object first = enemy(phone);
		assertEquals(9, intOf(first, "col"));
		Phone.waitFor("the enemy beside the player", () -> intOf(first, "col") == 6);
		while (intOf(first, "health") > 0) {
			// FIRE is pressed only when the player can act, so no press lands while it cannot act.
			if (canAct(player)) phone.press(Phone.FIRE);
			Thread.sleep(100);
		}
		// The melee kill scores 100, and the energy it drops is left in cell row 1, column 6 as
		// state 1.
		assertEquals(100, phone.intOf("score"));
		assertEquals(12, phone.intOf("energy"));
		Phone.waitFor("the dead enemy removed", () -> !((Vector<?>) phone.get("actors")).contains(first));
		assertEquals(1, ((byte[][]) phone.get("blockStates"))[1][6]);

		Phone.waitFor("the second enemy", () -> enemy(phone) != null);
		Object second = enemy(phone);
		phone.set("energy", (byte) 0);
		phone.press(Phone.FIRE);
		Thread.sleep(200);
		// With energy at 0, FIRE takes no energy and the second enemy keeps health 1.
		assertEquals(1, intOf(second, "health"));
		assertEquals(0, phone.intOf("energy"));

		phone.set("energy", (byte) 12);
		phone.press(Phone.FIRE);
		// With energy, the shot kills the enemy beyond column 6, scores 50 (100 to 150) and costs
		// 1 energy (12 to 11).
		Phone.waitFor("the shot", () -> intOf(second, "health") == 0);
		assertTrue(intOf(second, "col") > 6);
		assertEquals(150, phone.intOf("score"));
		assertEquals(11, phone.intOf("energy"));
		// The HUD shows the score padded to seven digits.
		Phone.waitFor("the HUD", () -> phone.get("scoreText").toString().equals("0000150"));
		assertEquals("11", phone.get("energyText").toString());
	}

	/**
	 * The setter takes column then row, but blockStates is indexed row first, as cell reads it.
	 */
	static void setCell(Phone phone, int state, int col, int row) throws Exception {
		Phone.call(phone.canvas.getClass(), null, "setBlockState", (byte) state, col, row);
	}

	static int cell(Phone phone, int col, int row) throws Exception {
		return ((byte[][]) phone.get("blockStates"))[row][col];
	}

	static void walkRightTo(Phone phone, int col) throws Exception {
		phone.hold(Phone.RIGHT);
		Phone.waitFor("column " + col, () -> intOf(phone.player(), "col") == col);
		phone.release(Phone.RIGHT);
	}

	@Test
	public void itemsApplyWithCapsAndBombsAndTimersRun() throws Exception {
		Phone phone = gameWithoutEnemies();
		Object player = phone.player();
		// Collecting the cells at columns 6, 7 and 8 raises energy from 96 to 99, adds 1000 to the
		// score, raises health from 38 to 40, and empties all three cells.
		phone.set("energy", (byte) 96);
		Phone.field(player.getClass(), "health").set(player, (byte) 38);
		setCell(phone, 1, 6, 1);
		setCell(phone, 3, 7, 1);
		setCell(phone, 4, 8, 1);
		walkRightTo(phone, 8);
		Thread.sleep(100);
		assertEquals(99, phone.intOf("energy"));
		assertEquals(1000, phone.intOf("score"));
		assertEquals(40, intOf(player, "health"));
		assertEquals(0, cell(phone, 6, 1) + cell(phone, 7, 1) + cell(phone, 8, 1));

		long start = System.currentTimeMillis();
		// The bomb beside the player explodes after about 5 s and takes 3 health (40 to 37), while
		// the far item lasts about 10 s; each time window allows some slack.
		setCell(phone, 2, 8, 0); // a bomb next to the player
		setCell(phone, 3, 1, 0); // an item far away
		Phone.waitFor("the bomb", () -> cell(phone, 8, 0) == 0);
		long bomb = System.currentTimeMillis() - start;
		assertTrue("explodes after 5 s, not " + bomb, bomb >= 4900 && bomb < 6500);
		assertEquals(37, intOf(player, "health"));
		assertEquals(3, cell(phone, 1, 0));
		Phone.waitFor("the item to vanish", () -> cell(phone, 1, 0) == 0);
		long item = System.currentTimeMillis() - start;
		assertTrue("vanishes after 10 s, not " + item, item >= 9900 && item < 11500);
	}

	@Test
	public void clearingTheLastWaveStartsTheNextLevel() throws Exception {
		Phone phone = Phone.toMenu();
		phone.newGame();
		phone.set("score", 1234);
		phone.set("spawnIndex", 7);
		phone.set("waveIndex", (byte) 9); // the last wave, all of it spawned and killed
		Phone.waitFor("level complete", () -> (Boolean) phone.get("waveComplete") && phone.get("waveTexts") != null);
		assertEquals("Level complete", phone.texts("textLines"));
		assertEquals("Press a key", phone.texts("waveTexts"));
		Object player = phone.player();
		// FIRE is pressed only after the player's finished state reaches 6.
		Phone.waitFor("the player's animation", () -> (Byte) Phone.call(player.getClass(), player, "getFinishedState") == 6);
		phone.press(Phone.FIRE);
		Phone.waitFor("the next level", () -> !(Boolean) phone.get("waveComplete"));
		phone.waitPhase(9);
		assertEquals(1, phone.intOf("savedLevel"));
		// Level 1 is saved with score 1234 as 0xD2 plus 4 × 256, low byte first.
		assertArrayEquals(new byte[] { 1, (byte) 0xD2, 4, 0, 0 }, phone.record("Savegame"));
		assertEquals(1234, phone.intOf("score"));
		assertEquals(0, phone.intOf("waveIndex"));
	}

	@Test
	public void clearingTheTenthLevelEndsTheGame() throws Exception {
		Phone phone = Phone.toMenu();
		// Continuing from saved level 9 and clearing its last wave reaches game over with
		// savedLevel 10.
		phone.set("savedLevel", (byte) 9);
		phone.go(Phone.FIRE, 7);
		phone.go(Phone.FIRE, 9); // continue
		phone.set("spawnIndex", 7);
		phone.set("waveIndex", (byte) 9);
		phone.waitPhase(10);
		assertEquals(10, phone.intOf("savedLevel"));
		assertEquals("Game over", phone.texts("textLines"));
	}

	@Test
	public void pauseResumesOrAbandonsTheLevel() throws Exception {
		Phone phone = Phone.toMenu();
		phone.newGame();
		Object player = phone.player();
		phone.go(Phone.SOFT_LEFT, 6);
		assertEquals("Paused|Resume|Main menu", phone.texts("menuTexts"));
		phone.go(Phone.FIRE, 9);
		// Resume keeps the same player object, so the level was not restarted.
		assertTrue(player == phone.player());

		Display display = Display.getDisplay(phone.midlet);
		// Showing another screen hides the canvas; showing the canvas again puts the game in the
		// pause menu.
		display.setCurrent(new Form("other"));
		Phone.waitFor("the canvas hidden", () -> !((Canvas) phone.canvas).isShown());
		display.setCurrent((Canvas) phone.canvas);
		phone.waitPhase(6);

		phone.set("score", 500);
		phone.press(Phone.DOWN);
		// Main menu from pause goes through the confirmation (phase 5); FIRE there resets score
		// and level and clears actors.
		phone.go(Phone.FIRE, 5);
		phone.press(Phone.FIRE);
		phone.waitPhase(3);
		assertEquals(0, phone.intOf("score"));
		assertEquals(0, phone.intOf("savedLevel"));
		assertEquals(null, phone.get("actors"));
	}

	/**
	 * Deletes a folder tree depth first; listFiles returns null for a plain file, so only the file
	 * itself is deleted.
	 */
	static void deleteAll(File file) {
		File[] files = file.listFiles();
		if (files != null) for (File f : files) deleteAll(f);
		file.delete();
	}

	@Test
	public void continuePlaysTheSavedLevelAfterARestart() throws Exception {
		// Removes the .microemulator folder in the home directory before the file-based records
		// are used.
		deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
		// A first start saves level 1 with score 300 (44 + 256); a second start has to read this
		// save back.
		Phone.startOn("phone128.xml", "file", null).writeRecord("Savegame", new byte[] { 1, 44, 1, 0, 0 });

		Phone phone = Phone.startOn("phone128.xml", "file", null);
		phone.skipSplash();
		phone.go(Phone.FIRE, 7);
		assertEquals("Play|Continue|New game", phone.texts("menuTexts"));
		phone.go(Phone.FIRE, 9);
		assertEquals(1, phone.intOf("savedLevel"));
		assertEquals(300, phone.intOf("score"));

		phone.go(Phone.SOFT_LEFT, 6);
		phone.press(Phone.DOWN);
		phone.go(Phone.FIRE, 5);
		phone.press(Phone.FIRE);
		phone.waitPhase(3);
		phone.go(Phone.FIRE, 7);
		// New game goes through phase 15, where left soft starts a fresh game and the save is
		// reset to zeros.
		phone.press(Phone.DOWN);
		phone.go(Phone.FIRE, 15);
		phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("a new game", () -> phone.get("actors") != null);
		phone.waitPhase(9);
		assertEquals(0, phone.intOf("savedLevel"));
		assertEquals(0, phone.intOf("score"));
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0 }, phone.record("Savegame"));
	}

	@Test
	public void deathEndsTheGameAndEntersTheHighScores() throws Exception {
		Phone phone = Phone.toMenu();
		// Three scores, high byte first: 1000, 500 and 200.
		phone.writeRecord("Score", new byte[] { 0, 0, 3, (byte) 0xE8, 0, 0, 1, (byte) 0xF4, 0, 0, 0, (byte) 200 });
		phone.newGame();
		phone.set("score", 700);
		Object player = phone.player();
		Phone.field(player.getClass(), "health").set(player, (byte) 1);
		phone.waitPhase(10);
		assertEquals("Game over", phone.texts("textLines"));
		assertEquals(0, intOf(player, "health"));

		phone.go(Phone.FIRE, 11);
		// 700 (2 × 256 + 0xBC) takes rank 1, between 1000 and 500, and 200 drops off.
		assertArrayEquals(new byte[] { 0, 0, 3, (byte) 0xE8, 0, 0, 2, (byte) 0xBC, 0, 0, 1, (byte) 0xF4 }, phone.record("Score"));
		assertEquals(1, phone.intOf("newScoreRank"));
		assertEquals("1000|700|500", phone.texts("highScoreTexts"));

		// Leaving the high scores for the main menu leaves the Savegame record at all zeros.
		phone.go(Phone.FIRE, 3);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0 }, phone.record("Savegame"));
	}
}
