package jex;

/**
 * Stand-in for the framework's transaction context: one per thread until closed.
 */
public class JexContext {

	private static ThreadLocal<JexContext> CONTEXT = new ThreadLocal<JexContext>();

	public static JexContext getContext(boolean create) {
		if (CONTEXT.get() == null && create) CONTEXT.set(new JexContext());
		return CONTEXT.get();
	}

	public void close() {
		CONTEXT.remove();
	}
}
