/*
 * Hears a read listener's failure; NIOReader then closes nothing itself.
 */
package jex.net.socket.nio.listener;

import java.nio.channels.ByteChannel;

public interface IErrorListener {

	void error(ByteChannel channel, Throwable t);
}
