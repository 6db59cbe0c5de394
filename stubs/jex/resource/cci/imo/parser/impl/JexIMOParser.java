package jex.resource.cci.imo.parser.impl;

import jex.data.impl.imo.JexDataIMO;
import jex.resource.cci.imo.parser.IJexParser;
import jex.resource.cci.imo.parser.JexParserConfig;

/**
 * Stand-in for the framework's default parser: it puts the received message whole into the data's field "message".
 */
public class JexIMOParser implements IJexParser {

	public static final String FIELD_MESSAGE = "message";

	public void makeJexData(JexDataIMO data, byte[] buff) {
		data.setField(FIELD_MESSAGE, buff);
	}

	public void setJexPaserConfig(JexParserConfig config) {
	}
}
