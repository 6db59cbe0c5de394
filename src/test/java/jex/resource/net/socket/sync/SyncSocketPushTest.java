/*
 * Checks push transactions of SyncSocket. The request is sent, and the answer is handed to a
 * callback stored in the JexData rather than read by the caller. The callbacks put each answer
 * into a queue, which the tests poll for at most ten seconds. Each test sets its own host, and the
 * @After method stops it.
 */
package jex.resource.net.socket.sync;

import static jex.resource.net.socket.SocketTestSupport.*;
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import host.RemoteHost;
import jex.data.JexData;
import jex.data.impl.imo.JexDataIMO;
import jex.resource.ResourceSpec;
import jex.resource.cci.imo.parser.IJexParser;
import jex.resource.cci.imo.parser.JexParserConfig;
import jex.resource.cci.imo.parser.impl.JexIMOParser;
import jex.sys.JexSystem;
import jex.util.DomainUtil;

public class SyncSocketPushTest {

	private LinkedBlockingQueue<JexData> _answers = new LinkedBlockingQueue<JexData>();
	private RemoteHost _host = null;

	@After
	public void stop() {
		_host.stop();
	}

	private SyncSocket push(String timeout, JexData data, boolean callback) throws Exception {
		// Registers a resource spec for the push id, with no attributes, before the socket is
		// made.
		JexSystem.addResourceSpec(new ResourceSpec("push", new HashMap<String, String>()));
		SyncSocket socket = (SyncSocket) new SyncSocketCreator("push", hosts(_host.getListenPort()), att("lengthMaskSize", "4", "timeout", timeout)).createSocket();
		socket.setPushTransaction(true);
		// The callback only adds each answer data to the queue. It is stored before init.
		if (callback) data.setAttribute(ISyncSocketCallback.KEY_CALL_BACK, (ISyncSocketCallback) _answers::add);
		socket.init(data);
		socket.sendTransaction(frame("push"));
		return socket;
	}

	@Test
	public void theAnswerReachesTheCallbackParsed() throws Exception {
		_host = host("listen", "0", "lengthMaskSize", "4");
		// The socket is closed right after sending, yet the answer still reaches the callback.
		push("0", new JexData("push"), true).close();
		assertArrayEquals(frame("push"), (byte[]) _answers.poll(10, TimeUnit.SECONDS).getField(JexIMOParser.FIELD_MESSAGE));

		JexData data = new JexData("push");
		// A parser stored under the IJexParser class name is used in place of the default one, so
		// the answer carries the length field it sets.
		data.setAttribute(IJexParser.class.getName(), new IJexParser() {
			public void makeJexData(JexDataIMO answer, byte[] buff) {
				answer.setField("length", buff.length);
			}

			public void setJexPaserConfig(JexParserConfig config) {
			}
		});
		push("0", data, true).close();
		assertEquals(frame("push").length, _answers.poll(10, TimeUnit.SECONDS).getField("length"));
	}

	@Test
	public void theCallbackGetsTheErrorWhenTheHostClosesWithoutAnswer() throws Exception {
		_host = host("listen", "0", "lengthMaskSize", "4", "silent", "true");
		push("0", new JexData("push"), true).close();
		// Waits until the host holds the link, so closing the links below has one to close.
		waitFor(() -> _host.getOpenLinkCount() == 1);
		_host.closeLinks();
		assertNotNull(_answers.poll(10, TimeUnit.SECONDS).getField(DomainUtil.FIELD_ERROR_CODE));
	}

	@Test
	public void closesTheLinkOnceTheTimeoutHasPassed() throws Exception {
		_host = host("listen", "0", "lengthMaskSize", "4", "silent", "true");
		SyncSocket socket = push("300", new JexData("push"), true);
		socket.close();
		// With a 300 ms timeout and a host that never answers, the link is closed on both sides
		// and nothing reaches the queue.
		waitFor(() -> _host.getLinkCount() == 1 && _host.getOpenLinkCount() == 0 && socket.getNIOSocket() == null);
		assertTrue(_answers.isEmpty());
	}

	@Test
	public void withoutACallbackTheSocketIsPlain() throws Exception {
		_host = host("listen", "0", "lengthMaskSize", "4");
		SyncSocket socket = push("0", new JexData("push"), false);
		// Without a callback no NIO socket is made, and the caller reads the answer itself.
		assertNull(socket.getNIOSocket());
		assertArrayEquals(frame("push"), socket.receiveTransaction());
		socket.close();
	}
}
