/*
 * Bridges two bound server sockets into the async socket framework. One socket accepts inbound
 * receive links and the other accepts the links this side sends on. Both route their accept, read,
 * close and polling events back to this one adapter. Each accepted channel is handshaken and gets
 * its reader attached, and send-port readers are also kept in a locked list whose array snapshot
 * is what callers iterate. Closing a send channel drops its reader and rebuilds the snapshot, and
 * the state reports connected only once both sides have a link.
 */
package jex.resource.net.socket.async.type2;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.Vector;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.nio.JexServerSocket;
import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.listener.IAcceptListener;
import jex.net.socket.nio.listener.ICloseListener;
import jex.net.socket.nio.listener.IReadListener;
import jex.resource.net.socket.JexSocketReader;
import jex.resource.net.socket.JexSocketState;
import jex.resource.net.socket.async.ASyncSocketReader;
import jex.resource.net.socket.async.AbstractASyncSocketAdapter;

public class ASync2SocketAdapter extends AbstractASyncSocketAdapter implements
		IAcceptListener, IReadListener, ICloseListener {

	private static JexLogger LOG = JexLogFactory
			.getLogger(ASync2SocketAdapter.class);

	private JexServerSocket _ssocketSend = null;

	private JexServerSocket _ssocketRec = null;

	/**
	 * Array snapshot of _vect, rebuilt under the _vect lock after every add or remove so callers
	 * can iterate it without locking; null until the first send link is accepted.
	 */
	private ASyncSocketReader[] _sendReader = null;

	/**
	 * Live list of readers handshaken on the send port; its lock also guards rebuilding
	 * _sendReader.
	 */
	private Vector<ASyncSocketReader> _vect = new Vector<ASyncSocketReader>();

	public JexSocketReader[] getSendSocketReader() {
		return _sendReader;
	}

	public void destroy() {
		super.destroy();
		// Close failures are swallowed so destroy always clears both socket fields.
		if (_ssocketSend != null) {
			try {
				_ssocketSend.close();
			} catch (Throwable e) {
			}
			_ssocketSend = null;
		}
		if (_ssocketRec != null) {
			try {
				_ssocketRec.close();
			} catch (Throwable e) {
			}
			_ssocketRec = null;
		}
	}

	/**
	 * 设置对外服务的出口
	 * 
	 * @param ssocket
	 */
	public void setSendServerSocket(JexServerSocket ssocket) {
		this._ssocketSend = ssocket;
		// With no polling config this passes 0, which setSocketListener treats as leaving the
		// socket's polling time unchanged.
		this.setSocketListener(ssocket,
				getASyncSocketPolling() != null ? getASyncSocketPolling()
						.getSendPollingTime() : 0);
	}

	/**
	 * 设置接收网络的出口
	 * 
	 * @param ssocket
	 */
	public void setReceiveServerSocket(JexServerSocket ssocket) {
		this._ssocketRec = ssocket;
		this.setSocketListener(ssocket,
				getASyncSocketPolling() != null ? getASyncSocketPolling()
						.getReceivePollingTime() : 0);
	}

	/**
	 * 设置侦听
	 * 
	 * @param ssocket
	 * @param ppollingTime
	 */
	protected void setSocketListener(JexServerSocket ssocket, int ppollingTime) {
		if (ssocket != null) {
			ssocket.setAcceptListener(this);
			ssocket.setReadListener(this);
			ssocket.setCloseListener(this);
			ssocket.setPollingListener(this);
			if (getASyncSocketPolling() != null && ppollingTime > 0) {
				ssocket.setPollingTime(ppollingTime);
			}
		}
	}

	/**
	 * 获得发送服务的JexServerSocket
	 * 
	 * @return
	 */
	public JexServerSocket getSendServerSocket() {
		return this._ssocketSend;
	}

	/**
	 * 获得接收网络的JexServerSocket
	 * 
	 * @return
	 */
	public JexServerSocket getReceiveServerSocket() {
		return this._ssocketRec;
	}

	@Override
	public void accept(ByteChannel channel) throws IOException {
		SocketChannel socketChannel = ((NIOChannel) channel).getSocketChannel();

		ASyncSocketReader reader = new ASyncSocketReader(null, socketChannel,
				this.getJexSocketConfig());

		// 握手
		if (LOG.isDebug()) {
			LOG.debug("ServerPort :: "
					+ socketChannel.socket().getLocalPort());
		}
		// The two server sockets are told apart by the local port the connection arrived on: a
		// link on the send host's port is handshaken as a send link and recorded, and a link on
		// any other port is handshaken as a receive link.
		if (socketChannel.socket().getLocalPort() == getSendHostInfo()
				.getHostPort()) {
			// A failed handshake closes the channel before throwing, so no reader is attached or
			// recorded.
			if (!handshake(reader, true)) {
				channel.close();
				throw new IOException("send handshake faild!");
			}
			synchronized (_vect) {
				_vect.add(reader);
				_sendReader = _vect.toArray(new ASyncSocketReader[_vect.size()]);
			}
		} else {
			if (!handshake(reader, false)) {
				channel.close();
				throw new IOException("handshake faild!");
			}
		}
		((NIOChannel) channel).setObject(reader);

	}

	@Override
	public void close(ByteChannel channel) {
		// 关闭发送关闭数组
		if (channel instanceof NIOChannel) {
			try {
				ASyncSocketReader reader = (ASyncSocketReader) ((NIOChannel) channel)
						.getObject();
				// Readers from the receive port were never added, so this check skips them; an
				// attachment of another type fails the cast, which the catch only logs.
				if (_vect.indexOf(reader) != -1) {
					synchronized (_vect) {
						_vect.remove(reader);
						_sendReader = _vect
								.toArray(new ASyncSocketReader[_vect.size()]);
					}
				}
			} catch (Throwable t) {
				if (LOG.isError()) {
					LOG.error(t);
				}
			}
		}
	}

	@Override
	public JexSocketState getState() {
		if (_ssocketRec == null || _vect == null) {
			return JexSocketState.DISCONNECTION;
		}
		// Connected needs both an accepted connection on the receive socket and a recorded send
		// reader; otherwise the adapter stays in INIT.
		return _ssocketRec.getAcceptCount() > 0 && _vect.size() > 0 ? JexSocketState.CONNECTED
				: JexSocketState.INIT;
	}

	/**
	 * 关闭使用JexServerSocket提升出来的JexSocketReader
	 */
	public void closeSendSocketReader() {
		if (_sendReader != null) {
			for (ASyncSocketReader reader : _sendReader) {
				try {
					reader.close();
				} catch (Throwable e) {
				}
			}
			// Only the snapshot is cleared; _vect keeps its entries and the next accept or close
			// rebuilds the array from them.
			_sendReader = null;
		}
	}

	@Override
	public ASyncSocketReader createSendSocketReader() throws IOException {
		if (_sendReader == null) {
			return null;
		}
		// Returns the first open reader in snapshot order; closed readers met before it get close
		// called again with errors swallowed, and null means no open send link exists.
		for (ASyncSocketReader reader : _sendReader) {
			if (!reader.isClose()) {
				return reader;
			}
			try {
				reader.close();
			} catch (Throwable e) {
			}
		}
		return null;
	}

	/**
	 * The send links were handshaken as they were accepted.
	 */
	@Override
	public ASyncSocketReader getSendJexSocketReader() throws IOException {
		return createSendSocketReader();
	}

}
