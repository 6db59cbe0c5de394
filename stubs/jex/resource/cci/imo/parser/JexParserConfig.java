package jex.resource.cci.imo.parser;

import java.util.Map;

/**
 * Stand-in for the framework's parser settings of a resource; the stand-in parser needs none.
 */
public class JexParserConfig {

	public static JexParserConfig parserConfig(String id, Map<String, String> att) {
		return new JexParserConfig();
	}
}
