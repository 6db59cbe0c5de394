/*
 * Keeps one outgoing NIO connection for an async socket adapter and reconnects it when it closes.
 * connecting moves the state from INIT or DISCONNECTION to CONNECTING and hands the connect data
 * to NIOSocketConnectorManager, which reports back through success, error and faild. On success
 * the socket is registered and wired to this adapter for reads, close and optional polling. It is
 * then wrapped in a reader, and the state becomes CONNECTED. createSendSocketReader returns that
 * reader only while it is open; otherwise it throws with the last connect error as cause.
 */
package jex.resource.net.socket.async.type1;

import java.io.IOException;
import java.nio.channels.ByteChannel;

import jex.net.socket.nio.JexNIOSocket;
import jex.net.socket.nio.connector.INIOSocketConnectListener;
import jex.net.socket.nio.connector.NIOSocketConnectData;
import jex.net.socket.nio.connector.NIOSocketConnectorManager;
import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.listener.ICloseListener;
import jex.resource.net.socket.JexSocketState;
import jex.resource.net.socket.async.ASyncSocketReader;
import jex.resource.net.socket.async.AbstractASyncSocketAdapter;

/**
 * ASync socket adapter
 */
public class ASync1SocketAdapter extends AbstractASyncSocketAdapter implements ICloseListener, INIOSocketConnectListener {
	
	private ASyncSocketReader _reader = null;
	private NIOSocketConnectData _connectData = null;
	private Throwable _lastThrowable = null;
	
	public ASync1SocketAdapter() {
		super();
		// Starting in INIT lets initiation's connecting call pass the state check.
		super.setState(JexSocketState.INIT);
	}
	
	@Override
	public ASyncSocketReader createSendSocketReader() throws IOException {
		if (this._reader != null && !this._reader.isClose()) {
			return this._reader;
		}
		
		// Resetting to INIT lets a later connecting call retry; this method itself does not
		// reconnect.
		this.setState(JexSocketState.INIT);
		
		IOException ioe = new IOException(new StringBuilder(String.valueOf(this.getId())).append(":").append(this.getSendHostInfo().toString()).toString());
		ioe.initCause(this.getLastThrowable());
		throw ioe;
	}
	
	protected ASyncSocketReader createSocketReaderImpl(JexNIOSocket nioSocket) {
		nioSocket.setReadListener(this);
		nioSocket.setCloseListener(this);
		
		// setting polling listener
		if (this.getASyncSocketPolling() != null && this.getASyncSocketPolling().getSendPollingTime() > 1) {
			// A polling listener is attached only when the send interval exceeds 1, so 0, 1 and -1
			// leave polling off.
			nioSocket.setPollingTime(this.getASyncSocketPolling().getSendPollingTime());
			nioSocket.setPollingListener(this);
		}
		
		return new ASyncSocketReader(this.getSendHostInfo(), nioSocket.getJexChannel(), this.getJexSocketConfig()); 
	}

	/**
	 * channel close 시 adapter를 close 하고 재접속함 
	 */
	public synchronized void close(ByteChannel channel) {
		if (channel instanceof NIOChannel) {
			if (((NIOChannel)channel).getNIOSocket() instanceof JexNIOSocket) {
				// A reconnect attempt follows, but connecting does nothing unless the state is
				// then INIT or DISCONNECTION.
				this.close();
				// 재접속...
				this.connecting();
			}
		}
	}
	
	public void closeSendSocketReader() {
		if (this._reader != null) {
			this._reader.close();
			this._reader = null;
		}
	}
	
	@Override
	public void initiation() {
		this.connecting();
	}

	@Override
	public void destroy() {
		super.destroy();
		
		if (this._connectData != null) {
			this._connectData.destroy();
			this._connectData = null;
		}
		
	}

	/**
	 * connect data 조회 (없으면 생성)
	 */
	protected NIOSocketConnectData getConnectData() {
		if (this._connectData == null) {
			// Created once and reused for every reconnect; destroy releases it.
			this._connectData = new NIOSocketConnectData(this.getSendHostInfo(), ASyncSocketReader.getReader(), 0, this);
		}
		return this._connectData;
	}
	
	// add client connection
	protected synchronized void connecting() {
		if (this.getState() == JexSocketState.INIT || this.getState() == JexSocketState.DISCONNECTION) {
			this.setState(JexSocketState.CONNECTING);
			// Cleared so an error from an earlier attempt is not reported as the cause for this
			// one.
			this._lastThrowable = null;
			NIOSocketConnectorManager.connect(this.getConnectData());
		}
	}
	
	protected Throwable getLastThrowable() {
		return this._lastThrowable;
	}
	
	public void faild(NIOSocketConnectData data) {
	}
	
	public void success(JexNIOSocket socket, NIOSocketConnectData data) {
		try {
			socket.registration();
		} catch (Throwable t) {
			if (LOG.isError()) LOG.error(t);
			// Registration failure propagates unchecked, leaving the reader unset and the state at
			// CONNECTING.
			throw new RuntimeException(t);
		}
		// setting reader
		this.setASyncSocketReader(this.createSocketReaderImpl(socket));
		this.setState(JexSocketState.CONNECTED);
		return;
	}
	
	protected void setASyncSocketReader(ASyncSocketReader reader) {
		this._reader = reader;
	}
	
	protected ASyncSocketReader getASyncSocketReader() {
		return this._reader;
	}
	
	public void error(Throwable t, NIOSocketConnectData data) {
		// Kept so createSendSocketReader can attach it as the cause of its IOException.
		this._lastThrowable = t;
	}
	
}
