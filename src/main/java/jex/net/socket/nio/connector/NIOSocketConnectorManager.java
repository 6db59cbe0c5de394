/*
 * Runs each connect on its own daemon thread and retries every 500 ms. The socket is connected
 * without registration, so success gets a socket not yet handed to its reader. error hears each
 * failed try, and faild hears once, after the last allowed try.
 */
package jex.net.socket.nio.connector;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.nio.JexNIOSocket;

/**
 * Connects in the background and tries again after a pause until it connects, the data is destroyed
 * or its tries are spent.
 */
public class NIOSocketConnectorManager {

	private static JexLogger LOG = JexLogFactory.getLogger(NIOSocketConnectorManager.class);
	private static final int RETRY_TIME = 500;

	public static void connect(NIOSocketConnectData data) {
		Thread thread = new Thread(() -> run(data), "NIOSocketConnector-" + data.getHostInfo());
		thread.setDaemon(true);
		thread.start();
	}

	private static void run(NIOSocketConnectData data) {
		for (int nFail = 0; !data.isDestroy(); ) {
			JexNIOSocket socket = new JexNIOSocket(data.getReader(), data.getHostInfo());
			try {
				socket.connect(false);
				// A destroy that came during the connect discards the new connection instead of
				// reporting success.
				if (data.isDestroy()) {
					socket.close();
					return;
				}
				data.getListener().success(socket, data);
				return;
			} catch (Throwable t) {
				if (LOG.isDebug()) LOG.debug("connect ", data.getHostInfo(), " :: ", t);
				socket.close();
				data.getListener().error(t, data);
				// An exception from success also lands here and counts as a try. With tries 3,
				// failures 1 and 2 retry and the third calls faild; with tries 0 it retries until
				// destroyed.
				if (data.getTries() > 0 && ++nFail >= data.getTries()) {
					data.getListener().faild(data);
					return;
				}
			}
			try {
				Thread.sleep(RETRY_TIME);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
