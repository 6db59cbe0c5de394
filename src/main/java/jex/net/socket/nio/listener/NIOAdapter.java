package jex.net.socket.nio.listener;

import java.nio.channels.ByteChannel;

import jex.net.socket.nio.ext.NIOChannel;

/**
 * One listener for reads, closes, errors and polling of a channel; the polling check is {@link #checkChannel(NIOChannel)}.
 */
public abstract class NIOAdapter implements IReadListener, ICloseListener, IErrorListener, IPollingListener {

	public boolean checkPolling(ByteChannel channel) {
		return checkChannel((NIOChannel) channel);
	}

	public abstract boolean checkChannel(NIOChannel channel);
}
