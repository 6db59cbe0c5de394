/*
 * Runs ASync1SocketCreator against RemoteHost peers on loopback and checks the answers and the
 * hosts' link and receive counts. Each test starts its hosts with start, then builds the creator
 * with create, which adds the framing attributes and waits until every adapter is CONNECTED. stop
 * destroys the creator before the hosts. A transaction id is bytes 4 to 8 of a frame:
 * frame("T000body") is "0012T000body", with id "T000".
 */
package jex.resource.net.socket.async;

import static jex.resource.net.socket.SocketTestSupport.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import host.RemoteHost;
import jex.exception.JexRuntimeException;
import jex.resource.net.socket.JexResourceSocket;
import jex.resource.net.socket.JexSocketState;
import jex.resource.net.socket.async.type1.ASync1SocketCreator;
import jex.util.StreamUtil;

public class ASync1SocketCreatorTest {

	/** Gets the answers no socket waits for. */
	public static class RecordingListener extends DefaultASyncSocketDataListener {
		/**
		 * Static and shared by every test that names this class as the listener; nothing in this
		 * class clears it, and tests read it with poll so they wait for the answer.
		 */
		static LinkedBlockingQueue<String> UNREGISTERED = new LinkedBlockingQueue<String>();

		@Override
		public void processUnregisteData(IASyncSocketAdapter adapter, byte[] receiveByte) {
			UNREGISTERED.add(new String(receiveByte));
		}
	}

	private List<RemoteHost> _hosts = new ArrayList<RemoteHost>();
	private AbstractASyncSocketCreator _creator = null;

	@After
	public void stop() {
		// Null where a test has already destroyed the creator itself.
		if (_creator != null) _creator.destroy();
		for (RemoteHost host : _hosts) host.stop();
	}

	private RemoteHost start(String... keyValues) throws Exception {
		RemoteHost host = host(keyValues);
		_hosts.add(host);
		return host;
	}

	private void create(Map<String, Object> att, int... ports) throws Exception {
		// Framing shared by all tests: 4 ASCII length digits at 0 and a 4-byte transaction id
		// right after, merged over the test's own attributes.
		att.putAll(att("lengthMaskSize", "4", "uuidPosition", "4", "uuidSize", "4"));
		_creator = new ASync1SocketCreator("async1", hosts(ports), att);
		_creator.initiation();
		for (IASyncSocketAdapter adapter : _creator.getJexASyncSocketAdapter()) {
			// Waits up to 10 s per adapter, so no request is sent before its link is up.
			waitFor(() -> adapter.getState() == JexSocketState.CONNECTED);
		}
	}

	@Test
	public void matchesAnswersToSocketsInFlightAndDestroyClosesTheLink() throws Exception {
		RemoteHost host = start("listen", "0", "lengthMaskSize", "4");
		create(att("timeout", "5000"), host.getListenPort());
		// 8 threads send 16 requests over one link, with ids T000 to T015; each echo must come
		// back to the socket that sent it.
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<?>> results = new ArrayList<Future<?>>();
		for (int i = 0; i < 16; i++) {
			String body = String.format("T%03dbody", i);
			results.add(threads.submit(() -> {
				assertEcho(_creator, body);
				return null;
			}));
		}
		for (Future<?> result : results) result.get(20, TimeUnit.SECONDS);
		threads.shutdown();

		// The stream view of a socket: a whole frame is written, then exactly its 14 bytes
		// ("0014S001stream") are read back.
		JexResourceSocket socket = _creator.createSocket();
		OutputStream out = socket.getOutputStream();
		out.write(frame("S001stream"));
		out.flush();
		InputStream in = socket.getInputStream();
		assertArrayEquals(frame("S001stream"), StreamUtil.loadStream(in, frame("S001stream").length));
		socket.close();

		_creator.destroy();
		// Cleared so that stop does not destroy the creator a second time.
		_creator = null;
		waitFor(() -> host.getOpenLinkCount() == 0);
		// Leaves time for a reconnect to show up; one link in all means destroy made none.
		Thread.sleep(1200);
		assertEquals(1, host.getLinkCount());
	}

