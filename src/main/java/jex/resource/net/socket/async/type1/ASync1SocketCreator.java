/*
 * Builds one async socket adapter per configured host and initialises each in turn. initiation
 * works only once: if the adapter array already exists it returns at once. Each adapter receives
 * an indexed id, the same host for sending and receiving, the shared socket config and data pool,
 * an optional polling object and a new data listener before it is initialised. Any exception stops
 * the loop, is logged and is rethrown as a JexRuntimeException.
 */
package jex.resource.net.socket.async.type1;

import java.util.Map;

import jex.exception.JexRuntimeException;
import jex.net.socket.JexHostInfo;
import jex.resource.net.socket.async.AbstractASyncSocketCreator;
import jex.resource.net.socket.async.IASyncSocketAdapter;
import jex.resource.net.socket.async.IASyncSocketPolling;

/**
 * ASync1SocketCreator : host info 별로 Adapter를 생성하여 관리한다.<br>
 */
public class ASync1SocketCreator extends AbstractASyncSocketCreator {

	public ASync1SocketCreator(String id, JexHostInfo[] infos, Map<String, Object> att) {
		super(id, infos, att);
	}
	
	/**
	 * host info 개수만큼 adapter를 생성하여 초기화함 
	 */
	@Override
	public void initiation() {
		if (this._serverAdapter != null) {
			return;
		}
		
		try {
			// The array length equals the host count, so zero hosts give an empty array and no
			// adapters.
			this._serverAdapter = new IASyncSocketAdapter[this.getHostInfos().length];
			IASyncSocketPolling polling = null;
			
			for (int i = 0 ; i < _serverAdapter.length ; i++) {
				// create adapter
        		this._serverAdapter[i] = this.createASyncSocketAdapter();
        		// Example: creator id "svr" gives adapters "svr[0]", "svr[1]" and so on.
        		this._serverAdapter[i].setId(new StringBuilder(String.valueOf(this.getId())).append("[").append(i).append("]").toString());
        		this._serverAdapter[i].setSendHostInfo(this.getHostInfos()[i]);
        		this._serverAdapter[i].setReceiveHostInfo(this.getHostInfos()[i]);
        		this._serverAdapter[i].setJexSocketConfig(this.getJexSocketConfig());
        		// set pool
        		this._serverAdapter[i].setSocketDataPool(this._dataPool);
        		
        		// create polling
        		polling = this.createPolling(this._serverAdapter[i], null);
        		// createPolling may return null, and then the adapter runs without polling.
        		if (polling != null) {
        			// adapter에 polling 설정
        			this._serverAdapter[i].setASyncSocketPolling(polling);
        		}
        		
        		// data listener 설정
        		this._serverAdapter[i].setASyncSocketDataListener(this.createDataListener());
        		
        		// Runs after polling and the data listener are set, so the adapter starts with
        		// both in place.
        		this.initiation(this._serverAdapter[i]);
        		
        		if (LOG.isInfo()) {
        			LOG.info(new Object[]{this.getId(), " :: Adapter       :: ", this._serverAdapter[i].getClass()});
        			LOG.info(new Object[]{this.getId(), " :: Config        :: ", this.getJexSocketConfig()});
        			LOG.info(new Object[]{this.getId(), " :: AdapterConfig :: ", this._serverAdapter[i].getJexSocketConfig()});
        			LOG.info(new Object[]{this.getId(), " :: SEND          :: ", this._serverAdapter[i].getSendHostInfo()});
        			LOG.info(new Object[]{this.getId(), " :: RECEIVE       :: ", this._serverAdapter[i].getReceiveHostInfo()});
        			LOG.info(new Object[]{this.getId(), " :: POLLING       :: ", polling});
        		}
			}
		} catch (Exception e) {
			if (LOG.isError()) {
				LOG.error("JexASyncSocketCreator error", e);
			}
			throw new JexRuntimeException("JEXS0000000", e); 
		}
	}
	
	/**
	 * ASync1SocketAdapter 생성
	 */
	@Override
	public IASyncSocketAdapter createASyncSocketAdapter() {
		// Each host gets its own new ASync1SocketAdapter instance.
		return new ASync1SocketAdapter(); 
	}
	
}
