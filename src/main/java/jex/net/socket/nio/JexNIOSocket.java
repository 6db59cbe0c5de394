/*
 * Opens a client connection to one host as a non-blocking SocketChannel inside an NIOChannel that
 * points back to this socket, so the reader calls this socket's listeners for it. Handing it to
 * the NIOReader can follow the connect at once or come later, and happens at most once. Close goes
 * through the NIOChannel, so the close listener hears of it.
 */
package jex.net.socket.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import jex.net.socket.JexHostInfo;
import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.ext.NIOReader;

/**
 * A connection made to a host, watched by an NIOReader once handed to it.
 */
public class JexNIOSocket extends AbstractJexNIOSocket {

	private NIOReader _reader = null;
	private JexHostInfo _hostInfo = null;
	private NIOChannel _channel = null;
	private Object _object = null;
	private boolean _bRegistered = false;

	public JexNIOSocket(NIOReader reader, JexHostInfo hostInfo) {
		_reader = reader;
		_hostInfo = hostInfo;
	}

	public void connect() throws IOException {
		connect(true);
	}

	/**
	 * Connects blocking, then turns non-blocking; with registration the reader watches it.
	 */
	public void connect(boolean registration) throws IOException {
		// Opening with an address blocks until connected, so an unreachable host throws here
		// before any NIOChannel exists.
		SocketChannel socketChannel = SocketChannel.open(new InetSocketAddress(_hostInfo.getHostIP(), _hostInfo.getHostPort()));
		socketChannel.configureBlocking(false);
		// getSocketChannel, getSocket and close depend on this field: before a connect the first
		// two throw NullPointerException and close does nothing.
		_channel = new NIOChannel(this, socketChannel);
		if (registration) registration();
	}

	/**
	 * Hands the connection to the reader, once.
	 */
	public synchronized void registration() {
		if (_bRegistered) return;
		_bRegistered = true;
		_reader.addChannel(_channel);
	}

	public Socket getSocket() {
		return getSocketChannel().socket();
	}

	public SocketChannel getSocketChannel() {
		return _channel.getSocketChannel();
	}

	public NIOChannel getJexChannel() {
		return _channel;
	}

	public Object getObject() {
		return _object;
	}

	public void setObject(Object object) {
		_object = object;
	}

	public void close() {
		if (_channel != null) _channel.close();
	}

	@Override
	public String toString() {
		return "JexNIOSocket[" + _hostInfo + "]";
	}
}
