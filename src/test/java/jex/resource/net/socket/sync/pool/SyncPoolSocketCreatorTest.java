/*
 * Checks SyncPoolSocketCreator against a RemoteHost. The cases cover lending and taking back
 * sockets, waiting for a returned socket, closing idle sockets, replacing a dropped link and
 * polling idle links. The host and the creator live in fields, so the @After method destroys and
 * stops them.
 */
package jex.resource.net.socket.sync.pool;

import static jex.resource.net.socket.SocketTestSupport.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import host.RemoteHost;

public class SyncPoolSocketCreatorTest {

	private RemoteHost _host = null;
	private SyncPoolSocketCreator _creator = null;

	@After
	public void stop() {
		if (_creator != null) _creator.destroy();
		_host.stop();
	}

	private SyncPoolSocketCreator create(String... keyValues) throws Exception {
		// A host is made only when none is set, so a test can set another host before calling this
		// again. lengthMaskSize is put last and overrides any given value.
		if (_host == null) _host = host("listen", "0", "lengthMaskSize", "4");
		Map<String, Object> att = att(keyValues);
		att.put("lengthMaskSize", "4");
		_creator = new SyncPoolSocketCreator("pool", hosts(_host.getListenPort()), att);
		_creator.initiation();
		return _creator;
	}

	private byte[] transact(SyncPoolSocket socket, String body) throws IOException {
		socket.sendTransaction(frame(body));
		return socket.receiveTransaction();
	}

	@Test
	public void lendsAnIdleSocketAndTakesItBackUntilDestroyed() throws Exception {
		create("min", "1");
		SyncPoolSocket socket = _creator.createSocket();
		assertEquals(1, _creator.getCurrent());
		assertArrayEquals(frame("pooled"), transact(socket, "pooled"));
		Object address = socket.getLocalSocketAddress();
		socket.close();
		socket = _creator.createSocket();
		// The same local address shows that the pool lent the same connection again.
		assertEquals(address, socket.getLocalSocketAddress());
		assertArrayEquals(frame("again"), transact(socket, "again"));
		socket.close();

		_creator.destroy();
		waitFor(() -> _host.getOpenLinkCount() == 0);
		try {
			// Once destroyed, the pool makes no link and lending fails with ConnectException.
			_creator.createSocket();
			fail();
		} catch (ConnectException e) {
		}
	}

	@Test
	public void waitsForASocketGivenBackThenFails() throws Exception {
		create("max", "1", "waitTime", "1000");
		SyncPoolSocket first = _creator.createSocket();
		// This request runs on another thread and must wait, since max is 1 and first is lent.
		Future<SyncPoolSocket> waiting = Executors.newSingleThreadExecutor().submit(() -> _creator.createSocket());
		Thread.sleep(200);
		first.close();
		// The waiting request gets the very socket that first gave back.
		assertSame(first, waiting.get(5, TimeUnit.SECONDS));
		try {
			// That socket is still lent, so this request waits its 1000 ms and then fails with an
			// IOException caused by a ConnectException.
			_creator.createSocket();
			fail();
		} catch (IOException e) {
			assertTrue(e.getCause() instanceof ConnectException);
		}
	}

	@Test
	public void closesASocketBeyondMinIdlePastDuration() throws Exception {
		create("durationTime", "300");
		SyncPoolSocket first = _creator.createSocket();
		first.close();
		// 500 ms idle exceeds the 300 ms duration and no min is set, so the idle socket is closed
		// and a new one is lent.
		Thread.sleep(500);
		assertNotSame(first, _creator.createSocket());
		assertTrue(first.isClosed());
	}

	@Test
	public void dropsASocketTheHostClosesAndMakesUpMin() throws Exception {
		create("min", "1");
		waitFor(() -> _host.getOpenLinkCount() == 1);
		_host.closeLinks();
		// The pool drops the closed link and makes a new one to keep min at 1: two links counted,
		// one open.
		waitFor(() -> _host.getLinkCount() == 2 && _creator.getCurrent() == 1 && _host.getOpenLinkCount() == 1);
	}

	@Test
	public void pollsIdleSocketsAndDestroysOneWithoutAnswer() throws Exception {
		// PING is sent every 200 ms. 0008PING is 8 bytes, so its 4-byte length field counts the
		// whole message.
		String[] polling = { "min", "1", "pollingTime", "200", "pollingClass", SyncPoolSocketDefaultPolling.class.getName(), "polling_send_data", "0008PING" };
		create(polling);
		waitFor(() -> _host.getReceived().size() >= 3);
		// Three polls went over a single link, so polling kept the idle socket that answers.
		assertEquals(1, _host.getLinkCount());
		assertArrayEquals(frame("between"), transact(_creator.createSocket(), "between"));
		_creator.destroy();
		_host.stop();

		_host = host("listen", "0", "lengthMaskSize", "4", "silent", "true");
		create(polling);
		// The silent host answers no poll, so a second link shows the pool dropped the socket and
		// made another.
		waitFor(() -> _host.getLinkCount() >= 2);
	}
}
