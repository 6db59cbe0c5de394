package jex.resource.net.socket;

import java.util.HashMap;
import java.util.Map;

import jex.util.JexUtil;

/**
 * The protocol settings of a socket resource, read from the attributes of its creator.
 * Values may be String or Number.
 */
public class JexSocketConfig {

	private String _strId = null;
	private Map<String, Object> _config = null;

	public JexSocketConfig(String id, Map<String, Object> config) {
		_strId = id;
		_config = config == null ? new HashMap<String, Object>() : config;
	}

	public String getId() {
		return _strId;
	}

	public Map<String, Object> getConfig() {
		return _config;
	}

	/** @return the read timeout in ms, 0: none */
	public int getTimeout() {
		return getInt("timeout");
	}

	public int getLengthMaskSize() {
		return getInt("lengthMaskSize");
	}

	public int getLengthPosition() {
		return getInt("lengthPosition");
	}

	public int getLengthReceiveCount() {
		return getInt("lengthReceiveCount");
	}

	public boolean isLengthPlus() {
		return getBoolean("lengthPlus");
	}

	public boolean isHexaDump() {
		return getBoolean("hexaDump");
	}

	public boolean isDataLog() {
		return getBoolean("dataLog");
	}

	/**
	 * The transaction id of a message: the text of its bytes [uuidPosition, uuidPosition + uuidSize).
	 * 
	 * @return null where uuidSize is unset or the message is shorter
	 */
	public String toTRXUUId(byte[] message) {
		int nPosition = getInt("uuidPosition");
		int nSize = getInt("uuidSize");
		if (nSize < 1 || message == null || message.length < nPosition + nSize) return null;
		return new String(message, nPosition, nSize);
	}

	private int getInt(String key) {
		return JexUtil.toInt(_config.get(key), 0);
	}

	private boolean getBoolean(String key) {
		Object value = _config.get(key);
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}

	@Override
	public String toString() {
		return _strId + _config;
	}
}
