/*
 * Turns a request/reply exchange into a socket: bytes written to the output stream are buffered,
 * and flush hands them to one adapter chosen by failover or round robin. The adapter registers
 * this socket under a transaction id taken from the request and, when the reply comes, calls
 * setReciveData. Reads call _lock.getLock with the socket timeout; a null reply counts as a
 * timeout. Each flush clears the previous reply and the input data, so a flush must come before
 * each read.
 */
package jex.resource.net.socket.async;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexResourceSocket;
import jex.resource.net.socket.JexSocketState;
import jex.sys.excepiton.ExceptionManager;
import jex.util.JexLock;
import jex.util.StringUtil;

public class ASyncSocket extends JexResourceSocket {

	private static JexLogger LOG = JexLogFactory.getLogger(ASyncSocket.class);
	
	private ConnectionType _connectionType = ConnectionType.FAILOVER;
	/**
	 * Static, so the round robin rotation is shared by all sockets.
	 */
	private static AtomicInteger _aInt = new AtomicInteger(0);
	
	private InputStream _input = new JexASyncSocketInputStream();
	private OutputStream _output = new JexASyncSocketOutputStream();

	private JexLock _lock = new JexLock();
	private byte[] _buffReciveData = null;
	
	private String _strUUId = null;
	private IASyncSocketAdapter[] _adapters = null;
	private IASyncSocketAdapter _adapter = null;
	private int _nTimeOut = -1;
	
	
	protected ASyncSocket(IASyncSocketAdapter[] adapter, int timeOut, ConnectionType connectionType) throws UnknownHostException, IOException{
		_adapters = adapter;
		_connectionType = connectionType;
		setSoTimeout(timeOut);
	}
	
	class JexASyncSocketOutputStream extends OutputStream {
		
		ByteArrayOutputStream outPut = new ByteArrayOutputStream();
		@Override
		public void write(int b){
			outPut.write(b);
		}
		
		/**
		 * Reply and input state are reset before the empty check, so even an empty flush discards
		 * the previous reply.
		 */
		@Override
		public synchronized void flush() throws IOException{

			_lock.initLock();
			_buffReciveData = null;
			_input.close();
			
			if(outPut.size() < 1) return;

			byte[] buff = outPut.toByteArray();
			outPut.reset();
			
			sendData(buff);
			
		}
		
	}
	
	class JexASyncSocketInputStream extends InputStream{
		
		private ByteArrayInputStream _inPut;
		private byte[] _byteArrayData = null;
		
		@Override
		public int read() throws IOException{
			return getInputStream().read();
		}
		
		/**
		 * A null reply unregisters the socket, so a late reply is no longer matched to it, then
		 * fails the read.
		 */
		protected byte[] getByteArrayData() throws IOException{
			if(_byteArrayData == null){
				_byteArrayData = getReceiveData();
				if(_byteArrayData == null){
					unregister();
					throw new IOException("read timeout");
				}
			}
			return _byteArrayData;
		}
		
		private ByteArrayInputStream getInputStream() throws IOException{
			if(_inPut == null){
				_inPut = new ByteArrayInputStream(getByteArrayData());
			}
			
			return _inPut;
		}
		
		@Override
		public void close(){
			_byteArrayData = null;
			if(_inPut != null){
				try{
					_inPut.reset();
					_inPut.close();
				}catch(Exception e){}
				_inPut = null;
			}
		}
	}
	
	public ConnectionType getConnectionType(){
		return _connectionType;
	}
	

