/*
 * Pools synchronous sockets to a host. Idle sockets wait in a blocking queue, and a separate list
 * tracks every socket the pool has created. initiation reads sizes and timeouts from the attribute
 * map, sets up the optional polling check, the NIO adapter and the reader, then pre-opens the
 * minimum count. createSocket looks for a socket in three steps: take an idle one, open a new one
 * under the max, or wait on the idle queue. putConnection requeues WAITING sockets and drops the
 * rest, while startPolling and endPolling take an idle socket out for a check and hand it back.
 */
package jex.resource.net.socket.sync.pool;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jex.enums.JexState;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.JexHostInfo;
import jex.resource.net.socket.JexSocketCreator;
import jex.sys.info.system.JexSystemInfo;
import jex.util.JexUtil;
import jex.util.StringUtil;
import jex.util.date.DateTime;

/**
 * pool socket creator.
 * 
 */
public class SyncPoolSocketCreator extends JexSocketCreator {

	
	private static JexLogger LOG = JexLogFactory.getLogger(SyncPoolSocketCreator.class);
	

	public static final String 					KEY_MIN_SIZE 				= "min";
	public static final String 					KEY_MAX_SIZE 				= "max";
	public static final String 					KEY_WAIT_TIME 				= "waitTime";
	public static final String 					KEY_DURATION_TIME 			= "durationTime";

	public static final String 					KEY_POLLING_TIME 			= "pollingTime";
	public static final String 					KEY_POLLING_CLASS 			= "pollingClass";

	protected JexState                       	_state 						= JexState.NEW;

	// Idl List
	protected BlockingQueue<SyncPoolSocket> 	_queueIdl 					= new LinkedBlockingQueue<SyncPoolSocket>();
	/**
	 * Holds every tracked socket, idle or leased, and its size is what getCurrent compares to the
	 * max, while _queueIdl holds only idle ones; as a Vector, each single add or remove call is
	 * synchronized.
	 */
	protected List<SyncPoolSocket> 				_listAllSocket 				= new Vector<SyncPoolSocket>();

	protected int 								_nMinSocket 				= 0;
	protected int								_nMaxSocket 				= 0;
	

	protected int 								_nDurationTime 				= 60000;

	/**
	 * Milliseconds that createSocket's final step waits on the idle queue for a returned socket.
	 */
	protected int 								_nConnectinWaitTime 		= 10000;

	protected int 								_nPollingTime 				= 0;
	protected ISyncPoolPolling					_polling 					= null;

	protected SyncPoolNIOAdapter				_adaAdapter					= null;
	protected NIOPoolSocketReader				_reader						= null;


	public SyncPoolSocketCreator(String _strId, JexHostInfo[] _aHostInfo, Map<String, Object> _attr) {
		super(_strId, _aHostInfo, _attr);
		_state = JexState.RUNNABLE;
	}
	
	
	public void initiation() {
		// Defaults when absent: min 0, max 100, wait 10000 ms, duration 60000 ms, polling 10000.
		_nMinSocket 					= StringUtil.toInt(getAttribute().get(KEY_MIN_SIZE), 0);
		_nMaxSocket 					= StringUtil.toInt(getAttribute().get(KEY_MAX_SIZE), 100);

		_nConnectinWaitTime 			= StringUtil.toInt(getAttribute().get(KEY_WAIT_TIME), 10000);
		_nDurationTime 					= StringUtil.toInt(getAttribute().get(KEY_DURATION_TIME), 60000);

		_nPollingTime 					= JexUtil.toInt(getAttribute().get(KEY_POLLING_TIME), 10000);


		// Polling Class init
		if (getAttribute().get(KEY_POLLING_CLASS) != null) {
			try {
				Object obj 				= getAttribute().get(KEY_POLLING_CLASS);

				if (obj instanceof ISyncPoolPolling) {
					_polling 			= (ISyncPoolPolling) obj;
				} else {
					_polling 			= (ISyncPoolPolling)Class.forName(obj.toString().trim()).newInstance();
				}

				_polling.initiation(getAttribute());
			} catch (Throwable e) {
				if (LOG.isError()) {
					LOG.error(e);
				}
			}
		}
		
		// Failure here or while pre-opening sockets is only logged, so initiation always returns
		// and leaves the pool with fewer sockets than min.
		try {
			
			_adaAdapter					= new SyncPoolNIOAdapter(this, _polling);
			_reader						= new NIOPoolSocketReader();
			createMinSocket();
		} catch (Throwable e) {
			if (LOG.isError()) {
				LOG.error(e);
			}
		}
		
		
		if (LOG.isInfo()) {
			LOG.info(toString());
		}
	}
	
	
	protected SyncPoolNIOAdapter getNIOAdapter() {
		return _adaAdapter;
	}
	
