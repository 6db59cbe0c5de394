package jex.util;

/**
 * A gate that starts closed: {@link #getLock(int)} waits until {@link #destroy()} opens it.
 */
public class JexLock {

	private boolean _bOpen = false;

	public synchronized void initLock() {
		_bOpen = false;
	}

	public synchronized void destroy() {
		_bOpen = true;
		notifyAll();
	}

	/**
	 * Waits until the gate is open or ms pass (0 or less: no limit).
	 */
	public synchronized void getLock(int ms) {
		long lEnd = System.currentTimeMillis() + ms;
		try {
			while (!_bOpen) {
				long lWait = lEnd - System.currentTimeMillis();
				if (ms <= 0) wait();
				else if (lWait > 0) wait(lWait);
				else return;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