	/**
	 * Example with three adapters and index 0 disconnected: failover sends through index 1; if
	 * that send throws, its exception is kept and index 2 is tried. If none sends, the last
	 * IOException is thrown, or ConnectException when none was CONNECTED or INIT.
	 */
	private void sendData(byte[] buff) throws IOException{
		IOException exception = null;
		
		int nMax = getAdapters().length;
		
		if(getConnectionType() == ConnectionType.FAILOVER){
			for(int i = 0; i < nMax; i ++){
				try {
					_adapter = getAdapters()[i];
					if(_adapter.getState() == JexSocketState.CONNECTED ||_adapter.getState() == JexSocketState.INIT){

						_adapter.send(buff, this);
						return;
					}
				}catch(IOException ie){
					exception = ie;
				}
				_adapter = null;
			}
		}else{
			// Concurrent senders advance the same counter, so the nMax attempts need not reach
			// each adapter.
			for(int i = 0; i < nMax; i ++){
				try {
					_adapter = getAdapters()[getSenderNum()];
					if(_adapter.getState() == JexSocketState.CONNECTED ||_adapter.getState() == JexSocketState.INIT){
						_adapter.send(buff, this);
						return;
					}
				}catch(IOException ie){
					exception = ie;
				}
				_adapter = null;
			}
		}
	
		if(exception != null) throw exception;
		
		throw new ConnectException("Connection refused");
	}
	
	/**
	 * With three adapters successive calls return 1, 2, 0, 1; the class lock keeps the increment
	 * and the wrap together.
	 */
	private int getSenderNum(){
		synchronized (ASyncSocket.class) {
			if(_aInt.incrementAndGet() >= getAdapters().length){
				_aInt.set(0);
			}
			
			return _aInt.intValue();
		}
	}
	protected IASyncSocketAdapter[] getAdapters(){
		return _adapters;
	}
	
	private byte[] getReceiveData(){
		_lock.getLock(getSoTimeout());
		return _buffReciveData;
	}
	
	@Override
	public int getSoTimeout(){
		return _nTimeOut;
	}
	
	@Override
	public void setSoTimeout(int n){
		_nTimeOut = n;
	}
	
	private void unregister(){
		if(_adapter != null) _adapter.unregister(this);
	}
	
	public String getUUId(){
		return _strUUId;
	}
	

	protected void setUUId(String id){
		_strUUId = id;
	}
	
	/**
	 * The reply is stored before _lock.destroy(), so a caller returning from getLock in
	 * getReceiveData finds it.
	 */
	protected void setReciveData(byte[] buff){
		_buffReciveData = buff;
		_lock.destroy();
	}
	@Override
	public OutputStream getOutputStream() throws UnknownHostException, ConnectException, IOException {
		return _output;
	}

	@Override
	public InputStream getInputStream() throws UnknownHostException, ConnectException, IOException {
		return _input;
	}

	/**
	 * Unregistering first stops later replies from being matched here; once closed, both stream
	 * getters return null.
	 */
	@Override
	public void close(){
		
		unregister();
		
		if(_output != null){
			try{
				_output.close();
			}catch(Exception e){}
		}
		if(_input != null){
			try{
				_input.close();
			}catch(Exception e){}
		}
		
		try{
			super.close();
		}catch(Exception e){}
		
		_output = null;
		_input = null;
		
	}

	/**
	 * Same wait as the input stream's read path, but throws SocketTimeoutException with cause code
	 * JEXS3000008.
	 */
	@Override
	protected byte[] receiveDataImpl() throws UnknownHostException,ConnectException, InterruptedIOException, IOException{
		byte[] receiveByte = getReceiveData();
		
		if(receiveByte == null){
			unregister();
			SocketTimeoutException se = new SocketTimeoutException("Read timed out");

			se.initCause(ExceptionManager.toJexException("JEXS3000008", new String[]{}));

			throw se;
		}

		if(LOG.isDebug()){
			if(getSocketConfig().isHexaDump()){
				LOG.debug(new StringBuilder("\n").append(StringUtil.setMessageDump("Receive From "+this, receiveByte, new Date(), false)).toString());
			}
			if(getSocketConfig().isDataLog()){
				if(receiveByte != null)
					LOG.debug("["+new String(receiveByte)+"]");
			}
		}
		
		return receiveByte;
	}
	
	/**
	 * Sends without the reply and lock reset that flush performs.
	 */
	@Override
	protected void sendTransactionImpl(byte[] buff) throws IOException{
		sendData(buff);
	}
	
	
}
