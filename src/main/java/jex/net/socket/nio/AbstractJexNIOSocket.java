/*
 * Holds the read, close, error and polling listeners and the polling interval, which NIOReader
 * looks up for every channel of a subclass. The fields are volatile, so the selector thread and
 * the workers see values set from other threads.
 */
package jex.net.socket.nio;

import jex.net.socket.nio.listener.ICloseListener;
import jex.net.socket.nio.listener.IErrorListener;
import jex.net.socket.nio.listener.IPollingListener;
import jex.net.socket.nio.listener.IReadListener;
import jex.net.socket.nio.listener.NIOAdapter;

/**
 * The listeners that JexNIOSocket and JexServerSocket both hold for their channels.
 */
public abstract class AbstractJexNIOSocket implements IJexNIOSocket {

	private volatile IReadListener _readListener = null;
	private volatile ICloseListener _closeListener = null;
	private volatile IErrorListener _errorListener = null;
	private volatile IPollingListener _pollingListener = null;
	/**
	 * NIOReader measures this against the ms since the channel's last read or check; 0 or less
	 * turns polling off.
	 */
	private volatile int _nPollingTime = 0;

	public IReadListener getReadListener() {
		return _readListener;
	}

	public void setReadListener(IReadListener listener) {
		_readListener = listener;
	}

	public ICloseListener getCloseListener() {
		return _closeListener;
	}

	public void setCloseListener(ICloseListener listener) {
		_closeListener = listener;
	}

	public IErrorListener getErrorListener() {
		return _errorListener;
	}

	public void setErrorListener(IErrorListener listener) {
		_errorListener = listener;
	}

	public IPollingListener getPollingListener() {
		return _pollingListener;
	}

	public void setPollingListener(IPollingListener listener) {
		_pollingListener = listener;
	}

	public int getPollingTime() {
		return _nPollingTime;
	}

	public void setPollingTime(int ms) {
		_nPollingTime = ms;
	}

	/**
	 * Puts the same adapter in all four listener roles, replacing any listener set before.
	 */
	public void setNIOSocketAdapter(NIOAdapter adapter) {
		setReadListener(adapter);
		setCloseListener(adapter);
		setErrorListener(adapter);
		setPollingListener(adapter);
	}
}
