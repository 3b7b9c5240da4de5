package ValreNix;

import com.ElvaRex.gui.mainmenu;
import com.ElvaRex.tools.Utils;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/** Starts the MIDlet as the emulator does, in MicroEmulator's headless mode, and presses the phone's keys */
public abstract class Phone {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static JAgamecanvas canvas;

	static void boot() throws Exception {
		// The MIDlet and the test share classes, so statics like JAmain.JA are visible here.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "ValreNix.JAmain" });
		// Waits up to 100 × 50 ms = 5 s for the canvas.
		for (int i = 0; i < 100 && JAmain.JA == null; i++)
			Thread.sleep(50);
		canvas = JAmain.JA;
	}

	/** language, sound question and splash, up to the main menu */
	static void toMainMenu(int languageKey, int soundKey) throws Exception {
		press(languageKey);
		press(soundKey);
		waitForMenu();
	}

	/** the splash ends */
	static void waitForMenu() throws Exception {
		waitUntil(() -> menu("startupTime").equals(new Long(-1)));
		frames(2);
	}

	/** a key press, and the frame that takes it */
	static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		// Waits until run() has taken the key. Digits set only keyCode, so both fields are
		// checked.
		for (int i = 0; i < 100 && (canvas.keys != 0 || canvas.keyCode != 0); i++)
			Thread.sleep(20);
		frames(2);
	}

	static void action(int gameAction) throws Exception {
		press(canvas.getKeyCode(gameAction));
	}

	/** moves to item index of the menu on screen and presses FIRE */
	static void select(int index) throws Exception {
		// Up to 10 steps each way, one item for each UP or DOWN.
		for (int i = 0; i < 10 && ((Integer) menu("menuIdx")).intValue() > index; i++)
			action(Canvas.UP);
		for (int i = 0; i < 10 && ((Integer) menu("menuIdx")).intValue() < index; i++)
			action(Canvas.DOWN);
		action(Canvas.FIRE);
	}

	/** waits, up to 10 s, until the canvas thread has done what the test waits for */
	static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// 200 × 60 ms, about 12 s. It returns without failing, so callers assert afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			frames(1);
	}

	static void frames(int n) throws InterruptedException {
		// 60 ms is longer than the canvas's 50 ms frame.
		Thread.sleep(60 * n);
	}

	/** a static field of the menu */
	static Object menu(String name) {
		try {
			Field f = mainmenu.class.getDeclaredField(name);
			f.setAccessible(true);
			// Static fields only, so there is no instance.
			return f.get(null);
		} catch (Exception e) {
			throw new IllegalArgumentException(name);
		}
	}

	/** the label of item i of the menu on screen */
	static String label(int i) throws Exception {
		return Utils.getStringFromVect(((int[]) menu("theMenu"))[i]);
	}
}
