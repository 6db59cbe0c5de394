package jex.sys.info.system;

/**
 * Stand-in for the framework's system information: this system runs out of debug mode.
 */
public class JexSystemInfo {

	private static final JexSystemInfo LOCAL = new JexSystemInfo();

	public static JexSystemInfo getLocalJexSystemInfo() {
		return LOCAL;
	}

	public boolean isDebugMode() {
		return false;
	}
}
