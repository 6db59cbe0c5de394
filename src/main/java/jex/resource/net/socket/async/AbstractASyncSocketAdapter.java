/*
 * Base adapter that sends requests over a lazily opened send connection and matches incoming
 * replies to waiting ASyncSocket instances by a transaction id the socket config extracts from the
 * bytes. send registers the socket in the data pool under that id, then writes through the send
 * reader; read drains a channel, filters polling data and hands each message to processData, which
 * takes the socket from the pool and gives it the reply. A data listener, when set, takes part in
 * the handshake and receives each message. State starts at INIT, close sets DISCONNECTION, and
 * DESTROY is final.
 */
package jex.resource.net.socket.async;

import java.io.IOException;
import java.nio.channels.ByteChannel;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.JexHostInfo;
import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.listener.IPollingListener;
import jex.net.socket.nio.listener.IReadListener;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.resource.net.socket.JexSocketState;

public abstract class AbstractASyncSocketAdapter implements IASyncSocketAdapter, IReadListener, IPollingListener {

	protected static JexLogger LOG = JexLogFactory.getLogger(AbstractASyncSocketAdapter.class);
	
	private JexSocketConfig _config = null;
	private JexHostInfo _hostInfoRecieve = null;
	private JexHostInfo _hostInfoSend = null;
	
	/**
	 * ASyncSocket only sends through adapters in CONNECTED or INIT state.
	 */
	private JexSocketState _state = JexSocketState.INIT;
	private String _strId = null;
	
	protected ASyncSocketDataPool _dataPool = null;
	
	private IASyncSocketPolling _polling = null;
	private IASyncSocketDataListener _listener = null;
	protected ASyncSocketReader _sendReader = null;
	
	public AbstractASyncSocketAdapter(){
	}
	

	@Override
	public void setId(String id){
		_strId = id;
	}
	
	@Override
	public String getId(){
		return _strId;
	}
	
	@Override
	public void initiation(){
	}

	
	@Override
	public void setSocketDataPool(ASyncSocketDataPool pool){
		_dataPool = pool;
	}
	
	@Override
	public ASyncSocketDataPool getSocketDataPool(){
		return _dataPool;
	}
	
	@Override
	public JexSocketConfig getJexSocketConfig(){
		return _config;
	}
	
	@Override
	public void processData(byte[] buff){
		
		if(buff != null){
			ASyncSocket socket = unregister(buff);
			// the socket has its answer; without a listener nothing more is done
			if(getASyncSocketDataListener() == null) return;
			
			if(socket != null){
				getASyncSocketDataListener().processRegisteData(this, socket, buff);
			}else{
				getASyncSocketDataListener().processUnregisteData(this, buff);
			}		
		}
		
	}
	
	/**
	 * Removing by id means each reply reaches at most one socket; a null id, or an id no longer
	 * pooled such as after a timeout, yields null.
	 */
	protected ASyncSocket unregister(byte[] buff){
		String strUUId = getUUId(buff);
		
		if(strUUId != null){
			ASyncSocket result = getSocketDataPool().unregister(strUUId);

			if(result != null){
				result.setReciveData(buff);
				return result;
			}

		}
		
		return null;
	}
	@Override
	public String getUUId(byte[] buff){
		return getJexSocketConfig().toTRXUUId(buff);
	}
	
	@Override
	public void setJexSocketConfig(JexSocketConfig config) {

		_config = config;
	}


	@Override
	public JexHostInfo getReceiveHostInfo(){
		return _hostInfoRecieve;
	}

	
	@Override
	public JexHostInfo getSendHostInfo(){
		return _hostInfoSend;
	}
	@Override
	public void setReceiveHostInfo(JexHostInfo info){
		_hostInfoRecieve  = info;
	}

	@Override
	public void setSendHostInfo(JexHostInfo info){
		_hostInfoSend = info;
	}

	/**
	 * The socket's id must already be set, since the pool's ConcurrentHashMap rejects a null key.
	 */
	@Override
	public void register(ASyncSocket asyncSocket){
		if(LOG.isDebug()){
			LOG.debug(getClass()+":register(JexASyncSocket asyncSocket) :: "+asyncSocket.getUUId());
		}
		
		getSocketDataPool().register(asyncSocket.getUUId(), asyncSocket);
	}
	
	/**
	 * The id is stored on the socket too, so the socket can later unregister itself; a null id is
	 * only logged and the socket is not pooled, so its reply cannot be matched.
	 */
	protected void register(byte[] buff, ASyncSocket asyncSocket){
		String strUUId = getUUId(buff);
		if(LOG.isDebug()){
			LOG.debug(getClass()+":register(byte[] buff, JexASyncSocket asyncSocket) :: "+ strUUId);
		}
		if(strUUId != null){
			asyncSocket.setUUId(strUUId);
			getSocketDataPool().register(strUUId, asyncSocket);
		}else{
			if(LOG.isError()){
				LOG.error(getClass()+":register(byte[] buff, JexASyncSocket asyncSocket) :: UUID Null ::"+asyncSocket.getUUId()+new String(buff));
			}
		}
	}
	
	@Override
	public void unregister(ASyncSocket asyncSocket){
		if(asyncSocket.getUUId() != null) getSocketDataPool().unregister(asyncSocket.getUUId());
	}
	
	/**
	 * Push transactions are sent without registering. Registration comes before the write so a
	 * fast reply finds the socket. On any IOException the send reader is closed and dropped, so
	 * the next send opens a new one.
	 */
	@Override
	public void send(byte[] buff, ASyncSocket socket) throws IOException{
		//set Regist TRX
		if(socket != null){
			if(!socket.isPushTransaction()){
				register(buff, socket);
			}
		}

		try{
			//get ASyncSocketReader for Send
			JexSocketReader reader = getSendJexSocketReader();
			if(reader == null) throw new IOException(getId() + ":" + getSendHostInfo() + " no send socket");
			reader.send(buff, true);
			
		}catch(IOException e){
			if(_sendReader != null && !_sendReader.isClose()){
				try { _sendReader.close();
				}catch(Throwable ee2){}
			}
			_sendReader = null;

			throw e;
		}
	}
	
