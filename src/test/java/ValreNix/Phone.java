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
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "ValreNix.JAmain" });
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
		for (int i = 0; i < 100 && menu("startupTime").equals(new Long(-1)) == false; i++)
			frames(1);
		frames(2);
	}

	static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		frames(3);
	}

	static void action(int gameAction) throws Exception {
		press(canvas.getKeyCode(gameAction));
	}

	static void select(int index) throws Exception {
		while (((Integer) menu("menuIdx")).intValue() > index)
			action(Canvas.UP);
		while (((Integer) menu("menuIdx")).intValue() < index)
			action(Canvas.DOWN);
		action(Canvas.FIRE);
	}

	static void frames(int n) throws InterruptedException {
		Thread.sleep(60 * n);
	}

	/** a static field of the menu */
	static Object menu(String name) throws Exception {
		Field f = mainmenu.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** the label of item i of the menu on screen */
	static String label(int i) throws Exception {
		return Utils.getStringFromVect(((int[]) menu("theMenu"))[i]);
	}
}
