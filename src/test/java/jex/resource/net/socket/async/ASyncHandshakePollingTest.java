/*
 * Checks handshakes and polling on the three asynchronous creator types against RemoteHost peers
 * on loopback. config gives every creator 4-digit framing, a 4-byte id at 4, a 5000 ms timeout and
 * RecordingListener, so any message that reaches no socket lands in its queue. The tests then
 * assert on that queue and on the hosts' link and receive counts. create records each creator so
 * that stop destroys them all before the hosts.
 */
package jex.resource.net.socket.async;

import static jex.resource.net.socket.SocketTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import host.RemoteHost;
import jex.resource.net.socket.JexSocketState;
import jex.resource.net.socket.async.ASync1SocketCreatorTest.RecordingListener;
import jex.resource.net.socket.async.polling.DefaultASyncSocketPolling;
import jex.resource.net.socket.async.polling.DefaultASyncSocketPolling2;
import jex.resource.net.socket.async.type1.ASync1SocketCreator;
import jex.resource.net.socket.async.type2.ASync2SocketCreator;
import jex.resource.net.socket.async.type3.ASync3SocketCreator;
import jex.resource.net.socket.async.type3.polling.ASyncSocket3DefaultPolling;

public class ASyncHandshakePollingTest {

	private List<RemoteHost> _hosts = new ArrayList<RemoteHost>();
	private List<AbstractASyncSocketCreator> _creators = new ArrayList<AbstractASyncSocketCreator>();

	@Before
	public void clear() {
		// The queue is static and shared with ASync1SocketCreatorTest, so it is emptied before
		// each test.
		RecordingListener.UNREGISTERED.clear();
	}

	@After
	public void stop() {
		for (AbstractASyncSocketCreator creator : _creators) creator.destroy();
		for (RemoteHost host : _hosts) host.stop();
	}

	private RemoteHost start(String... keyValues) throws Exception {
		RemoteHost host = host(keyValues);
		_hosts.add(host);
		return host;
	}

	private static Map<String, Object> config(String... keyValues) {
		Map<String, Object> att = att("lengthMaskSize", "4", "uuidPosition", "4", "uuidSize", "4", "timeout", "5000", "listener", RecordingListener.class.getName());
		// putAll lets a test's own keys replace the defaults.
		att.putAll(att(keyValues));
		return att;
	}

	private <T extends AbstractASyncSocketCreator> T create(T creator, boolean connected) throws Exception {
		_creators.add(creator);
		creator.initiation();
		// connected is false where the creator's peer is started only afterwards, so there is
		// nothing to wait for yet.
		if (connected) waitFor(() -> creator.getJexASyncSocketAdapter()[0].getState() == JexSocketState.CONNECTED);
		return creator;
	}

