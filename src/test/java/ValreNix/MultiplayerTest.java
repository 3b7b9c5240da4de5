/*
 * Tests the network menu and two-player games against a second BTphone on the emulated radio,
 * which is started before the MIDlet boots. Methods run in name order on one canvas, job15 before
 * job15b. connect() sets the shared rival, and job16 clears canvas.BTC, so it runs last.
 */
package ValreNix;

import static org.junit.Assert.*;

import com.ElvaRex.tools.BTphone;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13-16: the network menu and the two-player game, against a second phone on the emulated radio */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerTest extends Phone {
	static BTphone rival;

	@BeforeClass
	public static void start() throws Exception {
		BTphone.startMedium();
		boot();
		toMainMenu(Canvas.KEY_NUM1, LEFT_SOFT);
	}

	/**
	 * Polls until the canvas's connection leaves status, then returns the new one.
	 */
	static int waitWhile(int status) throws Exception {
		waitUntil(() -> canvas.BTC.getStatusID() != status);
		return canvas.BTC.getStatusID();
	}

	@Test
	public void job13_hostWaitsAndFireStops() throws Exception {
		select(1);
		assertEquals("Host", label(0));
		select(0);
		assertEquals(BTphone.WAITCONNECTION, canvas.BTC.getStatusID());
		action(Canvas.FIRE);
		// FIRE cancels hosting: status -1, and no game starts.
		assertEquals(-1, waitWhile(BTphone.WAITCONNECTION));
		frames(5);
		assertFalse(canvas.playing);
		assertEquals("Host", label(0));
		select(2);
	}

	/** a rival hosts, this phone joins it from the menu and connects */
	static void connect() throws Exception {
		rival = new BTphone();
		rival.host();
		frames(15);
		select(1);
		select(1);
		// Network item 1 joins; status leaves 0 for SERVERREADY once the host is found, and the
		// right soft key connects.
		assertEquals(BTphone.SERVERREADY, waitWhile(0));
		press(RIGHT_SOFT);
		waitUntil(() -> canvas.playing);
	}

	@Test
	public void job14_joinListsTheHostAndTheRightSoftKeyConnects() throws Exception {
		connect();
		assertTrue(canvas.playing);
		assertEquals(2, canvas.game_mode);
		assertTrue(rival.connected());
	}

	@Test
	public void job15_twoPlayerGameExchangesScoresPausesAndQuits() throws Exception {
		// startNewGame sends the first score packet when game_mode is 2.
		assertEquals(99, rival.receive()[0]);
		// Score bytes arrive low first: 0x2c + 1 * 256 = 300.
		rival.send(new byte[] { 99, (byte) 0x2c, 1, 0, 0 });
		rival.send(new byte[] { 98, 0, 0, 0, 0 });
		waitUntil(() -> canvas.paused);
		assertEquals(300, canvas.rival);
		assertTrue(canvas.paused);
		rival.send(new byte[] { 98, 0, 0, 0, 0 });
		waitUntil(() -> !canvas.paused);
		assertFalse(canvas.paused);

		// Pausing, and resuming from the pause menu, each send 98 so the rival does the same.
		press(LEFT_SOFT);
		assertTrue(canvas.paused);
		assertEquals(98, rival.receive()[0]);
		select(1);
		assertFalse(canvas.paused);
		assertEquals(98, rival.receive()[0]);

		rival.send(new byte[] { 97, 0, 0, 0, 0 });
		waitUntil(() -> !canvas.playing);
		assertFalse(canvas.playing);
		// 97 makes endGame close the link, leaving status -1.
		assertEquals(-1, canvas.BTC.getStatusID());
		assertEquals("New game", label(0));
	}

	@Test
	public void job15b_quitSendsTheRival97() throws Exception {
		connect();
		press(LEFT_SOFT);
		select(2);
		press(RIGHT_SOFT);
		waitUntil(() -> !canvas.playing);
		byte[] m;
		// Skips score and pause packets until the 97, which endGame's 250 ms wait lets out before
		// closing.
		while ((m = rival.receive()) != null && m[0] != 97)
			;
		assertNotNull(m);
	}

	@Test
	public void job16_withoutBluetoothMultiplayerSaysUnsupported() throws Exception {
		canvas.BTC = null;
		select(1);
		assertNotNull(menu("message"));
		action(Canvas.FIRE);
		assertNull(menu("message"));
		assertEquals("New game", label(0));
	}
}
