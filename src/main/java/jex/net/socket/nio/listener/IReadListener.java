/*
 * NIOReader calls it on a worker when the channel has bytes to read.
 */
package jex.net.socket.nio.listener;

import java.io.IOException;
import java.nio.channels.ByteChannel;

public interface IReadListener {

	void read(ByteChannel channel) throws IOException;
}
