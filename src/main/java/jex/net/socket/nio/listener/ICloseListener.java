/*
 * NIOChannel calls it once, after the channel has been closed.
 */
package jex.net.socket.nio.listener;

import java.nio.channels.ByteChannel;

public interface ICloseListener {

	void close(ByteChannel channel);
}
