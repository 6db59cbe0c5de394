package jex.data.impl.imo;

import jex.data.JexData;

/**
 * Stand-in for the framework's message data, which parsers fill.
 */
public class JexDataIMO extends JexData {

	public JexDataIMO(String target) {
		super(target);
	}
}
