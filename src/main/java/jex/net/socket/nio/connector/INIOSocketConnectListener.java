package jex.net.socket.nio.connector;

import java.io.IOException;

import jex.net.socket.nio.JexNIOSocket;

/**
 * Hears how a background connect of {@link NIOSocketConnectorManager} goes.
 */
public interface INIOSocketConnectListener {

	void success(JexNIOSocket socket, NIOSocketConnectData data) throws IOException;

	void error(Throwable t, NIOSocketConnectData data);

	void faild(NIOSocketConnectData data);
}
