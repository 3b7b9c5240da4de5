/*
 * Plays a single-player game through the Phone helpers, then checks the play rules by calling
 * update directly. Methods run in name order, so job09 to job13 and then rule1 and rule2 share one
 * booted canvas. Each starts from the menu or game the previous one left. The rule tests first
 * pause the game so the canvas thread stops calling update, then place the ball by hand and step
 * single frames.
 */
package ValreNix;

import static org.junit.Assert.*;

import com.ElvaRex.tools.Utils;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9-12: the game as the menu starts it, then the rules it rests on */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		boot();
		// Key 1 picks the language and the left soft key answers the sound question.
		toMainMenu(Canvas.KEY_NUM1, LEFT_SOFT);
	}

	@Test
	public void job09_newGameMovesLaunchesBreaksAndLoses() throws Exception {
		// Options items 3, 1 and 3 switch the level and go back; item 0 then starts a new game.
		select(3);
		select(1);
		select(3);
		select(0);
		assertTrue(canvas.playing);
		assertEquals(3, canvas.lives);
		// On high details drawGame draws the background image, so the corner is not the plain
		// 0x000033 fill.
		assertTrue(pixelAtBottomLeft() != 0x000033);
		int x = canvas.padX;
		action(Canvas.RIGHT);
		assertTrue(canvas.padX > x);
		action(Canvas.FIRE);
		assertFalse(canvas.ballOnPaddle);
		// After the lost ball the ball waits on the paddle for FIRE, so lives stops at 2.
		waitUntil(() -> canvas.score > 0 && canvas.lives < 3);
		assertTrue(canvas.score > 0);
		assertEquals(2, canvas.lives);
	}

	@Test
	public void job10_pauseMenuResumesWhereItStopped() throws Exception {
		action(Canvas.FIRE);
		// The right soft key sets GAME_B_PRESSED, which pauses through pauseBoth; while paused,
		// run skips update, so ballY holds.
		press(RIGHT_SOFT);
		assertTrue(canvas.paused);
		int y = canvas.ballY;
		frames(3);
		assertEquals(y, canvas.ballY);
		assertEquals("Resume", label(1));
		// Pause item 0 opens the options and item 3 leaves them, back to the pause menu.
		select(0);
		select(3);
		assertEquals("Resume", label(1));
		select(1);
		assertFalse(canvas.paused);
		waitUntil(() -> canvas.ballY != y);
		assertTrue(canvas.ballY != y);
		canvas.hideNotify();
		assertTrue(canvas.paused);
		//the emulator's window minimized and restored: the same canvas and game go on
		org.microemu.MIDletBridge.getMIDletAccess(JAmain.me).pauseApp();
		org.microemu.MIDletBridge.getMIDletAccess(JAmain.me).startApp();
		assertSame(canvas, JAmain.JA);
		// Item 2 quits after a question: the left soft key declines, the right one confirms, and
		// exitGame stores level, score, lives and game level for Continue.
		select(2);
		press(LEFT_SOFT);
		assertTrue(canvas.playing);
		select(2);
		press(RIGHT_SOFT);
		assertFalse(canvas.playing);
		assertEquals("Continue", label(((Integer) menu("menuIdx")).intValue()));
		select(3);
		assertEquals("Level: Normal", label(1));
		select(3);
	}

	@Test
	public void job11_continueStartsTheSavedGame() throws Exception {
		int score = canvas.score;
		select(2);
		assertTrue(canvas.playing);
		assertEquals(score, canvas.score);
		assertEquals(2, canvas.lives);
	}

	@Test
	public void job12_gameOverAsksTheNameAndStoresIt() throws Exception {
		// Pausing keeps the canvas thread off the fields while they are set; after resume the next
		// frame puts ballY at height + 1, past the bottom, and the last life ends in gameOver.
		press(LEFT_SOFT);
		canvas.lives = 1;
		canvas.score = 5000;
		canvas.ballOnPaddle = false;
		canvas.ballY = canvas.getHeight();
		canvas.dy = 1;
		select(1);
		assertFalse(canvas.playing);
		assertEquals(Boolean.TRUE, menu("add_record"));
		press(Canvas.KEY_NUM2);
		waitUntil(() -> ((Integer) menu("charPos")).intValue() == 1);
		press(Canvas.KEY_NUM3);
		action(Canvas.FIRE);
		assertEquals(Boolean.FALSE, menu("add_record"));
		Utils.OpenSG("Elvarex_HS");
		String table = Utils.loaddata();
		Utils.CloseSG();
		assertTrue(table, table.startsWith("ONE,9000,N,TWO,6000,N,SIX,5500,N,BDA,5000,E,TEN,4000,N,"));
		Utils.OpenSG("Elvarex_ST");
		// gameOver removed the saved game, so Continue has nothing left to load.
		assertNull(Utils.loaddata());
		Utils.CloseSG();
	}

	@Test
	public void job13_hardAndLowGraphicsChangeTheGame() throws Exception {
		select(3);
		select(1);
		select(3);
		select(0);
		assertEquals(1, canvas.game_level);
		assertTrue(pixelAtBottomLeft() != 0x000033);
		// Pause, options item 2 switches to low graphics, back, resume: drawGame then fills with
		// 0x000033.
		press(LEFT_SOFT);
		select(0);
		select(2);
		select(3);
		select(1);
		assertEquals(0x000033, pixelAtBottomLeft());
	}

	/** the game's background, as the last frame drew it */
	private static int pixelAtBottomLeft() throws Exception {
		// Reads GameCanvas's private offscreen buffer and samples the pixel at (1, height - 2)
		// with alpha masked off.
		java.lang.reflect.Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		int[] rgb = new int[1];
		((javax.microedition.lcdui.Image) f.get(canvas)).getRGB(rgb, 0, 1, 1, canvas.getHeight() - 2, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** a paused game whose frames the test runs itself */
	private static void pausedGame() throws Exception {
		// A paused game keeps the canvas thread from moving the ball while a rule test sets it.
		if (!canvas.playing)
			select(0);
		if (!canvas.paused)
			press(LEFT_SOFT);
		canvas.ballOnPaddle = false;
		canvas.dx = 0;
	}

	private static void frame() {
		canvas.update(0, canvas.getWidth(), canvas.getHeight());
	}

	@Test
	public void rule1_ballBouncesOffSideTopAndPaddle() throws Exception {
		pausedGame();
		// 1 - 4 = -3, so update clamps ballX to 0 and turns dx to 4.
		canvas.ballX = 1;
		canvas.ballY = canvas.getHeight() / 2;
		canvas.dx = -4;
		canvas.dy = -4;
		frame();
		assertEquals(0, canvas.ballX);
		assertEquals(4, canvas.dx);
		// 32 - 4 = 28 is above the top limit of 30, so ballY becomes 30 and dy 4.
		canvas.ballY = JAgamecanvas.WALL_TOP - JAgamecanvas.BRICK_H + 2;
		frame();
		assertEquals(4, canvas.dy);
		canvas.ballX = canvas.padX + JAgamecanvas.PAD_W - JAgamecanvas.BALL;
		canvas.ballY = canvas.padY - JAgamecanvas.BALL - 2;
		frame();
		assertEquals(-4, canvas.dy);
		assertTrue(canvas.dx > 0);
		//a high level's ball falls fast, and still meets the paddle
		canvas.level = 20;
		canvas.ballX = canvas.padX;
		canvas.dx = 0;
		canvas.ballY = canvas.padY - JAgamecanvas.BALL - 1;
		canvas.dy = canvas.speed();
		frame();
		assertTrue(canvas.dy < 0);
		canvas.level = 1;
		assertEquals(3, canvas.lives);
	}

	@Test
	public void rule2_brickHitScoresAndTheLastBrickClearsTheWall() throws Exception {
		pausedGame();
		// Index 32 is the first brick of the bottom row, with its top edge at y 80.
		int brick = (JAgamecanvas.ROWS - 1) * JAgamecanvas.COLS;
		canvas.ballX = 2;
		// 91 - 4 = 87 lies inside that row; the hit flips dy and adds 10 * level at level 1.
		canvas.ballY = JAgamecanvas.WALL_TOP + JAgamecanvas.ROWS * JAgamecanvas.BRICK_H + 1;
		canvas.dy = -4;
		frame();
		assertFalse(canvas.bricks[brick]);
		assertEquals(JAgamecanvas.COLS * JAgamecanvas.ROWS - 1, canvas.bricksLeft);
		assertEquals(10, canvas.score);
		assertEquals(4, canvas.dy);

		// With one brick left, clearing it raises the level and builds a full wall.
		for (int i = 0; i < canvas.bricks.length; i++)
			canvas.bricks[i] = i == brick;
		canvas.bricksLeft = 1;
		canvas.ballY = JAgamecanvas.WALL_TOP + JAgamecanvas.ROWS * JAgamecanvas.BRICK_H + 1;
		canvas.dy = -4;
		int speed = canvas.speed();
		frame();
		assertEquals(2, canvas.level);
		assertEquals(canvas.bricks.length, canvas.bricksLeft);
		assertTrue(canvas.ballOnPaddle);
		assertTrue(canvas.speed() > speed);
		canvas.game_level = 0;
		speed = canvas.speed();
		canvas.game_level = 1;
		assertTrue(canvas.speed() > speed);
	}
}
