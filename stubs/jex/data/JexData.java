package jex.data;

import java.util.HashMap;
import java.util.Map;

import jex.data.impl.imo.JexDataIMO;

/**
 * Stand-in for the framework's transaction data: the target resource id, attributes and the fields a parser fills.
 */
public class JexData {

	private String _strTarget = null;
	private Map<String, Object> _attributes = new HashMap<String, Object>();
	private Map<String, Object> _fields = new HashMap<String, Object>();

	public JexData(String target) {
		_strTarget = target;
	}

	public String _getTarget() {
		return _strTarget;
	}

	/**
	 * @return the data of the answer, for the same target
	 */
	public JexData createReverseData() {
		return new JexDataIMO(_strTarget);
	}

	public Object getAttribute(String key) {
		return _attributes.get(key);
	}

	public void setAttribute(String key, Object value) {
		_attributes.put(key, value);
	}

	public Object removeAttribute(String key) {
		return _attributes.remove(key);
	}

	public Object getField(String name) {
		return _fields.get(name);
	}

	public void setField(String name, Object value) {
		_fields.put(name, value);
	}
}
