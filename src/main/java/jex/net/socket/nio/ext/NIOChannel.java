/*
 * Wraps one SocketChannel for the reactor, keeping the last read time that polling measures
 * against and an object for its user. Close takes effect once and tells the owning socket's close
 * listener once, whether it came from the user, the reader or a worker.
 */
package jex.net.socket.nio.ext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import jex.net.socket.nio.IJexNIOSocket;

/**
 * A connection of the reactor: its SocketChannel, the socket it belongs to and an object of its user.
 */
public class NIOChannel implements ByteChannel {

	private IJexNIOSocket _nioSocket = null;
	private SocketChannel _channel = null;
	private volatile Object _object = null;
	/**
	 * The clock starts at creation, so a channel that never reads is checked once the polling time
	 * has passed since it was made.
	 */
	private volatile long _lLastAccessTime = System.currentTimeMillis();
	private AtomicBoolean _bClosed = new AtomicBoolean(false);
	/**
	 * NIOReader sets this while a polling check runs on a worker, so at most one check per channel
	 * is queued.
	 */
	volatile boolean _bChecking = false;

	public NIOChannel(IJexNIOSocket nioSocket, SocketChannel channel) {
		_nioSocket = nioSocket;
		_channel = channel;
	}

	public Object getObject() {
		return _object;
	}

	public void setObject(Object object) {
		_object = object;
	}

	public IJexNIOSocket getNIOSocket() {
		return _nioSocket;
	}

	public SocketChannel getSocketChannel() {
		return _channel;
	}

	public void updateLastAccessTime() {
		_lLastAccessTime = System.currentTimeMillis();
	}

	public long getLastAccessTime() {
		return _lLastAccessTime;
	}

	public int read(ByteBuffer dst) throws IOException {
		updateLastAccessTime();
		return _channel.read(dst);
	}

	public int write(ByteBuffer src) throws IOException {
		// Writes leave the access time alone; only reads put off the next polling check.
		return _channel.write(src);
	}

	public boolean isOpen() {
		return !_bClosed.get() && _channel.isOpen();
	}

	/**
	 * Closes the channel once, then tells the close listener of its socket.
	 */
	public void close() {
		if (!_bClosed.compareAndSet(false, true)) return;
		try {
			_channel.close();
		} catch (IOException e) {
		}
		if (_nioSocket.getCloseListener() != null) _nioSocket.getCloseListener().close(this);
	}

	@Override
	public String toString() {
		return "NIOChannel[" + _channel + "]";
	}
}
