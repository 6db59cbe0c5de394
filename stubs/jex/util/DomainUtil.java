package jex.util;

import jex.data.JexData;

/**
 * Stand-in for the framework's data helper: marks data as an error answer.
 */
public class DomainUtil {

	public static final String FIELD_ERROR_CODE = "errorCode";
	public static final String FIELD_ERROR_MESSAGE = "errorMessage";

	public static void setErrorData(JexData data, String code, String message, Throwable t) {
		data.setField(FIELD_ERROR_CODE, code);
		data.setField(FIELD_ERROR_MESSAGE, message);
	}
}
