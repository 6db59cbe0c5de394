package jex.exception;

import java.util.Arrays;

/**
 * Checked exception of the framework: a cause, or an error code with its arguments.
 */
public class JexException extends Exception {

	private static final long serialVersionUID = 1L;

	public JexException(Throwable t) {
		super(t);
	}

	public JexException(String code, String[] args) {
		super(code + Arrays.toString(args));
	}
}
