package jex.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the framework, on java.util.logging: debug is FINE, info is INFO, error is SEVERE.
 * The objects given are joined into one message; a Throwable among them prints its trace.
 */
public class JexLogger {

	private Logger _logger = null;

	protected JexLogger(String name) {
		_logger = Logger.getLogger(name);
	}

	public boolean isDebug() {
		return _logger.isLoggable(Level.FINE);
	}

	public boolean isInfo() {
		return _logger.isLoggable(Level.INFO);
	}

	public boolean isError() {
		return _logger.isLoggable(Level.SEVERE);
	}

	public void debug(Object... messages) {
		log(Level.FINE, messages);
	}

	public void info(Object... messages) {
		log(Level.INFO, messages);
	}

	public void error(Object... messages) {
		log(Level.SEVERE, messages);
	}

	private void log(Level level, Object[] messages) {
		if (!_logger.isLoggable(level)) return;
		StringBuilder sb = new StringBuilder();
		Throwable thrown = null;
		for (Object o : messages) {
			if (o instanceof Throwable) thrown = (Throwable) o;
			sb.append(o);
		}
		_logger.log(level, sb.toString(), thrown);
	}
}