	protected NIOPoolSocketReader getNIOReader() {
		return _reader;
	}
	
	protected ISyncPoolPolling getPolling() {
		return _polling;
	}

	public boolean isDebugMode() {
		return JexSystemInfo.getLocalJexSystemInfo().isDebugMode();
	}


	/**
	 * Min Pool Size.
	 * @return Min Pool Size.
	 */
	public int getMin() {
		return _nMinSocket;
	}


	/**
	 * Max Pool Size.
	 * @return Max Pool Size.
	 */
	public int getMax() {
		return _nMaxSocket;
	}


	/**
	 * Current All pool size. 
	 * @return Current pool size. 
	 */
	public int getCurrent() {
		return _listAllSocket.size();
	}
	
	
	public int getDurationTime() {
		return _nDurationTime;
	}


	/**
	 * Socket Connection wait time.(msec)
	 * @return Socket Connection wait time.
	 */
	public int getConnectinWaitTime() {
		return _nConnectinWaitTime;
	}


	/**
	 * Polling Time. 
	 * @return Polling Time.
	 */
	public int getPollingTime() {
		return _nPollingTime;
	}
	
	
	public JexState getState()
	{
		return _state;
	}
	
	
	
	/**
	 * State becomes TERMINATED first so later createSocket calls fail at once; sockets are
	 * destroyed from a snapshot array, and a failure on one does not stop the rest.
	 */
	public void destroy() {
		_state					= JexState.TERMINATED;
		
		if(_reader != null) {
			_reader.close();
			_reader				= null;
		}
		
		try {
			if (_listAllSocket.size() > 0) {
				SyncPoolSocket[] sockets	= _listAllSocket.toArray(new SyncPoolSocket[0]);
				
				if(sockets != null) {
					for (SyncPoolSocket s : sockets) {
						try { s.destroy(); } catch (Throwable t) {}
					}	
				}

				_listAllSocket.clear();
			}

		} catch (Exception e) {
		}
	}

	
	

	/**
	 * Get new Socket. 
	 * @return new socket
	 * @throws IOException Socket Creation failed.
	 */
	@Override
	public SyncPoolSocket createSocket() throws IOException {
		// Example with max 2 and both sockets leased: the zero-wait poll returns null,
		// createSocketImpl returns null because 2 is not below 2, and the call then blocks up to
		// the connection wait time for a socket to come back.
		if(getState() == JexState.TERMINATED) {
			throw new ConnectException(new StringBuilder("HOST Connection failed.[").append(getId()).append("] Terminated").toString());
		}
		
		SyncPoolSocket socket 	= null;
		try 
		{
			socket 				= getSocketImpl(0);

			if (socket == null) {
				socket 			= createSocketImpl(true, false);
				
				if(socket == null) {
					socket 		= getSocketImpl(getConnectinWaitTime());
				}
			}

			// error socket or duration Time check 
			if (
				socket != null 
				&& (
					socket.isClosed() 
					|| (!socket.isCoreSocket() && (System.currentTimeMillis() - socket.getLastAccessTime() > getDurationTime()))
				)
			) {
				// A closed socket, or a non-core socket unused longer than durationTime, is
				// destroyed and the lookup restarts; with duration 60000 and a last access 70000
				// ms ago, a non-core socket is replaced while a core one is kept.
				socket.destroy();
				return createSocket();
			}

			
			if(socket != null) {
				// Config and init are applied on every handout, whether the socket is new or
				// reused.
				socket.initSocket(getJexSocketConfig());
				socket.init();
				return socket;
			} else {
				throw new ConnectException(new StringBuilder("HOST Connection failed.[").append(getId()).append("]").toString());
			}
			
		} catch (Exception e) {
			
			// Every failure, including the ConnectException thrown just above, destroys any socket
			// already taken and reaches the caller as a plain IOException whose cause is the
			// original exception.
			if (socket != null) {
				try {
					socket.destroy();
				} catch (Throwable t) {}
			}

			IOException ie = new IOException();
			ie.initCause(e);
			throw ie;
		}
	}



