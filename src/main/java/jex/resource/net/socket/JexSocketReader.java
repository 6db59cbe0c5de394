package jex.resource.net.socket;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import jex.net.socket.nio.ext.NIOChannel;
import jex.util.JexTRUtil;
import jex.util.StreamUtil;

/**
 * Framed reads and writes on one channel, blocking or not, by the framing rule of {@link JexTRUtil}.
 */
public class JexSocketReader {

	private ByteChannel _channel = null;
	private JexSocketConfig _config = null;
	private final Object _sendLock = new Object();

	public JexSocketReader(ByteChannel channel) {
		_channel = channel;
	}

	public JexSocketConfig getJexSocketConfig() {
		return _config;
	}

	public void setJexSocketConfig(JexSocketConfig config) {
		_config = config;
	}

	public void send(byte[] buff) throws IOException {
		StreamUtil.writeChannel(_channel, buff);
	}

	/**
	 * @param lock true: the whole message is written under the reader's lock, so that sockets sharing it never interleave
	 */
	public void send(byte[] buff, boolean lock) throws IOException {
		if (!lock) {
			send(buff);
			return;
		}
		synchronized (_sendLock) {
			send(buff);
		}
	}

	/**
	 * @return exactly n bytes
	 */
	public byte[] read(int n) throws IOException {
		return StreamUtil.loadChannel(_channel, n);
	}

	/**
	 * Reads one whole message.
	 * 
	 * @param lock true: under the reader's own lock, which a handshake on it holds too
	 * @param waitTime ms to wait for its first byte, 0: none
	 * @return the message, or an empty array where no byte came
	 * @throws IOException at end of stream
	 */
	public byte[] getTransactionData(boolean lock, int waitTime) throws IOException {
		if (!lock) return readMessage(waitTime);
		synchronized (this) {
			return readMessage(waitTime);
		}
	}

	private byte[] readMessage(int waitTime) throws IOException {
		JexSocketConfig config = getJexSocketConfig();
		int nMaskSize = config.getLengthMaskSize();
		ByteBuffer header = ByteBuffer.allocate(nMaskSize < 1 ? StreamUtil.BUFFER_SIZE : JexTRUtil.getHeaderSize(nMaskSize, config.getLengthPosition(), config.getLengthReceiveCount()));
		long lEnd = System.currentTimeMillis() + waitTime;
		int n;
		while ((n = _channel.read(header)) == 0 && System.currentTimeMillis() < lEnd) {
			Thread.yield();
		}
		if (n < 0) throw new EOFException();
		if (n == 0) return new byte[0];
		if (nMaskSize < 1) return Arrays.copyOf(header.array(), header.position());
		while (header.hasRemaining()) {
			StreamUtil.readChannel(_channel, header);
		}
		byte[] buff = header.array();
		int nRemain = JexTRUtil.getRemainLength(buff, nMaskSize, config.getLengthPosition(), config.isLengthPlus());
		return nRemain > 0 ? JexTRUtil.concat(buff, StreamUtil.loadChannel(_channel, nRemain)) : buff;
	}

	public boolean isClose() {
		return !_channel.isOpen();
	}

	public void close() {
		try {
			_channel.close();
		} catch (IOException e) {
		}
	}

	/**
	 * @return the socket of the channel, for logs
	 */
	public Socket getSocket() {
		SocketChannel channel = _channel instanceof NIOChannel ? ((NIOChannel) _channel).getSocketChannel() : (SocketChannel) _channel;
		return channel.socket();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _channel + "]";
	}
}
