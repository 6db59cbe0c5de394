package jex.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.resource.ResourceSpec;

/**
 * Stand-in for the framework runtime's registry of resource specs; the caller adds them.
 */
public class JexSystem {

	private static Map<String, ResourceSpec> SPECS = new ConcurrentHashMap<String, ResourceSpec>();

	public static void addResourceSpec(ResourceSpec spec) {
		SPECS.put(spec.getId(), spec);
	}

	public static ResourceSpec getResourceSpec(String id) {
		return SPECS.get(id);
	}
}