	@Test
	public void handshakesOnEveryLinkAndClosesALinkWhoseAnswerIsWrong() throws Exception {
		String[] handshake = { "handshakeSend", "HELLO", "handshakeReceive", "WELCOME" };
		// The second port given to the creator, which the host is also told as replyConnect.
		int nReceive = freePort();
		RemoteHost host3 = start("listen", "0", "replyConnect", "" + nReceive, "lengthMaskSize", "4", "handshakeSend", "HELLO", "handshakeReceive", "WELCOME");
		AbstractASyncSocketCreator creator3 = create(new ASync3SocketCreator("async3", hosts(host3.getListenPort(), nReceive), config(handshake)), true);
		// Two open links: the one to the listening port and the one on the replyConnect port.
		waitFor(() -> host3.getOpenLinkCount() == 2);
		assertEcho(creator3, "H001three");

		int nSend = freePort();
		nReceive = freePort();
		// The type 2 creator is made before its host, which is given nSend as connect, so the test
		// waits for CONNECTED only after starting that host.
		AbstractASyncSocketCreator creator2 = create(new ASync2SocketCreator("async2", hosts(nSend, nReceive), config(handshake)), false);
		start("connect", "" + nSend, "replyConnect", "" + nReceive, "lengthMaskSize", "4", "handshakeSend", "HELLO", "handshakeReceive", "WELCOME");
		waitFor(() -> creator2.getJexASyncSocketAdapter()[0].getState() == JexSocketState.CONNECTED);
		assertEcho(creator2, "H002two");

		nSend = freePort();
		nReceive = freePort();
		AbstractASyncSocketCreator wrong = create(new ASync2SocketCreator("wrong", hosts(nSend, nReceive), config(handshake)), false);
		// The host is set up with WRONGGG where the creator expects WELCOME: both links end
		// closed, the adapter never reaches CONNECTED and no request reaches the host.
		RemoteHost wrongHost = start("connect", "" + nSend, "replyConnect", "" + nReceive, "lengthMaskSize", "4", "handshakeSend", "HELLO", "handshakeReceive", "WRONGGG");
		waitFor(() -> wrongHost.getLinkCount() == 2 && wrongHost.getOpenLinkCount() == 0);
		assertNotEquals(JexSocketState.CONNECTED, wrong.getJexASyncSocketAdapter()[0].getState());
		assertTrue(wrongHost.getReceived().isEmpty());

		// type 3 with its receive link: a send link whose answer is wrong is tried again
		int nWrong = freePort();
		nReceive = freePort();
		AbstractASyncSocketCreator wrong3 = create(new ASync3SocketCreator("wrong3", hosts(nWrong, nReceive), config(handshake)), false);
		// The replyConnect side is brought up first and waited for, so only the link to the
		// listening port can fail.
		RemoteHost replyHost = start("replyConnect", "" + nReceive, "lengthMaskSize", "4", "handshakeSend", "HELLO", "handshakeReceive", "WELCOME");
		waitFor(() -> replyHost.getOpenLinkCount() == 1);
		RemoteHost wrongHost3 = start("listen", "" + nWrong, "lengthMaskSize", "4", "handshakeSend", "HELLO", "handshakeReceive", "WRONGGG");
		// Two or more links on the wrong host mean that link was tried again after its handshake
		// failed.
		waitFor(() -> wrongHost3.getLinkCount() >= 2);
		assertNotEquals(JexSocketState.CONNECTED, wrong3.getJexASyncSocketAdapter()[0].getState());
	}

	@Test
	public void aHandshakeOnALinkTheReactorReadsKeepsItsAnswer() throws Exception {
		RemoteHost host1 = start("listen", "0", "lengthMaskSize", "4", "handshakeSend", "HI", "handshakeReceive", "HELLO!");
		// One link in all: the handshake answer is taken on the link that the reactor reads, and
		// that link is not dropped and made again.
		AbstractASyncSocketCreator creator1 = create(new ASync1SocketCreator("async1", hosts(host1.getListenPort()), config("handshakeSend", "HI", "handshakeReceive", "HELLO!")), true);
		assertEcho(creator1, "K001one");
		assertEquals(1, host1.getLinkCount());

		int nReceive = freePort();
		RemoteHost host3 = start("listen", "0", "replyConnect", "" + nReceive, "lengthMaskSize", "4", "handshakeSend", "HI", "handshakeReceive", "HELLO!");
		AbstractASyncSocketCreator creator3 = create(new ASync3SocketCreator("async3", hosts(host3.getListenPort(), nReceive), config("handshakeSend", "HI", "handshakeReceive", "HELLO!",
				"pollingClass", ASyncSocket3DefaultPolling.class.getName(), "pollingSendData", "0008PING", "pollingReceiveData", "0008PING", "pollingTime", "5000")), true);
		waitFor(() -> host3.getOpenLinkCount() == 2);
		assertEcho(creator3, "K003three");
		assertEquals(2, host3.getLinkCount());
		// An empty queue: neither handshake answers nor polling replies reached the listener.
		assertTrue(RecordingListener.UNREGISTERED.isEmpty());
	}

