package jex.exception;

/**
 * Unchecked exception of the framework: an error code and its cause.
 */
public class JexRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JexRuntimeException(String code, Throwable t) {
		super(code, t);
	}
}
