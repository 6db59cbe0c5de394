/*
 * Wraps a java.net.Socket for one request and its reply. sendTransaction writes the whole buffer
 * and flushes. receiveTransaction reads a header, then the remaining bytes that the header's
 * length field announces, using the JexSocketConfig set through initSocket or the constructor. The
 * other methods mostly pass through to the Socket, and subclasses can override the protected ones
 * to change how data moves or where the socket comes from.
 */
package jex.resource.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import jex.data.JexData;
import jex.exception.JexException;
import jex.util.JexTRUtil;
import jex.util.StreamUtil;

/**
 * The socket resource a creator hands out for one transaction: a java.net.Socket, its config and a push flag.
 */
public class JexResourceSocket {

	private Socket _socket = null;
	private JexSocketConfig _config = null;
	private boolean _bPushTransaction = false;

	public JexResourceSocket() {
	}

	public JexResourceSocket(Socket socket) {
		_socket = socket;
	}

	public JexResourceSocket(Socket socket, JexSocketConfig config, JexData data) {
		_socket = socket;
		_config = config;
	}

	/**
	 * Keeps the config and applies its timeout.
	 */
	public void initSocket(JexSocketConfig config) throws SocketException {
		_config = config;
		// A null config or a timeout of 0 or less leaves the socket's timeout as it is; with 5000,
		// each read blocks at most 5 s before SocketTimeoutException.
		if (config != null && config.getTimeout() > 0) setSoTimeout(config.getTimeout());
	}

	public JexSocketConfig getSocketConfig() {
		return _config;
	}

	/**
	 * Prepares the socket for a transaction.
	 */
	public void init(JexData data) throws JexException {
	}

	public boolean isPushTransaction() {
		return _bPushTransaction;
	}

	public void setPushTransaction(boolean push) {
		_bPushTransaction = push;
	}

	public void sendTransaction(byte[] buff) throws IOException {
		sendTransactionImpl(buff);
	}

	protected void sendTransactionImpl(byte[] buff) throws IOException {
		OutputStream out = getOutputStream();
		out.write(buff);
		out.flush();
	}

	/**
	 * @return the next whole message, by the framing rule of {@link JexTRUtil}
	 */
	public byte[] receiveTransaction() throws IOException {
		return receiveDataImpl();
	}

	/**
	 * Needs a config set beforehand. The header holds the length field; getRemainLength gives what
	 * the message still lacks beyond it, and only a positive remainder is read and appended, so a
	 * message of header alone returns as it is.
	 */
	protected byte[] receiveDataImpl() throws IOException {
		JexSocketConfig config = getSocketConfig();
		byte[] header = loadStreamHeader(config.getLengthMaskSize(), config.getLengthPosition(), config.getLengthReceiveCount(), config.isLengthPlus());
		int nRemain = JexTRUtil.getRemainLength(header, config.getLengthMaskSize(), config.getLengthPosition(), config.isLengthPlus());
		return nRemain > 0 ? JexTRUtil.concat(header, loadStream(nRemain)) : header;
	}

	public byte[] loadStream(int size) throws IOException {
		return StreamUtil.loadStream(getInputStream(), size);
	}

	protected byte[] loadStreamHeader(int headerSize, int headerPosition, int lengthCount, boolean lengthPlus) throws IOException {
		return JexTRUtil.loadStreamHeader(headerSize, headerPosition, lengthCount, lengthPlus, getInputStream());
	}

	/**
	 * The stream and option methods go through this getter, so overriding it redirects them all;
	 * isClosed, isConnected, getLocalSocketAddress and close read the field directly instead.
	 */
	protected Socket getSocket() {
		return _socket;
	}

	protected void setSocket(Socket socket) {
		_socket = socket;
	}

	public SocketChannel getChannel() {
		return getSocket().getChannel();
	}

	public InputStream getInputStream() throws IOException {
		return getSocket().getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return getSocket().getOutputStream();
	}

	public int getReceiveBufferSize() throws SocketException {
		return getSocket().getReceiveBufferSize();
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		getSocket().setReceiveBufferSize(size);
	}

	public int getSendBufferSize() throws SocketException {
		return getSocket().getSendBufferSize();
	}

	public void setSendBufferSize(int size) throws SocketException {
		getSocket().setSendBufferSize(size);
	}

	public int getSoTimeout() throws SocketException {
		return getSocket().getSoTimeout();
	}

	public void setSoTimeout(int timeout) throws SocketException {
		getSocket().setSoTimeout(timeout);
	}

	public boolean getTcpNoDelay() throws SocketException {
		return getSocket().getTcpNoDelay();
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		getSocket().setTcpNoDelay(on);
	}

	/**
	 * Because of the null checks these can be asked before a socket is set; no socket counts as
	 * closed and not connected.
	 */
	public boolean isClosed() {
		return _socket == null || _socket.isClosed();
	}

	public boolean isConnected() {
		return _socket != null && _socket.isConnected();
	}

	public SocketAddress getLocalSocketAddress() {
		return _socket == null ? null : _socket.getLocalSocketAddress();
	}

	/**
	 * Does nothing without a socket and drops an IOException from closing, so a call in a finally
	 * block adds no exception of its own.
	 */
	public void close() {
		if (_socket == null) return;
		try {
			_socket.close();
		} catch (IOException e) {
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _socket + "]";
	}
}
