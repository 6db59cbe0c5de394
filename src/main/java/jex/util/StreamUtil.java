package jex.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

/**
 * Exact reads and whole writes on streams and channels, blocking or not.
 */
public class StreamUtil {

	/** The most that one read of a message without a length field brings. */
	public static final int BUFFER_SIZE = 8192;

	/**
	 * Writes all the bytes, waiting where a non-blocking channel takes none.
	 */
	public static void writeChannel(ByteChannel channel, byte[] buff) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(buff);
		while (bb.hasRemaining()) {
			if (channel.write(bb) == 0) pause();
		}
	}

	/**
	 * Reads exactly n bytes; EOFException at end of stream.
	 */
	public static byte[] loadChannel(ByteChannel channel, int n) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(n);
		while (bb.hasRemaining()) readChannel(channel, bb);
		return bb.array();
	}

	/**
	 * Reads at least one byte into the buffer, waiting where a non-blocking channel has none yet;
	 * EOFException at end of stream.
	 */
	public static int readChannel(ByteChannel channel, ByteBuffer bb) throws IOException {
		int n;
		while ((n = channel.read(bb)) == 0) pause();
		if (n < 0) throw new EOFException();
		return n;
	}

	/**
	 * Reads exactly n bytes; EOFException at end of stream.
	 */
	public static byte[] loadStream(InputStream in, int n) throws IOException {
		byte[] buff = new byte[n];
		int nRead = 0;
		while (nRead < n) {
			int nCount = in.read(buff, nRead, n - nRead);
			if (nCount < 0) throw new EOFException();
			nRead += nCount;
		}
		return buff;
	}

	public static byte[] loadByte(InputStream in, int n) throws IOException {
		return loadStream(in, n);
	}

	private static void pause() throws IOException {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException();
		}
	}
}
