package jex.net.socket;

/**
 * Address of a remote host.
 */
public class JexHostInfo {

	private String _strHostIP = null;
	private int _nHostPort = 0;

	/**
	 * Nothing is checked here: a null ip or an out-of-range port is kept as given and printed by
	 * toString.
	 */
	public JexHostInfo(String ip, int port) {
		_strHostIP = ip;
		_nHostPort = port;
	}

	public String getHostIP() {
		return _strHostIP;
	}

	public int getHostPort() {
		return _nHostPort;
	}

	@Override
	public String toString() {
		return _strHostIP + ":" + _nHostPort;
	}
}
