/*
 * Called on idle channels; false makes NIOReader close the channel.
 */
package jex.net.socket.nio.listener;

import java.nio.channels.ByteChannel;

public interface IPollingListener {

	boolean checkPolling(ByteChannel channel);
}