	/**
	 * A timeout of zero or less polls once without waiting; otherwise the elapsed time is
	 * subtracted after each poll, so skipped sockets share one budget, e.g. 10000 ms with a closed
	 * socket found after 3000 ms leaves 7000. Once the remainder drops to zero, neither branch
	 * polls and null is returned. A socket is returned only when its lock is taken and isIde is
	 * true.
	 */
	private SyncPoolSocket getSocketImpl(int _nTimeOut) throws Exception
	{
		int 		nTimeOut 	= _nTimeOut; 
		long 		lTime		= 0;

		SyncPoolSocket result 	= null;
		while(true)
		{
			result				= null;
		
			if (_nTimeOut <= 0) { 		result = getIdlQueue().poll(0, TimeUnit.MILLISECONDS);
			} else if (nTimeOut > 0) {
				try
				{
					lTime		= System.currentTimeMillis();
					result = getIdlQueue().poll(nTimeOut, TimeUnit.MILLISECONDS);
					nTimeOut 	= nTimeOut - (int)(System.currentTimeMillis() - lTime);
				}
				catch(Exception e) { throw e; }
				finally
				{
					// Dumps the pool state whenever a timed wait ends empty, to show why no socket
					// was free.
					if(result == null && LOG.isInfo()) {
						LOG.info(new Object[] { "\n", toString() });
					}
				}
			}
			
			if(result == null) { return null; }

			if (result.isClosed()) {
				try
				{
					result.destroy();
				} catch(Throwable t) {}
				
				continue;
			}
			
			boolean bLock = result.getLock();
			if(bLock && result.isIde()) { break; }
			if(bLock) result.unLock();
		}
		
		return result;
	}

	/**
	 * True when queue and list sizes differ, e.g. 3 tracked and 2 idle while one is leased or
	 * under a check.
	 */
	public boolean checkCount() {
		if (_queueIdl.size() != _listAllSocket.size()) {
			return true;
		}
		return false;
	}


	
	/**
	 * Synchronized, so the current-below-max test and the list add cannot interleave between two
	 * callers; a max of zero or less means no limit. If connect throws, nothing is added to the
	 * list.
	 */
	private synchronized SyncPoolSocket createSocketImpl(boolean _bGetLock, boolean _bIsCoreSocket) throws IOException, InterruptedException {
		SyncPoolSocket result 					= null;
		if (getMax() > 0) {
			if (getCurrent() < getMax()) {
				result 							= createJexSyncPoolSocket(_bGetLock, _bIsCoreSocket);
			}
		} else {
			result 								= createJexSyncPoolSocket(_bGetLock, _bIsCoreSocket);
		}
		
		if(result != null)
		{
			_listAllSocket.add(result);
		}
		
		// In debug mode, logs a stack trace and the pool state each time the count reaches a
		// multiple of five.
		if(isDebugMode() && LOG.isInfo() && getCurrent() % 5 == 0) {	
			LOG.info(new Object[] { new Exception("SocketCreate Check"), "\n", toString() });
		}

		return result;
	}


	
	
	
	
	
	private SyncPoolSocket createJexSyncPoolSocket(boolean _bGetLock, boolean _bIsCoreSocket) throws IOException, InterruptedException
	{
		// The socket is core when asked for, or while the count is below min, so with min 2 the
		// first two sockets are core and exempt from duration expiry.
		SyncPoolSocket result		= new SyncPoolSocket(this, _bIsCoreSocket ? _bIsCoreSocket : getCurrent() < getMin());
		
		// The lock is taken before connect, so a socket created for createSocket is already owned
		// when it is handed out.
		if(_bGetLock) {
			result.getLock();
		}
		
		result.connect();
		return result;
	}
	
	
	
	
	/**
	 * create min Pool Socket
	 */
	protected synchronized void createMinSocket() {
		// Fills up to min with unlocked sockets placed straight into the idle queue; the first
		// failure ends the fill and is logged.
		if ( getMin() > 0) {
			try {
				while (getCurrent() < getMin()) {
					getIdlQueue().add(createSocketImpl(false, false));
				}
			} catch (Throwable e) {
				if (LOG.isError()) {
					LOG.error(e);
				}
			}
		}
	}
	
	
	protected BlockingQueue<SyncPoolSocket> getIdlQueue() {
		return _queueIdl;
	}

