/*
 * Runs one link direction as a server and the other as a client. A bound server socket accepts
 * inbound links, handshaken in the receive role, while an outbound connection to the send host is
 * opened through the connector manager. When that connection succeeds, its socket gets this
 * adapter as listener, is handshaken in the send role, and becomes the send reader with state
 * CONNECTED. Closing the outbound channel starts a new attempt, and the state guard stops a second
 * attempt while one runs and any attempt after destroy. Connect errors are only recorded for later
 * lookup.
 */
package jex.resource.net.socket.async.type3;

import java.io.IOException;
import java.nio.channels.ByteChannel;

import jex.net.socket.nio.JexNIOSocket;
import jex.net.socket.nio.JexServerSocket;
import jex.net.socket.nio.connector.INIOSocketConnectListener;
import jex.net.socket.nio.connector.NIOSocketConnectData;
import jex.net.socket.nio.connector.NIOSocketConnectorManager;
import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.listener.IAcceptListener;
import jex.net.socket.nio.listener.ICloseListener;
import jex.resource.net.socket.JexSocketState;
import jex.resource.net.socket.async.ASyncSocketReader;
import jex.resource.net.socket.async.AbstractASyncSocketAdapter;

public class ASync3SocketAdapter extends AbstractASyncSocketAdapter implements
		ICloseListener, IAcceptListener, INIOSocketConnectListener {

	private JexServerSocket _ssocket = null;

	private JexSocketState _state = JexSocketState.INIT;

	/**
	 * Created lazily by getConnectData and reused for every reconnect attempt.
	 */
	private NIOSocketConnectData _connectData = null;

	private Throwable _lastThrowable = null;

	@Override
	public ASyncSocketReader createSendSocketReader() throws IOException {
		throw new IOException();
	}

	public void destroy() {
		// getConnectData creates the connect data if no attempt was made yet, so this call never
		// meets null.
		getConnectData().destroy();
		super.destroy();
		if (_ssocket != null) {
			try {
				_ssocket.close();
			} catch (Throwable e) {
			}
			_ssocket = null;
		}
	}

	/**
	 * 设置接收网络的出口
	 * 
	 * @param ssocket
	 */
	public void setServerSocket(JexServerSocket ssocket) {
		this._ssocket = ssocket;
		if (_ssocket != null) {
			_ssocket.setAcceptListener(this);
			_ssocket.setReadListener(this);
			if (getASyncSocketPolling() != null) {
				_ssocket.setPollingTime(getASyncSocketPolling()
						.getReceivePollingTime());
				_ssocket.setPollingListener(this);
			}
		}
	}

	@Override
	public JexSocketState getState() {
		// DISCONNECTION before a server socket is set, INIT until at least one inbound link is
		// accepted, then the base state that connecting and success maintain.
		return _ssocket == null ? JexSocketState.DISCONNECTION
				: (_ssocket.getAcceptCount() > 0 ? super.getState() : JexSocketState.INIT);
	}

	@Override
	public void accept(ByteChannel channel) throws IOException {
		ASyncSocketReader reader = new ASyncSocketReader(null, channel,
				this.getJexSocketConfig());
		// 握手
		if (!handshake(reader, false)) {
			channel.close();
			throw new IOException("handshake faild!");
		}
	}

	public void closeSendSocketReader() {

	}

	protected NIOSocketConnectData getConnectData() {
		if (_connectData == null) {
			_connectData = new NIOSocketConnectData(getSendHostInfo(),
					ASyncSocketReader.getReader(), 0, this);
		}
		return _connectData;
	}

	/**
	 * Synchronized with close so two close events cannot both start a connect; a DESTROY or
	 * CONNECTING base state returns early.
	 */
	protected synchronized void connecting() {
		if (super.getState() == JexSocketState.DESTROY
				|| super.getState() == JexSocketState.CONNECTING) {
			if (LOG.isDebug()) {
				LOG.debug(getState(), " not reconnecting");
			}
			return;
		}
		setState(JexSocketState.CONNECTING);
		// Clears the previous attempt's error so getLastThrowable reports only the current
		// attempt.
		_lastThrowable = null;
		NIOSocketConnectorManager.connect(getConnectData());
		if (LOG.isDebug()) {
			LOG.debug(getState(), " reconnecting");
		}
	}

	@Override
	public synchronized void close(ByteChannel channel) {
		if (LOG.isDebug()) {
			LOG.debug("close connection ", channel);
		}
		if (!(channel instanceof NIOChannel)) {
			return;
		}

		// Only channels whose socket is a JexNIOSocket, such as the outbound socket given
		// listeners in createSocketReaderImpl, lead to a reconnect.
		if (!(((NIOChannel) channel).getNIOSocket() instanceof JexNIOSocket)) {
			return;
		}
		connecting();
	}

	protected ASyncSocketReader createSocketReaderImpl(JexNIOSocket nioSocket) {
		nioSocket.setReadListener(this);
		nioSocket.setCloseListener(this);
		// Polling and registration happen only when the send polling time is above 1; a failed
		// registration closes the socket and returns null, which success turns into an exception.
		if (getASyncSocketPolling() != null
				&& getASyncSocketPolling().getSendPollingTime() > 1) {
			nioSocket.setPollingTime(getASyncSocketPolling()
					.getSendPollingTime());
			nioSocket.setPollingListener(this);
			try {
				nioSocket.registration();
			} catch (Throwable t) {
				if (LOG.isError()) {
					LOG.error(t);
				}
				try {
					nioSocket.close();
				} catch (Throwable e) {
				}
				return null;
			}
		}
		ASyncSocketReader reader = new ASyncSocketReader(getSendHostInfo(),
				nioSocket.getJexChannel(), this.getJexSocketConfig());
		return reader;
	}

	@Override
	public void success(JexNIOSocket socket, NIOSocketConnectData data) {
		if (LOG.isDebug()) {
			LOG.debug("connection success " + socket.getJexChannel());
		}
		ASyncSocketReader reader = createSocketReaderImpl(socket);
		if (reader != null) {
			try {
				if (!handshake(reader, true)) {
					try {
						reader.close();
					} catch (Throwable e) {
					}
					throw new IOException("handshake faild");
				}
				if (LOG.isInfo()) {
					LOG.info("ASyncSocket Send Socket Connect :: " + reader
							+ "::" + getSendHostInfo());
				}
				reader.setJexSocketConfig(this.getJexSocketConfig());
				// The state turns CONNECTED only after a successful handshake and just before the
				// reader is published.
				this.setState(JexSocketState.CONNECTED);
				this._sendReader = reader;
			} catch (Throwable t) {
				if (LOG.isError()) {
					LOG.error(t);
				}
				try {
					reader.close();
				} catch (Throwable e) {
				}
				// the connector tries again
				throw new RuntimeException(t);
			}
		} else {
			throw new RuntimeException("send reader faild");
		}
	}

	@Override
	public ASyncSocketReader getSendJexSocketReader() throws IOException {
		return _sendReader;
	}

	@Override
	public void error(Throwable t, NIOSocketConnectData data) {
		// Only recorded; the state is left unchanged.
		_lastThrowable = t;
	}

	@Override
	public void faild(NIOSocketConnectData data) {

	}

	protected Throwable getLastThrowable() {
		return _lastThrowable;
	}

}
