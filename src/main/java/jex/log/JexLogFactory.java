package jex.log;

/**
 * Hands out the framework's loggers, named after a class or, for a separate log, after a name.
 */
public class JexLogFactory {

	public static JexLogger getLogger(Class<?> clazz) {
		return new JexLogger(clazz.getName());
	}

	public static JexLogger getLogger(String name, Class<?> clazz) {
		return new JexLogger(name + "." + clazz.getName());
	}
}
