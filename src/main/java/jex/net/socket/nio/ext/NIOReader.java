/*
 * Runs one daemon selector thread that accepts for queued server sockets and hands ready channels
 * to at most n daemon workers, which call each channel's listeners. Channels and server sockets
 * can be added from any thread; they are queued, and the selector thread registers them after a
 * wakeup. While a worker reads a channel, its key's interest is cleared, so two workers never read
 * one channel at once. Channels idle past their polling time go to their polling listener.
 */
package jex.net.socket.nio.ext;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.nio.IJexNIOSocket;
import jex.net.socket.nio.JexServerSocket;
import jex.net.socket.nio.listener.IPollingListener;
import jex.net.socket.nio.listener.IReadListener;

/**
 * The reactor: one selector thread that accepts for server sockets and watches the channels handed to it,
 * and at most n daemon worker threads that run their listeners.
 * Each turn every kept channel without a valid key is registered again through {@link #registerChannel(NIOChannel)},
 * and a channel closed underneath is closed through its NIOChannel so that its close listener hears.
 */
public class NIOReader {

	private static JexLogger LOG = JexLogFactory.getLogger(NIOReader.class);
	/**
	 * A select waits at most 50 ms, so queued work and polling are looked at about that often.
	 */
	private static final int SELECT_TIME = 50;

	private Selector _selector = null;
	private ThreadPoolExecutor _workers = null;
	private Set<NIOChannel> _channels = ConcurrentHashMap.newKeySet();
	private Queue<JexServerSocket> _serverSockets = new ConcurrentLinkedQueue<JexServerSocket>();
	private volatile boolean _bClose = false;

	public NIOReader(int n) throws IOException {
		this(n, 60000);
	}

	public NIOReader(int n, int keepAliveMs) throws IOException {
		_selector = Selector.open();
		// Core and maximum size are both n over an unbounded queue, so extra tasks wait rather
		// than add threads; idle workers exit after keepAliveMs.
		_workers = new ThreadPoolExecutor(n, n, keepAliveMs, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
			Thread t = new Thread(r, "NIOReader-worker");
			t.setDaemon(true);
			return t;
		});
		_workers.allowCoreThreadTimeOut(true);
		Thread thread = new Thread(this::run, "NIOReader");
		thread.setDaemon(true);
		thread.start();
	}

	public Selector getSelector() {
		return _selector;
	}

	public void addChannel(NIOChannel channel) {
		_channels.add(channel);
		// wakeup ends a pending select at once, so the new channel is registered without waiting
		// out the select time.
		_selector.wakeup();
	}

	public void addServerSocket(JexServerSocket serverSocket) {
		_serverSockets.add(serverSocket);
		_selector.wakeup();
	}

	/**
	 * Registers the channel for reads.
	 * 
	 * @return false where the channel is closed and is to be let go
	 */
	protected boolean registerChannel(NIOChannel channel) {
		try {
			channel.getSocketChannel().register(_selector, SelectionKey.OP_READ, channel);
		} catch (ClosedChannelException e) {
			return false;
		} catch (RuntimeException e) {
			// its cancelled key is not flushed yet, or it is blocking: next turn
		}
		return true;
	}

	public void close() {
		_bClose = true;
		// Queued listener tasks still finish and new ones are refused; closing the selector ends
		// the loop, then each channel closes so its close listener hears.
		_workers.shutdown();
		try {
			_selector.close();
		} catch (IOException e) {
		}
		for (NIOChannel channel : _channels) {
			channel.close();
		}
		_channels.clear();
	}

	private void run() {
		while (!_bClose) {
			try {
				_selector.select(SELECT_TIME);
				for (Iterator<SelectionKey> it = _selector.selectedKeys().iterator(); it.hasNext();) {
					SelectionKey key = it.next();
					// Selected keys must be removed by hand, or the next select would report them
					// again.
					it.remove();
					if (!key.isValid()) continue;
					if (key.isAcceptable()) accept(key);
					else if (key.isReadable()) read(key);
				}
				JexServerSocket serverSocket;
				while ((serverSocket = _serverSockets.poll()) != null) {
					serverSocket.getServerSocketChannel().register(_selector, SelectionKey.OP_ACCEPT, serverSocket);
				}
				for (NIOChannel channel : _channels) {
					SelectionKey key = channel.getSocketChannel().keyFor(_selector);
					// A null or invalid key marks a new channel or a cancelled key, so the channel
					// is registered again; a closed channel, or one whose registration finds it
					// closed, is dropped and closed.
					if (!channel.isOpen() || ((key == null || !key.isValid()) && !registerChannel(channel))) {
						_channels.remove(channel);
						channel.close();
					} else {
						checkPolling(channel);
					}
				}
			} catch (Throwable t) {
				if (!_bClose && LOG.isError()) LOG.error(t);
			}
		}
	}

	private void accept(SelectionKey key) throws IOException {
		SocketChannel socketChannel = ((ServerSocketChannel) key.channel()).accept();
		if (socketChannel == null) return;
		socketChannel.configureBlocking(false);
		JexServerSocket serverSocket = (JexServerSocket) key.attachment();
		NIOChannel channel = serverSocket.accepted(socketChannel);
		// The channel is watched for reads only after its accept listener returns on a worker; if
		// the listener throws, the channel is closed instead.
		_workers.execute(() -> {
			try {
				if (serverSocket.getAcceptListener() != null) serverSocket.getAcceptListener().accept(channel);
				addChannel(channel);
			} catch (Throwable t) {
				if (LOG.isError()) LOG.error("accept ", channel, " :: ", t);
				channel.close();
			}
		});
	}

	private void read(SelectionKey key) {
		NIOChannel channel = (NIOChannel) key.attachment();
		// Clearing the interest stops the selector from dispatching this channel again while a
		// worker still reads it.
		key.interestOps(0);
		_workers.execute(() -> {
			IJexNIOSocket nioSocket = channel.getNIOSocket();
			try {
				IReadListener listener = nioSocket.getReadListener();
				if (listener != null && channel.isOpen()) listener.read(channel);
			} catch (Throwable t) {
				if (nioSocket.getErrorListener() != null) nioSocket.getErrorListener().error(channel, t);
				else channel.close();
			} finally {
				try {
					// A close during the read cancels the key, hence the validity check and the
					// caught exception; wakeup makes the selector take up the restored interest.
					if (key.isValid()) {
						key.interestOps(SelectionKey.OP_READ);
						_selector.wakeup();
					}
				} catch (CancelledKeyException e) {
				}
			}
		});
	}

	private void checkPolling(NIOChannel channel) {
		IPollingListener listener = channel.getNIOSocket().getPollingListener();
		int nPollingTime = channel.getNIOSocket().getPollingTime();
		// With a polling time of 30000, a channel last read 31000 ms ago gets one check, and the
		// flag keeps a second one from being queued until that check ends.
		if (listener == null || nPollingTime <= 0 || channel._bChecking
				|| System.currentTimeMillis() - channel.getLastAccessTime() < nPollingTime) return;
		channel._bChecking = true;
		_workers.execute(() -> {
			try {
				if (!listener.checkPolling(channel)) channel.close();
			} catch (Throwable t) {
				channel.close();
			} finally {
				channel.updateLastAccessTime();
				channel._bChecking = false;
			}
		});
	}
}
