package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.ExtendedRecordListener;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's Headless runner on the 128x160 device,
 * sends keys through the emulator's display and reads the game's static fields. The game's classes
 * live in MicroEmulator's MIDlet class loader, so they are reached through reflection.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

	final MIDlet midlet;
	final Object canvas;

	private Phone(MIDlet midlet, Object canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts the MIDlet with in-memory records; each extra line goes into its JAD. */
	static Phone start(String... jadLines) throws Exception {
		return startOn("phone128.xml", "memory", null, jadLines);
	}

	/**
	 * Starts the MIDlet as Headless.main does, on a device of MicroEmulator's default folder and
	 * records in "memory" or "file"; a listener, when given, hears the game's record stores from
	 * before the MIDlet starts.
	 */
	static Phone startOn(String device, String rms, ExtendedRecordListener listener, String... jadLines) throws Exception {
		stopGames();
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Game, , com.dalnevia.gts.Main\nMIDlet-Name: Game\nMIDlet-Version: 9.8.7\n");
			for (String line : jadLines) out.write(line + "\n");
		}
		Headless headless = new Headless();
		Common emulator = (Common) field(Headless.class, "emulator").get(headless);
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", rms, "--device", "org/microemu/device/default/" + device,
				"--propertiesjad", jad.getPath(), "com.dalnevia.gts.Main")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		if (listener != null) MIDletBridge.getRecordStoreManager().setRecordListener(listener);
		emulator.initMIDlet(true);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
		Phone phone = new Phone(midlet, Display.getDisplay(midlet).getCurrent());
		assertTrue("the game's canvas is shown", phone.canvas.getClass().getName().equals("unnamed.GameCanvasScreen"));
		return phone;
	}

	/** Starts the MIDlet and goes through loading and splash to the main menu. */
	static Phone toMenu(String... jadLines) throws Exception {
		Phone phone = start(jadLines);
		phone.skipSplash();
		return phone;
	}

	void skipSplash() throws Exception {
		waitPhase(2);
		waitFor("splash countdown", () -> intOf("timer") <= 0);
		press(FIRE);
		waitPhase(3);
	}

	/** From the main menu through the play menu to a running level. */
	void newGame() throws Exception {
		go(FIRE, 7);
		go(FIRE, 9);
	}

	Object player() throws Exception {
		return get("player");
	}

	/** A record read through the game's own RMS code. */
	byte[] record(String name) throws Exception {
		return (byte[]) call(type("GameCanvas"), null, "readRecord", name);
	}

	void writeRecord(String name, byte[] data) throws Exception {
		call(type("GameCanvas"), null, "writeRecord", name, data);
	}

	/**
	 * Ends the game threads of earlier starts, so that they no longer write to the records. A thread
	 * is ended while it sleeps between frames, where it holds no lock.
	 */
	static void stopGames() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			while (t.getName().startsWith("MIDletThread-") && t.isAlive()) {
				StackTraceElement[] stack = t.getStackTrace();
				if (stack.length > 0 && stack[0].getMethodName().equals("sleep")) stop(t);
				t.join(2);
			}
		}
	}

	@SuppressWarnings({ "deprecation", "removal" })
	private static void stop(Thread t) {
		t.stop();
	}

	boolean destroyed() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** A key pressed and let go; the pause gives the game a frame to take it, as a player's would. */
	void press(int key) throws InterruptedException {
		hold(key);
		release(key);
		Thread.sleep(80);
	}

	void hold(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
	}

	void release(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
	}

	/** Presses key and waits until the game enters phase. */
	void go(int key, int phase) throws Exception {
		press(key);
		waitPhase(phase);
	}

	int phase() throws Exception {
		return intOf("phase");
	}

	void waitPhase(int phase) throws Exception {
		waitFor("phase " + phase, () -> phase() == phase && intOf("phaseTarget") == phase);
		Thread.sleep(60);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName("unnamed." + name, true, canvas.getClass().getClassLoader());
	}

	/** A static field of GameCanvasScreen or its base class. */
	Object get(String name) throws Exception {
		return field(canvas.getClass(), name).get(null);
	}

	int intOf(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception {
		field(canvas.getClass(), name).set(null, value);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static int intOf(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the base class
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Class<?> c, Object target, String name, Object... args) throws Exception {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The texts of a BitmapText array field, as the game shows them. */
	String texts(String name) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object line : (Object[]) get(name)) sb.append(sb.length() == 0 ? "" : "|").append(line);
		return sb.toString();
	}
}
