/*
 * Tests the game's rules by calling its classes directly: unit animation and attack locking, how
 * enemies approach and strike, the actor search window, the top-three score record, decoding
 * packed 4-bit images with their mirrored copies, and particle motion. The emulator is started
 * once for the whole class, and the game's static fields are rebuilt before every test so that no
 * test sees another's units.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import java.util.zip.Adler32;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs, on the game's classes called directly; the emulator started once
 * supplies the images and records they use.
 */
public class RulesTest {
	@BeforeClass
	public static void emulator() throws Exception {
		// The emulator is started only to supply images and records, and its running games are
		// stopped so that only the tests drive the game classes.
		Phone.start();
		Phone.stopGames();
	}

	@Before
	public void field() {
		// The seeded generator makes any random choice repeat from run to run, and the vectors are
		// replaced because they are static and would otherwise carry units over from the previous
		// test.
		GameCanvasScreen.random = new Random(1);
		GameCanvasScreen.savedLevel = 0;
		GameCanvasScreen.actors = new Vector();
		GameCanvasScreen.particles = new Vector();
		GameCanvasScreen.player = new Unit((byte) 0, 5, 1);
		GameCanvasScreen.actors.addElement(GameCanvasScreen.player);
	}

	@Test
	public void unitAnimationStates() {
		Unit player = GameCanvasScreen.player;
		player.setState((byte) 3, true, true); // attack: 50 ms, held, 80 ms, 150 ms
		assertEquals(-1, player.getFinishedState());
		// 50 ms completes the first frame, which makes state 3 report as finished; after that,
		// 1000 ms stays on frame 1 because that frame is held.
		player.update(50);
		assertEquals(3, player.getFinishedState());
		player.update(1000);
		assertEquals(1, player.frameIndex);

		player.requestMove(1, true);
		assertFalse("attacking refuses moves", player.moveRequested);
		assertFalse(player.lockTarget(-1));
		player.setState((byte) 1, false, false);
		assertEquals("attacking refuses a new state", 3, player.state);

		// Releasing the held frame lets the 80 ms and 150 ms frames run out in turn, so the unit
		// then accepts moves again.
		player.advanceHeld();
		player.update(80);
		player.update(150);
		assertEquals("back to idle after the last frame", 0, player.state);
		player.requestMove(1, true);
		assertTrue(player.moveRequested);
	}

	@Test
	public void enemiesCloseInByColumnThenRowThenAttack() {
		Unit player = GameCanvasScreen.player;
		Unit far = new Unit((byte) 1, 9, 1);
		Unit above = new Unit((byte) 1, 5, 0);
		Unit beside = new Unit((byte) 1, 6, 1);
		int x = far.pixelX;
		// This unit is at column 9 and the player is at column 5, so the unit turns left and its
		// pixel position drops.
		far.update(100);
		assertEquals(-1, far.facing);
		assertTrue(far.pixelX < x);

		above.update(20);
		assertTrue(above.hasTarget);
		assertEquals(1, above.targetRow);
		for (int i = 0; i < 50 && above.hasTarget; i++) above.update(20);
		assertEquals(1, above.row);

		GameCanvasScreen.actors.addElement(beside);
		// Standing one column from the player on the same row, the unit attacks at once, and the
		// hit leaves the player at 39 health in state 4.
		beside.update(20);
		assertEquals(3, beside.state);
		assertEquals(39, player.health);
		assertEquals(4, player.state);
	}

	@Test
	public void findActorLooksInItsColumnWindowOnOneRow() {
		Vector list = new Vector();
		Unit self = new Unit((byte) 1, 5, 1);
		Unit left = new Unit((byte) 1, 3, 1);
		Unit right = new Unit((byte) 0, 7, 1);
		Unit otherRow = new Unit((byte) 1, 5, 0);
		Unit dead = new Unit((byte) 1, 4, 1);
		dead.health = 0;
		list.addElement(self);
		list.addElement(dead);
		list.addElement(otherRow);
		list.addElement(left);
		list.addElement(right);
		// With a window of 2 columns either side of column 5 on row 1, the search skips self
		// because it is excluded, dead because its health is 0, and otherRow, so it returns left
		// at column 3, which is listed before right.
		assertSame(left, GameCanvasScreen.findActor(list, -1, -1, 5, 1, 2, 2, self));
		assertNull("the window is inclusive and no wider", GameCanvasScreen.findActor(list, -1, -1, 5, 1, 1, 1, self));
		// With 0 in either of the first two arguments the result is right, the only unit built
		// with type 0.
		assertSame(right, GameCanvasScreen.findActor(list, 0, -1, 5, 1, 2, 2, self));
		assertSame(right, GameCanvasScreen.findActor(list, -1, 0, 5, 1, 2, 2, self));
		assertSame(self, GameCanvasScreen.findActor(list, -1, 2, 5, 1, 0, 0, null));
	}

