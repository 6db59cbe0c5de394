package jex.resource.net.socket.async;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;

import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.JexHostInfo;
import jex.resource.net.socket.JexResourceSocket;
import jex.resource.net.socket.JexSocketCreator;
import jex.sys.JexSystemClassManager;
import jex.util.StringUtil;

/**
 * 비동기 Socket Resource를 생성하는 JexResourceCreator.
 * 
 */
public abstract class AbstractASyncSocketCreator extends JexSocketCreator {
	/** ASyncSocket에서 사용할 Log */
	protected static JexLogger LOG = JexLogFactory.getLogger(AbstractASyncSocketCreator.class);
	
	/** Socket으로 송신할 데이터를 보관하는 Pool */
	protected ASyncSocketDataPool _dataPool = new ASyncSocketDataPool();
	/** ASyncSocket과 실제 Socket간에 데이터를 송수신하는 Adapter */
	protected IASyncSocketAdapter[] _serverAdapter = null;
	/** Connection 방식 */
	protected ConnectionType _connectionType = null;


	/**
	 * 객체 생성.
	 * 
	 * @param id 창조자의 Id.
	 * @param infos Server host 정보.
	 * @param att 설정 정보.
	 */
	public AbstractASyncSocketCreator(String id, JexHostInfo[] infos, Map<String, Object> att) {
		super(id, infos, att);
	}

	/**
	 * 사용한 자원을 소거한다.
	 */
	public void destroy() {
		if(_serverAdapter != null) {
			// Each adapter is destroyed on its own, and its exceptions are ignored, so one failing
			// adapter does not stop the others from being released.
			for(IASyncSocketAdapter adapter : _serverAdapter) {
				try {
					adapter.destroy();
				} catch (Exception e) {
				}
			}
			_serverAdapter = null;
		}
		if(_dataPool != null) {
			_dataPool.clear();
			_dataPool = null;
		}
	}
	
	/**
	 * 생성된 IASyncSocketAdapter 목록을 반환한다.
	 * 
	 * @return 생성된 IASyncSocketAdapter 목록, 초기화 전이면 null
	 */
	public IASyncSocketAdapter[] getJexASyncSocketAdapter() {
		return _serverAdapter;
	}

	/**
	 * Connection 방식을 반환한다.
	 * 
	 * @return 설정된 Connection 방식
	 */
	public ConnectionType getConnectionType() {
		// The type is read from the attributes on first use and cached. Later changes to the
		// attributes have no effect.
		if(_connectionType == null) 
			_connectionType = ASyncSocketConst.getConnectionType(getAttribute());
			
		return _connectionType;
	}
	
	/**
	 * 비동기 Socket의 Adapter를 생성한다.
	 * 
	 * @return Adapter
	 */
	public abstract IASyncSocketAdapter createASyncSocketAdapter();
	/**
	 * 새로운 JexResourceSocket를 생성한다.
	 * 
	 * @return JexResourceSocket
	 */
	@Override
	public JexResourceSocket createSocket() throws UnknownHostException, IOException {
		// Every socket receives the whole adapter array. The array is null until initiation() has
		// run.
		ASyncSocket socket = new ASyncSocket(getJexASyncSocketAdapter(), getJexSocketConfig().getTimeout(), getConnectionType());
		socket.initSocket(getJexSocketConfig());
		return socket;
	}
	/**
	 * 생성할 ASyncSocketResource에서 사용할 자원을 초기화한다.
	 * 설정된 Host 정보를 바탕으로 Host수 / 2만큼 ASyncSocketAdapter를 생성하며, 각각에 Send - Receive 쌍으로 Host 정보를 설정한다.
	 */
	public void initiation() {
		// A repeated call does nothing while the adapter array exists. After destroy() the array
		// is null again, so the next call rebuilds it.
		if(_serverAdapter != null) {
			return;
		}
		try {
			if(LOG.isInfo()) LOG.info(getId() + " :: Config        :: " + getJexSocketConfig());
			// One adapter per send/receive pair of hosts, so the host count is divided by two.
			// With 5 hosts, 2 adapters are built and the host at index 4 is never used. With fewer
			// than 2 hosts, no adapter is built.
			_serverAdapter = new IASyncSocketAdapter[getHostInfos().length/2];
			int nHostNum = 0;
			IASyncSocketPolling polling = null;
			for(int i = 0; i < _serverAdapter.length; i++) {
				_serverAdapter[i] = createASyncSocketAdapter();
				_serverAdapter[i].setId(getId() + "[" + i +"]");
				
				// Hosts are taken in pairs. Adapter i sends to host 2i and receives from host
				// 2i+1, so the order of the configured hosts decides which one is the send side.
				_serverAdapter[i].setSendHostInfo(getHostInfos()[nHostNum++]);
				_serverAdapter[i].setReceiveHostInfo(getHostInfos()[nHostNum++]);
				
				_serverAdapter[i].setJexSocketConfig(getJexSocketConfig());
				// All adapters share the one pool owned by this creator.
				_serverAdapter[i].setSocketDataPool(_dataPool);
				
				// Passing null makes createPolling read "pollingClass" from the config. A class
				// name there gives each adapter its own new instance. An instance there is shared
				// by all adapters and set up again for each one.
				polling = createPolling(_serverAdapter[i], null);
				if(polling != null) _serverAdapter[i].setASyncSocketPolling(polling);
				
				// Each adapter gets the result of its own createDataListener call, so the listener
				// is configured again per adapter.
				_serverAdapter[i].setASyncSocketDataListener(createDataListener());
				
				// The adapter is initialised last, after its hosts, config, pool, polling and
				// listener are set, so all of these are in place when it starts.
				initiation(_serverAdapter[i]);
				
				if(LOG.isInfo()) {
					LOG.info(getId() + " :: Adapter       :: " + _serverAdapter[i].getClass());
					LOG.info(getId() + " :: AdapterConfig :: " + _serverAdapter[i].getJexSocketConfig());
					LOG.info(getId() + " :: SEND          :: " + _serverAdapter[i].getSendHostInfo());
					LOG.info(getId() + " :: RECEIVE       :: " + _serverAdapter[i].getReceiveHostInfo());
					LOG.info(getId() + " :: POLLING       :: " + polling);
				}
			}
		} catch(Throwable e) {
			if(LOG.isError()) LOG.error("JexASyncSocketCreator error", e);
			throw new JexRuntimeException("JEXS0000000", e);
		}
	}

