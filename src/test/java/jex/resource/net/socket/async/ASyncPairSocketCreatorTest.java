/*
 * Runs the async creators of types 2, 3 and 4 against a RemoteHost on loopback. For each type it
 * checks how the send and receive links are made, that a message echoes through them, and that
 * destroy closes them. The host and the creator are kept in fields, so the @After method stops
 * both even when an assertion fails. In the type 2 and type 4 tests the creator is initiated
 * before the host exists, so the adapter must first stay unconnected and then connect once the
 * host appears.
 */
package jex.resource.net.socket.async;

import static jex.resource.net.socket.SocketTestSupport.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import host.RemoteHost;
import jex.resource.net.socket.JexSocketState;
import jex.resource.net.socket.async.type2.ASync2SocketAdapter;
import jex.resource.net.socket.async.type2.ASync2SocketCreator;
import jex.resource.net.socket.async.type3.ASync3SocketCreator;
import jex.resource.net.socket.async.type4.ASync4SocketCreator;

/**
 * Types 2, 3 and 4: a send and a receive link per adapter.
 */
public class ASyncPairSocketCreatorTest {

	private RemoteHost _host = null;
	private AbstractASyncSocketCreator _creator = null;

	/**
	 * Runs after each test. A test that already destroyed its creator sets the field to null, so
	 * the creator is not destroyed a second time.
	 */
	@After
	public void stop() {
		if (_creator != null) _creator.destroy();
		if (_host != null) _host.stop();
	}

	/**
	 * Stores the creator for cleanup before initiation, so a creator whose initiation fails is
	 * still destroyed. Returns the first adapter.
	 */
	private IASyncSocketAdapter create(AbstractASyncSocketCreator creator) {
		_creator = creator;
		creator.initiation();
		return creator.getJexASyncSocketAdapter()[0];
	}

	private static java.util.Map<String, Object> config(String... keyValues) {
		// The given keyValues override these defaults because putAll runs after them. With no
		// arguments, the config has a 4-byte length and a 4-byte uuid at offset 4.
		java.util.Map<String, Object> att = att("lengthMaskSize", "4", "uuidPosition", "4", "uuidSize", "4", "timeout", "5000");
		att.putAll(att(keyValues));
		return att;
	}

	private void destroyClosesEverything(int... ports) throws Exception {
		_creator.destroy();
		_creator = null;
		// Waits until the host holds no open link and every given port can be bound again.
		waitFor(() -> _host.getOpenLinkCount() == 0);
		for (int port : ports) waitFor(() -> isFree(port));
	}

	private static boolean isFree(int port) {
		try (ServerSocket serverSocket = new ServerSocket()) {
			serverSocket.setReuseAddress(true);
			// Binding succeeds only when nothing holds the port, so a successful bind shows the
			// creator let go of it. The socket closes again on leaving the try.
			serverSocket.bind(new InetSocketAddress(port));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void type2ListensForTheHostsSendAndReceiveLinks() throws Exception {
		int nSend = freePort(), nReceive = freePort();
		IASyncSocketAdapter adapter = create(new ASync2SocketCreator("async2", hosts(nSend, nReceive), config()));
		assertNotEquals(JexSocketState.CONNECTED, adapter.getState());
		// The host makes both links itself: to nSend for requests and to nReceive for answers. So
		// under type 2 the adapter is the side that listens on both ports.
		_host = host("connect", "" + nSend, "replyConnect", "" + nReceive, "lengthMaskSize", "4");
		waitFor(() -> adapter.getState() == JexSocketState.CONNECTED);
		assertEcho(_creator, "B001two");
		_host.closeLinks();
		// Closing the host's request links must leave the adapter with no send readers before
		// destroy runs.
		waitFor(() -> ((ASync2SocketAdapter) adapter).getSendSocketReader().length == 0);
		destroyClosesEverything(nSend, nReceive);
	}

	@Test
	public void failsOverPastAnAdapterWithNoSendLink() throws Exception {
		int nSend = freePort(), nReceive = freePort();
		// The first adapter gets two ports that nothing connects to, so it stays in INIT and the
		// echo has to go through the second adapter.
		create(new ASync2SocketCreator("async2", hosts(freePort(), freePort(), nSend, nReceive), config()));
		_host = host("connect", "" + nSend, "replyConnect", "" + nReceive, "lengthMaskSize", "4");
		waitFor(() -> _creator.getJexASyncSocketAdapter()[1].getState() == JexSocketState.CONNECTED);
		assertEquals(JexSocketState.INIT, _creator.getJexASyncSocketAdapter()[0].getState());
		assertEcho(_creator, "B002two");
	}

	@Test
	public void type3ConnectsToSendAndListensForReceive() throws Exception {
		int nReceive = freePort();
		// The host listens on a free port, where the adapter makes its send link, and connects to
		// nReceive for the receive link.
		_host = host("listen", "0", "replyConnect", "" + nReceive, "lengthMaskSize", "4");
		IASyncSocketAdapter adapter = create(new ASync3SocketCreator("async3", hosts(_host.getListenPort(), nReceive), config()));
		waitFor(() -> adapter.getState() == JexSocketState.CONNECTED && _host.getOpenLinkCount() == 2);
		assertEcho(_creator, "C001three");
		destroyClosesEverything(nReceive);

		// destroyed before the host made the receive link: the send link is not made again
		_host.stop();
		// This host has no replyConnect, so it never makes the receive link and the adapter only
		// ever gets its send link.
		_host = host("listen", "0", "lengthMaskSize", "4");
		IASyncSocketAdapter unpaired = create(new ASync3SocketCreator("async3", hosts(_host.getListenPort(), freePort()), config()));
		waitFor(() -> ((AbstractASyncSocketAdapter) unpaired)._sendReader != null);
		destroyClosesEverything();
		Thread.sleep(1200);
		// After the wait the host still counts only the one send link, so destroy stopped the
		// adapter from making it again.
		assertEquals(1, _host.getLinkCount());
	}

	@Test
	public void type4ConnectsToBothAndMakesADroppedLinkAgain() throws Exception {
		int nSend = freePort(), nReceive = freePort();
		IASyncSocketAdapter adapter = create(new ASync4SocketCreator("async4", hosts(nSend, nReceive), config()));
		assertNotEquals(JexSocketState.CONNECTED, adapter.getState());
		// The ports are fixed before the host exists, so the creator can already be connecting to
		// them. The host listens on both and answers on the nReceive link.
		_host = host("listen", "" + nSend, "replyListen", "" + nReceive, "lengthMaskSize", "4");
		waitFor(() -> adapter.getState() == JexSocketState.CONNECTED);
		assertEcho(_creator, "D001four");
		_host.closeLinks();
		// Only the request link is closed, so a third counted link is the send link made again.
		// After that the adapter is connected and echoes once more.
		waitFor(() -> _host.getLinkCount() == 3 && adapter.getState() == JexSocketState.CONNECTED);
		assertEcho(_creator, "D002four");
		destroyClosesEverything();
		Thread.sleep(1200);
		// Still three links after the wait, so no link is made once the creator is destroyed.
		assertEquals(3, _host.getLinkCount());
	}
}
