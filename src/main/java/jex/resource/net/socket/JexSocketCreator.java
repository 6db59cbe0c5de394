/*
 * Base of the creators that hand out socket resources for one resource id. The JexSocketConfig is
 * built once over the same map that getAttribute returns, so a change to that map shows in the
 * config. initiation comes before createSocket, and destroy comes at the end.
 */
package jex.resource.net.socket;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import jex.net.socket.JexHostInfo;

/**
 * Creator of the socket resources of one resource id: its hosts, its attributes and their JexSocketConfig.
 */
public abstract class JexSocketCreator {

	private String _strId = null;
	private JexHostInfo[] _hostInfos = null;
	private Map<String, Object> _att = null;
	private JexSocketConfig _config = null;

	public JexSocketCreator(String id, JexHostInfo[] infos, Map<String, Object> att) {
		_strId = id;
		_hostInfos = infos;
		// A null map becomes an empty one, so getAttribute(key) returns null instead of failing.
		_att = att == null ? new HashMap<String, Object>() : att;
		_config = new JexSocketConfig(id, _att);
	}

	public String getId() {
		return _strId;
	}

	public JexHostInfo[] getHostInfos() {
		return _hostInfos;
	}

	public Map<String, Object> getAttribute() {
		return _att;
	}

	public Object getAttribute(String key) {
		return _att.get(key);
	}

	public JexSocketConfig getJexSocketConfig() {
		return _config;
	}

	public abstract JexResourceSocket createSocket() throws UnknownHostException, IOException;

	public abstract void initiation();

	public abstract void destroy();
}
