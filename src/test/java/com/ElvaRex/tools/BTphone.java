/*
 * Drives one emulated Bluetooth phone for tests. startMedium must run first: it sets the system
 * properties that point BlueCove at an EmuServer on a local port. Each BTphone then loads its own
 * BTconnection and reaches it only by reflection through call. So the wrappers pass and return
 * boot classes that both loaders share.
 */
package com.ElvaRex.tools;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A phone's Bluetooth side in this JVM: BTconnection and BlueCove loaded in a class loader of their
 * own, so that each phone has an emulated device of its own on the medium, EmuServer
 */
public class BTphone {
	public static final int FIRE = 0x100, GAME_B = 0x400;
	public static final int WAITCONNECTION = 1, CLIENTNOTFOUND = 4, SERVICENOTFOUND = 5, SERVERREADY = 6;

	/** starts EmuServer on a free loopback port; the game's stack is BlueCove's emulator on it */
	public static void startMedium() throws Exception {
		// Binding port 0 lets the system pick a free port, which is closed again so EmuServer can
		// bind that number.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
		com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", String.valueOf(port) });
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
	}

	private final Object btc;

	public BTphone() throws Exception {
		String[] path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++)
			urls[i] = new File(path[i]).toURI().toURL();
		// The parent skips the application loader, so BTconnection and BlueCove load afresh here
		// and their static state is not shared with other phones.
		ClassLoader own = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
		btc = own.loadClass(BTconnection.class.getName()).newInstance();
	}

	/**
	 * Picks the first public method with this name and argument count; parameter types are not
	 * checked.
	 */
	public Object call(String name, Object[] args) throws Exception {
		Method[] m = btc.getClass().getMethods();
		for (int i = 0; i < m.length; i++)
			if (m[i].getName().equals(name) && m[i].getParameterTypes().length == args.length)
				return m[i].invoke(btc, args);
		throw new NoSuchMethodException(name);
	}

	public void host() throws Exception {
		call("createConnection", new Object[] { Boolean.valueOf(BTconnection.NETMODE_CLIENT) });
	}

	public void join() throws Exception {
		call("createConnection", new Object[] { Boolean.valueOf(BTconnection.NETMODE_SERVER) });
	}

	public void key(int keys) throws Exception {
		call("UserInput", new Object[] { new Integer(keys), new Integer(0) });
	}

	public int status() throws Exception {
		return ((Integer) call("getStatusID", new Object[0])).intValue();
	}

	public boolean connected() throws Exception {
		return ((Boolean) call("isConnected", new Object[0])).booleanValue();
	}

	public void send(byte[] packet) throws Exception {
		call("sendMessage", new Object[] { packet });
	}

	/** the next packet, waiting up to 5 s */
	public byte[] receive() throws Exception {
		byte[] m = null;
		// 100 polls at 50 ms give about 5 s; returns null if nothing arrived.
		for (int i = 0; i < 100 && (m = (byte[]) call("getMessage", new Object[0])) == null; i++)
			Thread.sleep(50);
		return m;
	}

	public int waitWhile(int status) throws Exception {
		// Up to 300 checks at 100 ms, about 30 s; on timeout the returned status still equals the
		// argument.
		for (int i = 0; i < 300 && status() == status; i++)
			Thread.sleep(100);
		return status();
	}
}
