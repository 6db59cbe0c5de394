package jex.resource;

import java.util.Map;

/**
 * Stand-in for the framework's resource spec: a resource id and its attributes.
 */
public class ResourceSpec {

	private String _strId = null;
	private Map<String, String> _att = null;

	public ResourceSpec(String id, Map<String, String> att) {
		_strId = id;
		_att = att;
	}

	public String getId() {
		return _strId;
	}

	public String getAttribute(String key) {
		return _att.get(key);
	}

	public Map<String, String> getAttribute() {
		return _att;
	}
}
