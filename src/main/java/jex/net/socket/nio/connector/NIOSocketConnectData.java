package jex.net.socket.nio.connector;

import jex.net.socket.JexHostInfo;
import jex.net.socket.nio.ext.NIOReader;

/**
 * What to connect to, on which reader, how often to try (0: until it connects) and who hears.
 */
public class NIOSocketConnectData {

	private JexHostInfo _hostInfo = null;
	private NIOReader _reader = null;
	private int _nTries = 0;
	private INIOSocketConnectListener _listener = null;
	private volatile boolean _bDestroy = false;

	public NIOSocketConnectData(JexHostInfo hostInfo, NIOReader reader, int tries, INIOSocketConnectListener listener) {
		_hostInfo = hostInfo;
		_reader = reader;
		_nTries = tries;
		_listener = listener;
	}

	public JexHostInfo getHostInfo() {
		return _hostInfo;
	}

	public NIOReader getReader() {
		return _reader;
	}

	public int getTries() {
		return _nTries;
	}

	public INIOSocketConnectListener getListener() {
		return _listener;
	}

	public boolean isDestroy() {
		return _bDestroy;
	}

	/**
	 * No more tries.
	 */
	public void destroy() {
		_bDestroy = true;
	}
}
