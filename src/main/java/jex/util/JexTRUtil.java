package jex.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * The framing rule of a transaction message: its length stands as ASCII digits in lengthMaskSize bytes
 * at lengthPosition. The header read first is lengthPosition + lengthMaskSize bytes, or lengthReceiveCount
 * where that is larger. With lengthPlus the length counts the bytes after the length field, else the
 * whole message. With lengthMaskSize 0 there is no length field and a message is what one read brings.
 */
public class JexTRUtil {

	public static int getHeaderSize(int lengthMaskSize, int lengthPosition, int lengthReceiveCount) {
		return Math.max(lengthPosition + lengthMaskSize, lengthReceiveCount);
	}

	/**
	 * The bytes of the message still to read after its header.
	 */
	public static int getRemainLength(byte[] header, int lengthMaskSize, int lengthPosition, boolean lengthPlus) {
		if (lengthMaskSize < 1) return 0;
		int nLength = Integer.parseInt(new String(header, lengthPosition, lengthMaskSize).trim());
		return lengthPlus ? nLength - (header.length - lengthPosition - lengthMaskSize) : nLength - header.length;
	}

	public static byte[] loadStreamHeader(int lengthMaskSize, int lengthPosition, int lengthReceiveCount, boolean lengthPlus, InputStream in) throws IOException {
		if (lengthMaskSize > 0) return StreamUtil.loadStream(in, getHeaderSize(lengthMaskSize, lengthPosition, lengthReceiveCount));
		byte[] buff = new byte[StreamUtil.BUFFER_SIZE];
		int n = in.read(buff);
		if (n < 0) throw new EOFException();
		return Arrays.copyOf(buff, n);
	}

	public static byte[] loadChannelHeader(int lengthMaskSize, int lengthPosition, int lengthReceiveCount, boolean lengthPlus, SocketChannel channel) throws IOException {
		if (lengthMaskSize > 0) return StreamUtil.loadChannel(channel, getHeaderSize(lengthMaskSize, lengthPosition, lengthReceiveCount));
		ByteBuffer bb = ByteBuffer.allocate(StreamUtil.BUFFER_SIZE);
		StreamUtil.readChannel(channel, bb);
		return Arrays.copyOf(bb.array(), bb.position());
	}

	public static byte[] concat(byte[] header, byte[] body) {
		byte[] result = Arrays.copyOf(header, header.length + body.length);
		System.arraycopy(body, 0, result, header.length, body.length);
		return result;
	}
}
