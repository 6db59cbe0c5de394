package jex.net.socket.nio;

import jex.net.socket.nio.listener.ICloseListener;
import jex.net.socket.nio.listener.IErrorListener;
import jex.net.socket.nio.listener.IPollingListener;
import jex.net.socket.nio.listener.IReadListener;

/**
 * The socket a channel of the reactor belongs to, with the listeners the reactor calls for that channel.
 */
public interface IJexNIOSocket {

	IReadListener getReadListener();

	ICloseListener getCloseListener();

	IErrorListener getErrorListener();

	IPollingListener getPollingListener();

	/** ms without a read or a check after which the polling listener is asked; 0: never */
	int getPollingTime();
}