	/**
	 * Only a WAITING socket is unlocked and requeued; any other state removes it from the list and
	 * destroys it.
	 */
	protected void putConnection(SyncPoolSocket socket) {
		if(socket.getSocketState() == JexState.WAITING)
		{
			socket.unLock();
			getIdlQueue().add(socket);
		}
		else
		{
			removeConnection(socket);
		}
	}
	
	protected void removeConnection(SyncPoolSocket socket)
	{
		_listAllSocket.remove(socket);
		if(socket.getSocketState() != JexState.TERMINATED) {
			socket.destroy();
		}
	}
	
	
	
	/**
	 * Claims an idle socket for a health check: with the lock held, state CHECK and removal from
	 * the queue keep createSocket from taking it; on false the socket is left as it was.
	 */
	protected boolean startPolling(SyncPoolSocket socket) throws IOException {
		
		boolean bLock = socket.getLock();
		if(bLock && socket.isIde()) {
			socket.setSocketState(JexState.CHECK);
			getIdlQueue().remove(socket);
			
			return true;
		}
		if(bLock) socket.unLock();
		
		return false;
	}
	
	
	/**
	 * Returns a checked socket through putConnection after resetting it to WAITING; any error
	 * while doing so destroys it.
	 */
	protected void endPolling(SyncPoolSocket socket) {
		try {
			socket.initSocketValue();
			socket.setSocketState(JexState.WAITING);
			putConnection(socket);
		} catch(Throwable t) {
			if(LOG.isError()) {
				LOG.error(t);
			}
				
			socket.destroy();
		}
	}
	
	

	
	protected List<SyncPoolSocket> getAllSocketList() {
		return _listAllSocket;
	}

	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("============================== JexSyncPoolSocket =============================\n");
		sb.append("\t ").append(super.toString()).append("\n");
		sb.append("==============================================================================\n");
		sb.append("\t Id                   | ").append(getId()).append("\n");
		// Only the first configured host is shown.
		sb.append("\t host                 | ").append(getHostInfos() != null ? getHostInfos()[0] : "").append("\n");
		sb.append("\t debug                | ").append(isDebugMode()).append("\n");

		sb.append("\t min                  | ").append(getMin()).append("\n");
		sb.append("\t max                  | ").append(getMax()).append("\n");
		sb.append("\t cur                  | ").append(getCurrent()).append("\n");

		sb.append("\t waitTime             | ").append(getConnectinWaitTime()).append("\n");
		sb.append("\t durationTime         | ").append(getDurationTime()).append("\n");

		sb.append("\t pollingTime          | ").append(getPollingTime()).append("\n");
		sb.append("\t pollingClass         | ").append(getPolling()).append("\n");

		sb.append("\t config               | ").append(getAttribute()).append("\n");

		sb.append("==============================================================================\n");

		// Iterates over a snapshot array so list changes during formatting do not affect the loop.
		if (_listAllSocket.size() > 0) {
			SyncPoolSocket[] sockets	= _listAllSocket.toArray(new SyncPoolSocket[0]);
			
			if(sockets != null) {
				for (SyncPoolSocket s : sockets) {
					sb.append("\t ")
						.append("local ")
						.append(s.getLocalSocketAddress())
						.append(", state : ")
						.append(s.getSocketState())
						.append(", crt ")
						.append(DateTime.getInstance().getDate(s.getCreateTime(), "HH24:MI:SS ms"))
						.append(", lst ")
						.append(DateTime.getInstance().getDate(s.getLastAccessTime(), "HH24:MI:SS ms"))
						.append(", cnt : ").append(s.getCount())
						.append(", ower : ").append(s.getOwner()).append("\n");
				}	
			}
		}

		
		
		

		sb.append("==============================================================================\n");

		
		return sb.toString();
	}

}
