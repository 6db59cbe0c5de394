/*
 * A pooled client socket connected through a JexNIOSocket, moving between states. It is RUNNABLE
 * or CHECK in blocking mode while a thread uses it, WAITING in non-blocking mode while idle in the
 * pool, and TERMINATED once destroyed. close returns it to the pool only if it is in use, no
 * stream error was recorded and no unread input remains; otherwise it is destroyed and removed
 * from the parent creator. Buffer sizes, timeout and TCP_NODELAY are recorded after connect and
 * restored on return, so settings a borrower changed are not carried into the next use.
 */
package jex.resource.net.socket.sync.pool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import jex.enums.JexState;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.nio.JexNIOSocket;
import jex.resource.net.socket.JexResourceSocket;

public class SyncPoolSocket extends JexResourceSocket {
	
	private static JexLogger LOG = JexLogFactory.getLogger(SyncPoolSocket.class);
	
	private JexNIOSocket _nioSocket = null;
	private SyncPoolInputStream _input;
	private SyncPoolOutputStream _output;
	
	private JexState _state = JexState.INIT;
	
	private int _nReceiveBufferSize;
	private int _nSendBufferSize;
	private int _nSoTimeout;
	private boolean _bTcpNoDelay;
	
	private SyncPoolSocketCreator _poolParentPool;
	private long _lCreateTime;
	private long _lAccessTime;
	private long _lLastPollingTime;
	/**
	 * Set by any stream or timeout error and never cleared here, so once set the socket is
	 * destroyed on close rather than pooled.
	 */
	private boolean _bCoreSocket = false;
	private boolean _bException = false;
	
	private ReentrantLock _lock = new ReentrantLock();
	private Thread _ower = null;
	/**
	 * Counts moves from RUNNABLE to WAITING, that is, completed uses.
	 */
	private AtomicInteger _count = new AtomicInteger(0);
	
	public SyncPoolSocket(SyncPoolSocketCreator pool,boolean coreSocket)throws IOException{
		super();
		_lCreateTime = System.currentTimeMillis();
		_lAccessTime = System.currentTimeMillis();
		_lLastPollingTime = System.currentTimeMillis();
		_bCoreSocket = coreSocket;
		_poolParentPool = pool;
		initSocket();
	}
	
	protected void connect()throws IOException{
		// Only the first host entry is used.
		JexNIOSocket nioSocket= new JexNIOSocket(getParentPool().getNIOReader(),getParentPool().getHostInfos()[0]);
		nioSocket.setNIOSocketAdapter(getParentPool().getNIOAdapter());
		nioSocket.connect();
		// The polling listener is attached only when a positive polling time is configured.
		if(getParentPool().getPollingTime()>0){
			nioSocket.setPollingTime(getParentPool().getPollingTime());
			nioSocket.setPollingListener(getParentPool().getNIOAdapter());
		}
		super.setSocket(nioSocket.getSocket());
		_nioSocket = nioSocket;
		// The channel carries a back-reference to this socket so NIOPoolSocketReader and
		// SyncPoolNIOAdapter can reach it from the channel.
		_nioSocket.getJexChannel().setObject(this);
		// Records the connected socket's settings for initSocketValue to restore later.
		initSocket();
	}
	
	public JexNIOSocket getJexNIOSocket(){
		return _nioSocket;
	}
	
	public int getCount(){
		return _count.get();
	}
	
	protected void setOwner(Thread t){
		_ower = t;
	}
	
	public Thread getOwner(){
		return _ower;
	}
	
	/**
	 * Try-lock: returns false when any thread, including the holder, already has the lock;
	 * synchronized makes the check-then-lock atomic among callers of this method.
	 */
	protected synchronized boolean getLock(){
		if(_lock.isLocked()){
			return false;
		}
		_lock.lock();
		return true;
	}
	
	protected void unLock(){
		_lock.unlock();
	}
	
	void init() throws IOException{
		setSocketState(JexState.RUNNABLE);
	}
	
	public boolean isCoreSocket(){
		return _bCoreSocket;
	}

	protected void setSocketState(JexState n) throws IOException {
		
		// TERMINATED is final; later transitions are ignored.
		if (_state == JexState.TERMINATED) {
			return;
		}

		if (n == JexState.RUNNABLE) {
			_ower = Thread.currentThread();
			_lAccessTime = System.currentTimeMillis();
		}
		if (n == JexState.WAITING) {
			_ower = null;
			if (_state == JexState.RUNNABLE) {
				_lAccessTime = System.currentTimeMillis();
				// Access time and count change only on a RUNNABLE to WAITING move, not when an
				// INIT socket is first marked WAITING.
				_count.incrementAndGet();
			}
			// An idle socket goes non-blocking so the NIO reader can register it with its
			// selector.
			getChannel().configureBlocking(false);
		}
		if (n == JexState.RUNNABLE || n == JexState.CHECK) {
			// Cancels the reader's key before the channel switches back to blocking mode, so the
			// selector stops watching it while a thread uses it.
			SelectionKey key = getChannel().keyFor(getParentPool().getNIOReader().getSelector());
			if(key!=null ){
				key.cancel();
			}
			getChannel().configureBlocking(true);
		}
		_state = n;
	}
	
