package jex.resource.net.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import host.RemoteHost;
import jex.net.socket.JexHostInfo;

/**
 * What the tests share: attributes, hosts on loopback, framed messages and bounded waits.
 */
public class SocketTestSupport {

	/**
	 * Takes keys and values in turns; an odd count throws ArrayIndexOutOfBoundsException at the
	 * last key, and a repeated key keeps its later value.
	 */
	public static Map<String, Object> att(String... keyValues) {
		Map<String, Object> att = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			att.put(keyValues[i], keyValues[i + 1]);
		}
		return att;
	}

	public static JexHostInfo[] hosts(int... ports) {
		JexHostInfo[] hosts = new JexHostInfo[ports.length];
		for (int i = 0; i < ports.length; i++) {
			// The numeric loopback address, so the creators under test connect without a name
			// lookup.
			hosts[i] = new JexHostInfo(InetAddress.getLoopbackAddress().getHostAddress(), ports[i]);
		}
		return hosts;
	}

	public static RemoteHost host(String... keyValues) throws Exception {
		return new RemoteHost(att(keyValues)).start();
	}

	/**
	 * The port is free only when this returns, and another socket can take it before the test
	 * binds it.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			return serverSocket.getLocalPort();
		}
	}

	/**
	 * A peer on loopback that writes the bytes to the first link it accepts and keeps it open.
	 */
	public static int peer(byte[] bytes) throws Exception {
		// Backlog 1, since only the first link is accepted.
		ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try (Socket link = serverSocket.accept()) {
				OutputStream out = link.getOutputStream();
				out.write(bytes);
				out.flush();
				// Blocks until the client sends a byte or closes, so the link stays open while the
				// test reads.
				link.getInputStream().read();
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		return serverSocket.getLocalPort();
	}

	/** A message framed by lengthMaskSize 4 at 0, whole length, its transaction id right after. */
	public static byte[] frame(String body) {
		// frame("hello") is "0009hello": the four digits count themselves plus five body chars.
		// Only bodies of at most 9995 ASCII chars keep the field four digits and the byte count
		// equal to the char count.
		return String.format("%04d%s", 4 + body.length(), body).getBytes();
	}

	/** Sends the request through a socket of the creator and returns the answer. */
	public static byte[] transact(JexSocketCreator creator, byte[] request) throws Exception {
		JexResourceSocket socket = creator.createSocket();
		try {
			socket.init(null);
			socket.sendTransaction(request);
			return socket.receiveTransaction();
		} finally {
			socket.close();
		}
	}

	public static void assertEcho(JexSocketCreator creator, String body) throws Exception {
		assertArrayEquals(frame(body), transact(creator, frame(body)));
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + 10000;
		boolean bMet;
		// bMet holds the last check, made after the deadline, so waits last about 10 s at most in
		// 20 ms steps.
		while (!(bMet = condition.getAsBoolean()) && System.currentTimeMillis() < lEnd) {
			Thread.sleep(20);
		}
		assertTrue(bMet);
	}
}
