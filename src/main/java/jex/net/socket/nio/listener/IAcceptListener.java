/*
 * NIOReader calls it on a worker for each accepted channel, before reads.
 */
package jex.net.socket.nio.listener;

import java.io.IOException;
import java.nio.channels.ByteChannel;

public interface IAcceptListener {

	void accept(ByteChannel channel) throws IOException;
}
