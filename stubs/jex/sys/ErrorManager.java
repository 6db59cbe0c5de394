package jex.sys;

import jex.exception.JexException;

/**
 * Stand-in for the framework's error manager: the code and message of an error.
 */
public class ErrorManager {

	public static String getJexErrorCode(Throwable t) {
		return t instanceof JexException && ((JexException) t).getCode() != null ? ((JexException) t).getCode() : t.getClass().getName();
	}

	public static String getJexErrorMessage(Throwable t) {
		return String.valueOf(t.getMessage());
	}
}