	static byte[] scores(int a, int b, int c) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(a);
		out.writeInt(b);
		out.writeInt(c);
		return bytes.toByteArray();
	}

	static int saveScore(int score) throws Exception {
		return ((Number) Phone.call(GameCanvasScreen.class, null, "saveScore", score)).intValue();
	}

	@Test
	public void saveScoreRanksTiesBelow() throws Exception {
		GameCanvas.writeRecord("Score", scores(500, 300, 100));
		// A tie ranks below the equal score, so the second 300 lands at index 2 and pushes 100 out
		// of the table.
		assertEquals(2, saveScore(300));
		assertArrayEquals(scores(500, 300, 300), GameCanvas.readRecord("Score"));
		// With 500, 300, 300 already stored, another 300 has no place and is refused with -1.
		assertEquals(-1, saveScore(300));
		assertEquals(0, saveScore(600));
		assertArrayEquals(scores(600, 500, 300), GameCanvas.readRecord("Score"));
	}

	/** A pack of one 4-bit image of 3 x 2 pixels, its rows stored in one zlib stored block. */
	static byte[] pack(byte[] rows, int width, int height) {
		Adler32 adler = new Adler32();
		adler.update(rows);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The zlib stream is a 2-byte header, a 5-byte stored-block header, the rows and a 4-byte
		// Adler-32. For 6 row bytes this gives 17, and because the length, width and height are
		// each written as a single byte, every one of them must stay under 256.
		int length = 2 + 5 + rows.length + 4;
		out.write(new byte[] { 0, 0, 0, 4, 0, 1, 0, (byte) width, 0, (byte) height, 0, 0, 0, (byte) length }, 0, 14);
		// The stored-block length is little-endian with a high byte of 0, followed by its ones'
		// complement.
		out.write(new byte[] { 0x78, 0x01, 1, (byte) rows.length, 0, (byte) ~rows.length, (byte) 0xFF }, 0, 7);
		out.write(rows, 0, rows.length);
		long sum = adler.getValue();
		for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (sum >> shift));
		return out.toByteArray();
	}

	@Test
	public void loadImageSetsMirrorsEachRow() {
		byte[] palette = { 0, 0, 0, (byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0x10, 0x20, 0x30 };
		// The palette entries begin after its first three bytes and take 3 bytes each here, so
		// pixel values 0, 1, 2 and 3 map to red, green, blue and 0x102030.
		byte[] rows = { 0, 0x01, 0x20, 0, 0x33, 0x00 }; // filter 0, pixels 0 1 2; filter 0, pixels 3 3 0
		Image[][] sets = PackedImageLoader.loadImageSets(palette, pack(rows, 3, 2));
		int[] stored = new int[6], mirrored = new int[6];
		sets[0][0].getRGB(stored, 0, 3, 0, 0, 3, 2);
		sets[1][0].getRGB(mirrored, 0, 3, 0, 0, 3, 2);
		int r = 0xFFFF0000, g = 0xFF00FF00, b = 0xFF0000FF, o = 0xFF102030;
		assertArrayEquals(new int[] { r, g, b, o, o, r }, stored);
		// The mirrored set reverses each row separately: r g b becomes b g r, and o o r becomes r
		// o o.
		assertArrayEquals(new int[] { b, g, r, r, o, o }, mirrored);
	}

	@Test
	public void loadImagesReadsFourBytePaletteEntries() {
		byte[] palette = { 0, 0, 2, (byte) 0xFF, 0, 0, (byte) 0xFF, 0, (byte) 0xFF, 0, (byte) 0xFF, 0, 0, (byte) 0xFF, (byte) 0xFF,
				0x10, 0x20, 0x30, (byte) 0xFF };
		byte[] rows = { 0, 0x01, 0x20, 0, 0x33, 0x00 };
		int[] rgb = new int[6];
		PackedImageLoader.loadImages(palette, pack(rows, 3, 2))[0].getRGB(rgb, 0, 3, 0, 0, 3, 2);
		int r = 0xFFFF0000, g = 0xFF00FF00, b = 0xFF0000FF, o = 0xFF102030;
		assertArrayEquals(new int[] { r, g, b, o, o, r }, rgb);
	}

	@Test
	public void particlesMoveAndPickFramesByAge() throws Exception {
		Particle p = new Particle(0, 0, 1024, -2048, 1000, new Image[4]);
		// A velocity of 1024 over 20 ms moves x by 10 and -2048 moves y by -20. After 600 ms of
		// age out of 1000, the frame is 600 * 4 / 1000 = 2 and x has reached 300.
		assertTrue(p.update(20));
		assertEquals(10, Phone.intOf(p, "x"));
		assertEquals(-20, Phone.intOf(p, "y"));
		assertEquals(0, Phone.intOf(p, "frameIndex"));
		p.update(580);
		assertEquals(2, Phone.intOf(p, "frameIndex"));
		assertEquals(300, Phone.intOf(p, "x"));
		// Reaching the 1000 ms lifetime kills the particle before it moves.
		assertFalse(p.update(400));
		assertFalse(p.alive);
		assertEquals("no move on the last update", 300, Phone.intOf(p, "x"));
	}
}
