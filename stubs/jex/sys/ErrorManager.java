package jex.sys;

/**
 * Stand-in for the framework's error manager: an error's code is its class name, its message the exception's.
 */
public class ErrorManager {

	public static String getJexErrorCode(Throwable t) {
		return t.getClass().getName();
	}

	public static String getJexErrorMessage(Throwable t) {
		return String.valueOf(t.getMessage());
	}
}
