package game.playw.hyperblocks;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import app.menu.Dialog;

/** The MIDlet in MicroEmulator's headless device, with its keys, as a player uses them. */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// What the phone was asked to show, such as the URL of a platformRequest
	static final Vector<String> messages = new Vector<>();

	private static Common emulator;
	private static MIDlet midlet;

	/** Ends the MIDlet that runs, if any, wipes the record store when asked, and starts it anew. */
	static void start(boolean clean) throws Exception {
		if (emulator == null) {
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(new Headless());
			emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--propertiesjad", "src/main/jad/game.jad",
					"--appclassloader", "system", GameMIDlet.class.getName())),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			Message.addListener((level, title, text, error) -> messages.add(text));
		} else if (running()) {
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		if (clean) {
			GameMIDlet.deleteRecord("settings");
			GameMIDlet.deleteRecord("savedhyperblocks");
		}
		// what a new start of the phone's VM has afresh
		Dialog.current = null;
		GameMIDlet.introShown = false;
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** A started phone with English chosen and the sound off, on the main menu after its intro. */
	static void toMainMenu(boolean clean) throws Exception {
		start(clean);
		waitUntil(() -> GameMIDlet.menu.state == 8 || GameMIDlet.menu.state == 0);
		if (GameMIDlet.menu.state == 8) {
			press(FIRE);
			waitState(0);
		}
		// "no" skips the intro
		press(RIGHT_SOFT);
		waitState(2);
		waitUntil(() -> GameMIDlet.introShown);
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			display().keyPressed(key);
			display().keyReleased(key);
			// one loop pass takes the key
			Thread.sleep(120);
		}
	}

	static void waitState(int state) throws Exception {
		waitUntil(() -> GameMIDlet.menu.state == state);
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The text of the open question, once one is open (not a "connecting" box without buttons) */
	static String dialog() throws Exception {
		waitUntil(() -> Dialog.current != null && (Byte) field(Dialog.current, "type") != 0);
		return (String) field(Dialog.current, "text");
	}

	/** Answers a dialog: key LEFT_SOFT is the first button, RIGHT_SOFT the second. */
	static void answer(int key) throws Exception {
		Dialog open = Dialog.current;
		press(key);
		waitUntil(() -> Dialog.current != open);
	}

	/** Types text into the phone's text box and takes it (OK), or cancels it when text is null. */
	static void type(String text) throws Exception {
		waitUntil(() -> display().getCurrent() instanceof TextBox);
		TextBox box = (TextBox) display().getCurrent();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(box)) {
			if ((((Command) command).getCommandType() == Command.OK) == (text != null)) {
				if (text != null) {
					box.setString(text);
				}
				display().commandAction((Command) command, box);
				return;
			}
		}
		assertTrue("no command", false);
	}

	/** The menu's private item labels and fields, as the screen shows them */
	static Vector<?> labels() throws Exception {
		return (Vector<?>) field(GameMIDlet.menu, "itemLabels");
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