	@Test
	public void failsOverToTheNextHostAndRoundRobinTakesTurns() throws Exception {
		RemoteHost first = start("listen", "0", "lengthMaskSize", "4");
		RemoteHost second = start("listen", "0", "lengthMaskSize", "4");
		// With roundRobin, 4 requests over 2 hosts give each host 2.
		create(att("timeout", "5000", "sendType", "roundRobin"), first.getListenPort(), second.getListenPort());
		for (int i = 0; i < 4; i++) assertEcho(_creator, "R00" + i);
		assertEquals(2, first.getReceived().size());
		assertEquals(2, second.getReceived().size());
		_creator.destroy();

		// Without sendType the first host takes the request, its third; once it stops and its
		// adapter leaves CONNECTED, the next request goes to the second host, also its third.
		create(att("timeout", "5000"), first.getListenPort(), second.getListenPort());
		assertEcho(_creator, "F001");
		assertEquals(3, first.getReceived().size());
		first.stop();
		waitFor(() -> _creator.getJexASyncSocketAdapter()[0].getState() != JexSocketState.CONNECTED);
		assertEcho(_creator, "F002");
		assertEquals(3, second.getReceived().size());
	}

	@Test
	public void reconnectsWhenTheHostClosesTheLink() throws Exception {
		RemoteHost host = start("listen", "0", "lengthMaskSize", "4");
		create(att("timeout", "5000"), host.getListenPort());
		waitFor(() -> host.getOpenLinkCount() == 1);
		host.closeLinks();
		// A link count of 2 is the first link plus the one made after the host closed it.
		waitFor(() -> host.getLinkCount() == 2 && _creator.getJexASyncSocketAdapter()[0].getState() == JexSocketState.CONNECTED);
		assertEcho(_creator, "C001");
	}

	@Test
	public void timesOutAndUnregistersTheSocket() throws Exception {
		RemoteHost host = start("listen", "0", "lengthMaskSize", "4", "silent", "true");
		// The silent host never answers, so the 300 ms timeout ends both reads: the blocking API
		// throws SocketTimeoutException and the stream read throws an IOException.
		create(att("timeout", "300"), host.getListenPort());
		try {
			transact(_creator, frame("W001"));
			fail();
		} catch (SocketTimeoutException e) {
			assertEquals("Read timed out", e.getMessage());
		}
		JexResourceSocket socket = _creator.createSocket();
		socket.getOutputStream().write(frame("W002"));
		socket.getOutputStream().flush();
		try {
			socket.getInputStream().read();
			fail();
		} catch (IOException e) {
			assertEquals("read timeout", e.getMessage());
		}
		// Expects _dataPool to print as {}, with no socket left registered after its timeout.
		assertEquals("{}", _creator._dataPool.toString());
	}

	@Test
	public void aPushRegistersNothingAndItsAnswerGoesToTheListener() throws Exception {
		RemoteHost host = start("listen", "0", "lengthMaskSize", "4");
		create(att("timeout", "5000", "listener", RecordingListener.class.getName()), host.getListenPort());
		JexResourceSocket socket = _creator.createSocket();
		// A push registers nothing, so the echoed answer reaches the listener as unregistered
		// data.
		socket.setPushTransaction(true);
		socket.sendTransaction(frame("P001push"));
		assertEquals("{}", _creator._dataPool.toString());
		assertEquals(new String(frame("P001push")), RecordingListener.UNREGISTERED.poll(10, TimeUnit.SECONDS));
		socket.close();
	}

	@Test
	public void aListenerThatCannotBeMadeFailsTheStartAndNoListenerKeepsTheLink() throws Exception {
		RemoteHost host = start("listen", "0", "lengthMaskSize", "4");
		try {
			// No class of that name exists, so the creator's initiation throws
			// JexRuntimeException.
			create(att("listener", "no.such.Listener"), host.getListenPort());
			fail();
		} catch (JexRuntimeException e) {
		}
		create(att("timeout", "5000"), host.getListenPort());
		// With no listener at all, answers still reach their sockets and the link stays the only
		// one.
		_creator.getJexASyncSocketAdapter()[0].setASyncSocketDataListener(null);
		assertEcho(_creator, "N001");
		assertEcho(_creator, "N002");
		Thread.sleep(500);
		assertEquals(1, host.getLinkCount());
	}
}