	@Override
	public boolean handshake(JexSocketReader reader, boolean send) throws IOException{
		if(getASyncSocketDataListener() != null){
			// a reactor read on the link waits for the handshake, then finds its answer taken
			synchronized(reader){
				return getASyncSocketDataListener().handshake(reader, send);
			}
		}
		return true;
	}
	
	/**
	 * DESTROY is set before close so the DISCONNECTION that close sets is ignored and the state
	 * stays final.
	 */
	@Override
	public void destroy(){
		
		setState(JexSocketState.DESTROY);
		
		close();
		closeSendSocketReader();
		if(_listener != null){
			_listener.destroy();
		}
	}
	
	@Override
	public IASyncSocketPolling getASyncSocketPolling(){
		return _polling;
	}

	@Override
	public long getLastaccessTime(){
		return (_sendReader != null)?0:0;
	}
	
	
	/**
	 * Synchronized so concurrent senders open at most one connection. A null from
	 * createSendSocketReader makes send fail with no send socket; a rejected handshake closes the
	 * new reader and throws.
	 */
	@Override
	public synchronized ASyncSocketReader getSendJexSocketReader() throws IOException{
		
		if(_sendReader == null || _sendReader.isClose()){
			
			ASyncSocketReader reader = createSendSocketReader();
			if(reader == null) return null;

			if(!handshake(reader, true)){
				try{ reader.close();} catch(Throwable e){}
				throw new IOException("handshake faild");
			}
			
			if(LOG.isInfo()){
				LOG.info(new StringBuilder("ASyncSocket Send Socket Connect :: ").append(reader).append("::").append(getSendHostInfo()).toString());
			}

			reader.setJexSocketConfig(getJexSocketConfig());
			_sendReader = reader;
		}
		
		return _sendReader;
	}
	
	
	@Override
	public void close(){
		setState(JexSocketState.DISCONNECTION);
		
		if(_sendReader != null){
			try { _sendReader.close();} catch(Throwable e){}
			_sendReader = null;
		}
	}

	@Override
	public void setASyncSocketPolling(IASyncSocketPolling polling){
		_polling = polling;
	}
	
	@Override
	public void setASyncSocketDataListener(IASyncSocketDataListener  listener){
		_listener = listener;
	}
	@Override
	public IASyncSocketDataListener getASyncSocketDataListener(){
		return _listener;
	}

	/**
	 * Fetches the reader attached to the channel, then reads messages until one ends the batch. A
	 * failure on the first read reaches the outer handler, which logs it and closes the channel; a
	 * failure after at least one message only stops the loop.
	 */
	@Override
	public void read(ByteChannel channel) throws IOException{
		
		JexSocketReader reader = null;
		try {
			
			reader = (JexSocketReader) ((NIOChannel)channel).getObject();
			
			boolean bFirst = true;
			byte[] buff = null;
			while(true){
				
				try {
					buff = reader.getTransactionData(true, 0);
					bFirst = false;
				}catch(IOException ie){
					if(bFirst) throw ie;
					break;
				}
				
				if(isEndData(reader, buff)) break;
				
				if(getASyncSocketPolling() != null){
					
					if(getASyncSocketPolling().isPollingData(channel, buff)) {
						// polling data is not passed on
					}else{
						processData(buff);
					}
				}else{
					processData(buff);
				}
				buff = null;
			}
			
		}catch(Throwable t){
			if(LOG.isError()){
				if(reader != null){
					LOG.error(reader.toString(), t);
				}else{
					LOG.error(t);
				}
			}
			
			if(channel.isOpen()){
				try{  channel.close();}catch(Throwable e){}
			}
		}
	}
	
	/**
	 * With a length field configured, a message whose first byte is 0 ends the batch, e.g. mask
	 * size 4 and a buffer starting with 0 returns true; without one, only a null or empty buffer
	 * ends it.
	 */
	protected boolean isEndData(JexSocketReader reader, byte[] buff){
		if(buff == null || buff.length < 1){
			return true;
		}else if(reader.getJexSocketConfig().getLengthMaskSize() > 0){
			if(buff[0] == 0) return true;
			
			return false;
		}else{
			
			return false;
		}

	}
	
	/**
	 * Without a polling handler returns false and leaves the channel open; a failed check or any
	 * exception closes the channel and returns false.
	 */
	@Override
	public boolean checkPolling(ByteChannel chnnel){
		
		try{
			if(getASyncSocketPolling() == null){
				return false;
			}
			
			if(!getASyncSocketPolling().checkPolling(chnnel)){
				if(LOG.isDebug()){
					LOG.debug(new StringBuilder("Polling Error Socket ::").append(chnnel).toString());
				}

				try{ chnnel.close();
				}catch(Throwable e){}
				return false;
			}else{
				
				return true;
			}
			
		}catch(Throwable t2){
			if(LOG.isError()){
				LOG.error(t2);
			}
			
			try{ chnnel.close();
			}catch(Throwable e){}
			
			return false;
		}
		
	}
	

	
	abstract public ASyncSocketReader createSendSocketReader() throws IOException;

	@Override
	public JexSocketState getState(){
		return _state;
	}

	/**
	 * Once DESTROY is set, later calls are ignored.
	 */
	protected void setState(JexSocketState state){
		if(_state == JexSocketState.DESTROY) return;
		
		_state = state;
	}
}
