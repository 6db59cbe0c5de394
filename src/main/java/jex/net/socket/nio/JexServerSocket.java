/*
 * Binds a listening channel and lets an NIOReader accept on it. Each connection taken is wrapped
 * in an NIOChannel tied to this socket, so the listeners set here handle its reads, closes, errors
 * and polling. The order is createServerSocket, bind, then setAcceptListener, which queues the
 * socket for the reader's next turn. Accepted channels are tracked, and close shuts the listener
 * and each tracked channel.
 */
package jex.net.socket.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.ext.NIOReader;
import jex.net.socket.nio.listener.IAcceptListener;

/**
 * A server socket whose connections an NIOReader accepts and watches with the listeners set here.
 */
public class JexServerSocket extends AbstractJexNIOSocket {

	private InetSocketAddress _address = null;
	private NIOReader _reader = null;
	private ServerSocketChannel _channel = null;
	private IAcceptListener _acceptListener = null;
	private Set<NIOChannel> _accepted = ConcurrentHashMap.newKeySet();

	protected JexServerSocket(InetSocketAddress address, NIOReader reader) {
		_address = address;
		_reader = reader;
	}

	/**
	 * The attribute map is not read; only ip and port make up the address.
	 */
	public static JexServerSocket createServerSocket(String ip, int port, NIOReader reader, Map<String, Object> att) throws IOException {
		return new JexServerSocket(new InetSocketAddress(ip, port), reader);
	}

	public void bind() throws IOException {
		_channel = ServerSocketChannel.open();
		// Reuse-address is set before bind, so a port still in TIME_WAIT can be bound again.
		_channel.socket().setReuseAddress(true);
		_channel.bind(_address);
		// A selector registration needs a non-blocking channel.
		_channel.configureBlocking(false);
	}

	public ServerSocketChannel getServerSocketChannel() {
		return _channel;
	}

	public NIOChannel accepted(SocketChannel socketChannel) {
		NIOChannel channel = new NIOChannel(this, socketChannel);
		_accepted.add(channel);
		return channel;
	}

	/**
	 * @return the accepted connections still open
	 */
	public int getAcceptCount() {
		// Pruning happens only here, so the set may hold closed channels between calls.
		_accepted.removeIf(channel -> !channel.isOpen());
		return _accepted.size();
	}

	public IAcceptListener getAcceptListener() {
		return _acceptListener;
	}

	/**
	 * Sets the listener, then the reader accepts: no connection is taken before its accept listener can run.
	 */
	public void setAcceptListener(IAcceptListener listener) {
		_acceptListener = listener;
		_reader.addServerSocket(this);
	}

	public void close() throws IOException {
		if (_channel != null) _channel.close();
		for (NIOChannel channel : _accepted) {
			channel.close();
		}
		_accepted.clear();
	}

	@Override
	public String toString() {
		return "JexServerSocket[" + _address + "]";
	}
}
