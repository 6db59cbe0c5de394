package jex.sys;

/**
 * Stand-in for the framework's class manager, which loads the classes that settings name.
 */
public class JexSystemClassManager {

	public static Class<?> getClass(String name) throws ClassNotFoundException {
		return Class.forName(name);
	}
}
