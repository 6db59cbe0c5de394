package jex.sys.excepiton;

import jex.exception.JexException;

/**
 * Stand-in for the framework's exception manager, which turns an error code into its exception.
 */
public class ExceptionManager {

	public static JexException toJexException(String code, String[] args) {
		return new JexException(code, args);
	}
}