	/**
	 * ASyncSocketAdapter를 초기화한다.
	 * 
	 * @param adapter 초기화할 ASyncSocketAdapter.
	 */
	protected void initiation(IASyncSocketAdapter adapter) {
		if(LOG.isDebug()) LOG.debug(new Object[]{getId(), " :: IASyncSocketAdapter init Start:: "});
		adapter.initiation();
		if(LOG.isDebug()) LOG.debug(new Object[]{getId(), " :: IASyncSocketAdapter init End "});
	}
	
	/**
	 * 전달된 인스턴스 또는 설정된 Class 정보로 IASyncSocketPolling 인스턴스를 생성하고 초기화한다.
	 * 
	 * @param adapter Polling을 사용할 Adapter.
	 * @param polling IASyncSocketPolling 인스턴스 또는 Class 이름, null이면 설정값 pollingClass를 사용한다.
	 * @return 생성된 IASyncSocketPolling 인스턴스.
	 */
	protected IASyncSocketPolling createPolling(IASyncSocketAdapter adapter, Object polling) {
		Object objClass = polling;
		if(objClass == null) objClass = getJexSocketConfig().getConfig().get("pollingClass");
		
		IASyncSocketPolling result = null;
		try {
			if(objClass instanceof IASyncSocketPolling) {
				result = (IASyncSocketPolling)objClass;
			} else {
				// A blank value means no polling. Otherwise the trimmed name is loaded and built
				// with its no-arg constructor. A class that does not implement IASyncSocketPolling
				// fails the cast and is rethrown.
				if(!StringUtil.isBlank(objClass)) result = (IASyncSocketPolling)JexSystemClassManager.getClass(objClass.toString().trim()).newInstance();
			}
			
			// Both a supplied instance and a newly built one are bound to the adapter and
			// initialised.
			if(result != null) initPolling(result, adapter);
		} catch(Throwable t) {
			if(LOG.isError()) LOG.error(t);
			throw new JexRuntimeException("JEXS0000000", t);
		}
		
		if(LOG.isDebug()) LOG.info(new Object[]{getId(), " :: Polling  :: ", result});
		
		return result;
	}

	/**
	 * IASyncSocketPolling 인스턴스를 초기화한다.
	 * 
	 * @param polling 초기화할 IASyncSocketPolling.
	 * @param adapter Polling을 사용할 Adapter.
	 */
	protected void initPolling(IASyncSocketPolling polling, IASyncSocketAdapter adapter) {
		try {
			if(polling == null) return;
			
			// The polling object receives the whole socket config map, not just its own entries.
			polling.setAttribute(getJexSocketConfig().getConfig());
			polling.setASyncSocketAdapter(adapter);
			polling.initiation();
		} catch(Throwable t) {
			if(LOG.isError()) LOG.error(t);
			throw new JexRuntimeException("JEXS0000000", t);
		}
	}
	
	/**
	 * 설정된 Class 정보로 IASyncSocketDataListener 인스턴스를 생성한다.
	 * 설정이 없으면 DefaultASyncSocketDataListener를 생성하며, 생성한 인스턴스를 초기화하여 반환한다.
	 * 
	 * @return 생성된 IASyncSocketDataListener 인스턴스
	 */
	protected IASyncSocketDataListener createDataListener() {
		if(LOG.isDebug()) LOG.debug(new Object[]{getId(), " :: DataListener Start :: "});
		
		Object objClass = getJexSocketConfig().getConfig().get("listener");
		IASyncSocketDataListener result = null;
		try {
			if(objClass instanceof IASyncSocketDataListener)
				result = (IASyncSocketDataListener)objClass;
			else if(objClass != null) {
				String strClass = objClass.toString();
				if(!StringUtil.isBlank(strClass))
					result = (IASyncSocketDataListener)JexSystemClassManager.getClass(strClass.trim()).newInstance();
			}
			
			// The default listener is used when "listener" is absent or blank.
			if(result == null) result = new DefaultASyncSocketDataListener();
			// This runs for a supplied instance as well, so a shared listener ends up holding
			// whichever config was set last.
			result.setJexSocketConfig(getJexSocketConfig());
		} catch(Throwable t) {
			if(LOG.isError()) LOG.error(t);
			throw new JexRuntimeException("JEXS0000000", t);
		}
		if(LOG.isDebug()) LOG.debug(new Object[]{getId(), " :: DataListener End :: ", result});
		return result;
	}
}
