package host;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jex.resource.net.socket.JexSocketConfig;
import jex.util.JexTRUtil;
import jex.util.StreamUtil;

/**
 * Stand-in for the remote host that the socket resources talk to; loopback only.
 * It reads framed requests (lengthMaskSize, lengthPosition, lengthReceiveCount, lengthPlus, as the resources frame them)
 * on links it accepts (listen=PORT) or makes (connect=PORT, tried until it answers), and echoes each message
 * on the same link, or on the reply links it accepts (replyListen=PORT) or makes (replyConnect=PORT).
 * tls=KEYSTORE:PASSWORD serves TLS. On each new link it first reads handshakeSend and answers handshakeReceive
 * where those are set. poll=MESSAGE with pollTime=MS writes MESSAGE on its links every MS. silent=true answers nothing.
 * Port 0 listens on a free port.
 */
public class RemoteHost {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private Map<String, Object> _att = null;
	private JexSocketConfig _config = null;
	private List<ServerSocket> _serverSockets = new CopyOnWriteArrayList<ServerSocket>();
	private List<Socket> _links = new CopyOnWriteArrayList<Socket>();
	private List<Socket> _replyLinks = new CopyOnWriteArrayList<Socket>();
	private List<String> _received = new CopyOnWriteArrayList<String>();
	private AtomicInteger _linkCount = new AtomicInteger(0);
	private volatile boolean _bStop = false;
	private int _nListenPort = 0;
	private int _nReplyListenPort = 0;

	public RemoteHost(Map<String, Object> att) {
		_att = att;
		_config = new JexSocketConfig("host", att);
	}

	/**
	 * java host.RemoteHost listen=PORT lengthMaskSize=4 ... : starts the host and runs until killed.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, Object> att = new HashMap<String, Object>();
		for (String arg : args) {
			int n = arg.indexOf('=');
			att.put(arg.substring(0, n), arg.substring(n + 1));
		}
		RemoteHost host = new RemoteHost(att).start();
		System.out.println("RemoteHost listen=" + host.getListenPort() + " replyListen=" + host.getReplyListenPort());
		Thread.currentThread().join();
	}

	public RemoteHost start() throws Exception {
		if (_att.get("listen") != null) _nListenPort = listen(getInt("listen"), false);
		if (_att.get("replyListen") != null) _nReplyListenPort = listen(getInt("replyListen"), true);
		if (_att.get("connect") != null) connect(getInt("connect"), false);
		if (_att.get("replyConnect") != null) connect(getInt("replyConnect"), true);
		if (_att.get("poll") != null) {
			byte[] poll = _att.get("poll").toString().getBytes();
			int nTime = getInt("pollTime");
			thread(() -> {
				while (!_bStop) {
					sleep(nTime);
					for (Socket link : _links) write(link, poll);
					for (Socket link : _replyLinks) write(link, poll);
				}
			});
		}
		return this;
	}

	public int getListenPort() {
		return _nListenPort;
	}

	public int getReplyListenPort() {
		return _nReplyListenPort;
	}

	/** @return the links accepted or made so far that got past the handshake */
	public int getLinkCount() {
		return _linkCount.get();
	}

	/** @return the links open now */
	public int getOpenLinkCount() {
		return _links.size() + _replyLinks.size();
	}

	/** @return the messages read so far, as text */
	public List<String> getReceived() {
		return _received;
	}

	/** Closes the links it reads requests on (not the reply links). */
	public void closeLinks() {
		for (Socket link : _links) close(link);
	}

	public void stop() {
		_bStop = true;
		for (ServerSocket serverSocket : _serverSockets) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
		closeLinks();
		for (Socket link : _replyLinks) close(link);
	}

	private int getInt(String key) {
		return Integer.parseInt(_att.get(key).toString());
	}

	private int listen(int port, boolean reply) throws Exception {
		ServerSocket serverSocket = _att.get("tls") == null ? new ServerSocket(port, 50, LOOPBACK) : tlsContext().getServerSocketFactory().createServerSocket(port, 50, LOOPBACK);
		_serverSockets.add(serverSocket);
		thread(() -> {
			while (!_bStop) {
				try {
					Socket link = serverSocket.accept();
					thread(() -> serve(link, reply));
				} catch (IOException e) {
					return;
				}
			}
		});
		return serverSocket.getLocalPort();
	}

	private SSLContext tlsContext() throws Exception {
		String[] tls = _att.get("tls").toString().split(":");
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(tls[0])) {
			keyStore.load(in, tls[1].toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, tls[1].toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void connect(int port, boolean reply) {
		thread(() -> {
			while (!_bStop) {
				try {
					serve(new Socket(LOOPBACK, port), reply);
					return;
				} catch (IOException e) {
					sleep(200);
				}
			}
		});
	}

	private void serve(Socket link, boolean reply) {
		try {
			InputStream in = link.getInputStream();
			if (_att.get("handshakeSend") != null) StreamUtil.loadStream(in, _att.get("handshakeSend").toString().length());
			if (_att.get("handshakeReceive") != null) write(link, _att.get("handshakeReceive").toString().getBytes());
			// counted as it is added, so that a link count and the open links agree
			(reply ? _replyLinks : _links).add(link);
			_linkCount.incrementAndGet();
			while (!_bStop) {
				byte[] header = JexTRUtil.loadStreamHeader(_config.getLengthMaskSize(), _config.getLengthPosition(), _config.getLengthReceiveCount(), _config.isLengthPlus(), in);
				int nRemain = JexTRUtil.getRemainLength(header, _config.getLengthMaskSize(), _config.getLengthPosition(), _config.isLengthPlus());
				byte[] message = nRemain > 0 ? JexTRUtil.concat(header, StreamUtil.loadStream(in, nRemain)) : header;
				_received.add(new String(message));
				if ("true".equals(_att.get("silent"))) continue;
				write(reply || _replyLinks.isEmpty() ? link : _replyLinks.get(_replyLinks.size() - 1), message);
			}
		} catch (IOException e) {
		} finally {
			close(link);
		}
	}

	private void write(Socket link, byte[] message) {
		try {
			synchronized (link) {
				OutputStream out = link.getOutputStream();
				out.write(message);
				out.flush();
			}
		} catch (IOException e) {
			close(link);
		}
	}

	private void close(Socket link) {
		_links.remove(link);
		_replyLinks.remove(link);
		try {
			link.close();
		} catch (IOException e) {
		}
	}

	private static void thread(Runnable runnable) {
		Thread thread = new Thread(runnable, "RemoteHost");
		thread.setDaemon(true);
		thread.start();
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
