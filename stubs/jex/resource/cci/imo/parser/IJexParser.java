package jex.resource.cci.imo.parser;

import jex.data.impl.imo.JexDataIMO;

/**
 * Stand-in for the framework's message parser.
 */
public interface IJexParser {

	void makeJexData(JexDataIMO data, byte[] buff);

	void setJexPaserConfig(JexParserConfig config);
}
