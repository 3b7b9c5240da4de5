/*
 * Walks the menus from boot to quit, reading the menu's private static fields through Phone.menu.
 * Methods run in name order and share one booted MIDlet, so each job starts where the last one
 * left it: job2 picks the language, job3 answers the sound question, and job8, which ends the
 * MIDlet, runs last.
 */
package ValreNix;

import static org.junit.Assert.*;

import com.ElvaRex.gui.mainmenu;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-8, in the order a user meets them */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		boot();
	}

	@Test
	public void job1_startShowsTheLanguageList() throws Exception {
		assertNotNull(canvas);
		assertTrue(JAmain.OUTPAK_SIZE > 0);
		assertNotNull(JAgamecanvas.fonts);
		assertEquals(Boolean.TRUE, menu("ask4language"));
	}

	@Test
	public void job2_languageKeys() throws Exception {
		// Key 7 and FIRE leave the language list open; key 4 picks the German strings.
		press(Canvas.KEY_NUM7);
		action(Canvas.FIRE);
		assertEquals(Boolean.TRUE, menu("ask4language"));
		press(Canvas.KEY_NUM4);
		assertEquals(Boolean.FALSE, menu("ask4language"));
		assertEquals("Neues Spiel", com.ElvaRex.tools.Utils.getStringFromVect(44));
	}

	@Test
	public void job3_soundQuestionThenSplashThenMenu() throws Exception {
		press(LEFT_SOFT);
		assertEquals(Boolean.FALSE, menu("ask4sound"));
		// startupTime stays off -1 while the splash shows; waitForMenu waits for -1.
		assertTrue(((Long) menu("startupTime")).longValue() != -1);
		waitForMenu();
		// run builds the sound pack once the sound question is answered.
		assertEquals(100, canvas.loadbar);
		assertNotNull(canvas.GS);
		assertEquals("Neues Spiel", label(0));
	}

	@Test
	public void job4_mainMenuScrolls() throws Exception {
		for (int i = 0; i < 7; i++)
			action(Canvas.DOWN);
		assertEquals(7, ((Integer) menu("menuIdx")).intValue());
		// menuIdx reaches the last of 8 items while optSel stops at row 4, so the list scrolls;
		// DOWN there does not wrap.
		assertEquals(4, ((Integer) menu("optSel")).intValue());
		action(Canvas.DOWN);
		assertEquals(7, ((Integer) menu("menuIdx")).intValue());
		for (int i = 0; i < 8; i++)
			action(Canvas.UP);
		assertEquals(0, ((Integer) menu("optSel")).intValue());
		assertEquals(8, ((int[]) menu("theMenu")).length);
	}

	@Test
	public void job5_options() throws Exception {
		// Options: item 0 sound, 1 level, 2 graphics (game_details 1 on low), 3 back.
		select(3);
		assertEquals("Ton: Aus", label(0));
		select(0);
		assertEquals("Ton: An", label(0));
		select(1);
		assertEquals("Stufe: Schwer", label(1));
		select(2);
		assertEquals("Grafik: Niedrig", label(2));
		assertEquals(1, mainmenu.game_details);
		select(2);
		select(3);
		assertEquals("Neues Spiel", label(0));
	}

	@Test
	public void job6_highscores() throws Exception {
		select(5);
		assertEquals(Boolean.TRUE, menu("show_highscore"));
		assertEquals("ONE", ((String[]) menu("highscore"))[0]);
		action(Canvas.FIRE);
		assertEquals(Boolean.FALSE, menu("show_highscore"));
	}

	@Test
	public void job7_creditsAndHelp() throws Exception {
		select(6);
		assertNotNull(menu("message"));
		action(Canvas.DOWN);
		action(Canvas.FIRE);
		assertNull(menu("message"));
		select(7);
		assertNotNull(menu("message"));
		// The left soft key closes the second message too.
		press(LEFT_SOFT);
		assertNull(menu("message"));
	}

	@Test
	public void job8_quitAsksThenEnds() throws Exception {
		select(4);
		assertEquals(Boolean.TRUE, menu("confirm_exit"));
		press(LEFT_SOFT);
		assertEquals(Boolean.FALSE, menu("confirm_exit"));
		assertNotNull(JAmain.me);
		select(4);
		// Confirming runs quitGame, which destroys the MIDlet; afterwards JAmain.me is null.
		press(RIGHT_SOFT);
		assertNull(JAmain.me);
	}
}