	@Test
	public void pollsASilentLinkSwallowsTheAnswerAndReconnectsWithoutOne() throws Exception {
		// The creator sends 0008POLL every 400 ms (sendPollingTime) and expects 0008POLL back,
		// which the echo host returns.
		String[] polling = { "pollingClass", DefaultASyncSocketPolling.class.getName(), "pollingSendData", "0008POLL", "pollingReceiveData", "0008POLL", "sendPollingTime", "400" };
		RemoteHost host = start("listen", "0", "lengthMaskSize", "4");
		AbstractASyncSocketCreator creator = create(new ASync1SocketCreator("poll", hosts(host.getListenPort()), config(polling)), true);
		// Two polls reach the host before a request is sent between them, and four in all
		// afterwards.
		waitFor(() -> host.getReceived().size() >= 2);
		assertEcho(creator, "P001between");
		waitFor(() -> host.getReceived().size() >= 4);
		// The echoed polls are swallowed rather than passed to the listener; one link means no
		// link was judged dead.
		assertTrue(RecordingListener.UNREGISTERED.isEmpty());
		assertEquals(1, host.getLinkCount());

		RemoteHost silent = start("listen", "0", "lengthMaskSize", "4", "silent", "true");
		create(new ASync1SocketCreator("poll", hosts(silent.getListenPort()), config(polling)), true);
		// The silent host returns no poll, so the creator drops the link and connects again,
		// giving at least 2 links.
		waitFor(() -> silent.getLinkCount() >= 2);
	}

	@Test
	public void answersTheHostsPollAndSwallowsIt() throws Exception {
		// Here the host polls with 0008PING every 100 ms, and DefaultASyncSocketPolling2 is set to
		// answer 0008PONG.
		RemoteHost host = start("listen", "0", "lengthMaskSize", "4", "poll", "0008PING", "pollTime", "100");
		AbstractASyncSocketCreator creator = create(new ASync1SocketCreator("poll2", hosts(host.getListenPort()),
				config("pollingClass", DefaultASyncSocketPolling2.class.getName(), "pollingSendData", "0008PONG", "pollingReceiveData", "0008PING")), true);
		// Three receives at the host, its polls being answered, before a request is sent.
		waitFor(() -> host.getReceived().size() >= 3);
		assertEcho(creator, "P002between");
		assertTrue(host.getReceived().contains("0008PONG"));
		// The host's PING is taken as a poll and never handed to the listener.
		assertFalse(RecordingListener.UNREGISTERED.contains("0008PING"));
	}

	@Test
	public void type3PollsBothWaysAndMakesItsDroppedLinkAgain() throws Exception {
		int nReceive = freePort();
		RemoteHost host = start("listen", "0", "replyConnect", "" + nReceive, "lengthMaskSize", "4", "poll", "0008PING", "pollTime", "100");
		// The creator polls with 0008PING every 300 ms and expects 0008PONG, while the host polls
		// it with 0008PING every 100 ms.
		AbstractASyncSocketCreator creator = create(new ASync3SocketCreator("poll3", hosts(host.getListenPort(), nReceive),
				config("pollingClass", ASyncSocket3DefaultPolling.class.getName(), "pollingSendData", "0008PING", "pollingReceiveData", "0008PONG", "pollingTime", "300")), true);
		// Waits until the host has received a 0008PONG.
		waitFor(() -> host.getReceived().contains("0008PONG"));
		assertEcho(creator, "P003between");
		host.closeLinks();
		// A count of 3 means exactly one new link beyond the original two after closeLinks dropped
		// them.
		waitFor(() -> host.getLinkCount() == 3 && creator.getJexASyncSocketAdapter()[0].getState() == JexSocketState.CONNECTED);
		assertEcho(creator, "P004again");
		// Neither poll message reached the listener as unregistered data.
		assertFalse(RecordingListener.UNREGISTERED.contains("0008PING"));
		assertFalse(RecordingListener.UNREGISTERED.contains("0008PONG"));
	}
}