	public long getLastAccessTime(){
		return _lAccessTime;
	}
	
	public long getCreateTime(){
		return _lCreateTime;
	}
	
	public long getLastPollingTime(){
		return _lLastPollingTime;
	}
	
	protected void updatePollingTime(){
		_lLastPollingTime = System.currentTimeMillis();
	}
	
	public JexState getSocketState(){
		return _state;
	} 

	/**
	 * Idle means INIT or WAITING; NIOPoolSocketReader registers only idle sockets.
	 */
	public boolean isIde() {
		if (getSocketState() == JexState.INIT
				|| getSocketState() == JexState.WAITING) {
			return true;
		}
		return false;
	}

	private void initSocket() throws IOException {
		// Does nothing until a socket is attached; connect calls this again after setting one.
		if (super.getSocket() != null) {
			_nReceiveBufferSize = super.getReceiveBufferSize();
			_nSendBufferSize = super.getSendBufferSize();
			_nSoTimeout = super.getSoTimeout();
			_bTcpNoDelay = super.getTcpNoDelay();
		}
	}
	
	protected SyncPoolSocketCreator getParentPool(){
		return _poolParentPool;
	}
	
	protected void initSocketValue()throws IOException{
		super.setReceiveBufferSize(_nReceiveBufferSize);
		super.setSendBufferSize(_nSendBufferSize);
		super.setSoTimeout(_nSoTimeout);
		super.setTcpNoDelay(_bTcpNoDelay);
	}
	
	protected void sendTransactionImpl( byte[] buff )throws IOException{
		try{
			super.sendTransactionImpl(buff);
		}catch(Throwable t){
			// A failed send destroys the socket so it cannot be pooled again; non-IO errors are
			// wrapped as IOException with the original as cause.
			destroy();
			IOException ie = new IOException();
			ie.initCause(t);
			throw ie;
		}
	}
	
	protected byte[] receiveDataImpl()throws UnknownHostException, ConnectException, InterruptedIOException, IOException{
		try{
			return super.receiveDataImpl();
		}catch(IOException ie){
			// Same rule as sending: any receive failure destroys the socket before the error
			// propagates.
			destroy();
			throw ie;			
		}catch(Throwable t){
			destroy();
			IOException ie = new IOException();
			ie.initCause(t);
			throw ie;
		}
	}

	public void destroy() {
		// Repeat calls do nothing once the state is TERMINATED.
		if (getSocketState() == JexState.TERMINATED) {
			return;
		}
		try {
			// Each cleanup step swallows its own failure, including a null stream, so later steps
			// and removeConnection still run.
			setSocketState(JexState.TERMINATED);
		} catch (Throwable e) {
		}
		try {
			_input.destroy();
		} catch (Exception e) {
		}
		try {
			_output.destroy();
		} catch (Exception e) {
		}
		try {
			getSocket().close();
		} catch (Exception e) {
		}
		getParentPool().removeConnection(this);
	}
	
	public void close(){
		
		if ((getSocketState() == JexState.RUNNABLE || getSocketState() == JexState.CHECK)
				&& !_bException && !isClosed()) {		
			synchronized(this){
				try {
					// Unread input means the last exchange was not fully consumed, so the socket
					// is destroyed rather than reused; for example, available() returning 3 skips
					// the return to the pool, and so does any exception here.
					if (getInputStream().available() < 1) {
						setSocketState(JexState.WAITING);
						initSocketValue();
						getParentPool().putConnection(this);
						return;
					}
				} catch (Exception e) {
				}
			}
		}		
		
		destroy();
	}
	
    @Override
	public String toString(){
		StringBuilder result = new StringBuilder();
		result.append("JexSyncPoolSocket [").append(super.toString()).append("][").append(getSocketState()).append("]");
		return result.toString();
	}
    
	@Override
	public void setSoTimeout(int timeout) throws SocketException{
		try {
			super.setSoTimeout(timeout);
		} catch (SocketException e) {
			processException(e);
			throw e;
		}
	}
	
	@Override
	public int getSoTimeout() throws SocketException{
		try {
			return super.getSoTimeout();
		} catch (SocketException e) {
			processException(e);
			throw e;
		}
	}
	
	protected void checkState()throws IOException{
		// Streams work only in RUNNABLE or CHECK, so a socket back in the pool (WAITING) or
		// destroyed rejects I/O.
		if (getSocketState() != JexState.RUNNABLE && getSocketState() != JexState.CHECK) {
			throw new IOException("Notuser state");
		}
	}
	
	@Override
	public InputStream getInputStream()throws IOException{
		checkState();
		// Streams are created once and reused across borrowings.
		if(_input==null){
			_input = new SyncPoolInputStream(this,super.getInputStream());
		}
		return _input;
	}
	
	public OutputStream getOutputStream()throws IOException{
		checkState();
		if(_output==null){
			_output = new SyncPoolOutputStream(this,super.getOutputStream());
		}
		return _output;
	}
	
	/**
	 * Only flags the socket; close acts on the flag by destroying instead of pooling.
	 */
	protected void processException(Throwable t){
		_bException = true;
	}

}
