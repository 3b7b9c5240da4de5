/*
 * Tests BTconnection through BTphone helpers on one emulated medium started for the class. Methods
 * run in name order and each makes its own phones. Status -1 means idle, and a joining phone's
 * status leaves 0 when its search ends.
 */
package com.ElvaRex.tools;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Hosting and joining over BlueCove's emulated radio */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BTconnectionTest {

	@BeforeClass
	public static void medium() throws Exception {
		BTphone.startMedium();
	}

	@Test
	public void a_joinWithNobodyHostingSaysSoAndFireClears() throws Exception {
		BTphone joining = new BTphone();
		joining.join();
		int status = joining.waitWhile(0);
		// With no host the search ends in either not-found status; FIRE clears it.
		assertTrue("status " + status, status == BTphone.CLIENTNOTFOUND || status == BTphone.SERVICENOTFOUND);
		joining.key(BTphone.FIRE);
		assertEquals(-1, joining.status());
	}

	@Test
	public void b_fireCancelsHosting() throws Exception {
		BTphone hosting = new BTphone();
		hosting.host();
		Thread.sleep(1000);
		assertEquals(BTphone.WAITCONNECTION, hosting.status());
		hosting.key(BTphone.FIRE);
		assertEquals(-1, hosting.waitWhile(BTphone.WAITCONNECTION));
		Thread.sleep(500);
		assertFalse(hosting.connected());
		// A cancelled host is not connected and does not count as a lost connection.
		assertEquals(Boolean.FALSE, hosting.call("connectionIsLost", new Object[0]));
	}

	@Test
	public void c_hostAndJoinConnectAndPassPackets() throws Exception {
		BTphone hosting = new BTphone(), joining = new BTphone();
		hosting.host();
		Thread.sleep(1000);
		joining.join();
		assertEquals(BTphone.SERVERREADY, joining.waitWhile(0));
		// GAME_B, the key the right soft key maps to, connects to the found host.
		joining.key(BTphone.GAME_B);
		for (int i = 0; i < 100 && !(hosting.connected() && joining.connected()); i++)
			Thread.sleep(100);
		assertTrue(hosting.connected() && joining.connected());

		hosting.send(new byte[] { 99, 1, 2, 0, 0 });
		joining.send(new byte[] { 98, 0, 0, 0, 0 });
		// Bytes 1 and 2 arrive low first: 1 + 2 * 256 = 0x201.
		assertEquals(0x201, Utils.asIntOtherEndian(joining.receive(), 1));
		assertEquals(98, hosting.receive()[0]);

		//the game ends; a second join, with nobody hosting, finds no game (the host hid itself after the game)
		hosting.call("closeAllConnections", new Object[0]);
		joining.call("closeAllConnections", new Object[0]);
		joining.join();
		int status = joining.waitWhile(0);
		// The host no longer advertises, so the second join finds nothing to connect to.
		assertTrue("status " + status, status == BTphone.CLIENTNOTFOUND || status == BTphone.SERVICENOTFOUND);
		joining.key(BTphone.GAME_B);
		Thread.sleep(500);
		assertFalse(joining.connected());
	}

	@Test
	public void d_joinListsEveryHostingPhone() throws Exception {
		BTphone one = new BTphone(), two = new BTphone(), joining = new BTphone();
		one.host();
		two.host();
		Thread.sleep(1000);
		joining.join();
		assertEquals(BTphone.SERVERREADY, joining.waitWhile(0));
		// Both hosting phones appear in the friendly name list.
		assertEquals(2, ((String[]) joining.call("getFriendlyNames", new Object[0])).length);
		// FIRE stops both hosts.
		one.key(BTphone.FIRE);
		two.key(BTphone.FIRE);
	}
}
