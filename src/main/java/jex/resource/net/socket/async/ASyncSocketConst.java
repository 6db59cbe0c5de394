/*
 * Names the configuration map keys an async socket setup reads, and maps the send type setting to
 * a ConnectionType.
 */
package jex.resource.net.socket.async;

import java.util.Map;

public class ASyncSocketConst {

	public static final int VALUE_CONNECTION_TYPE_FAILOVER = 0;
	public static final int VALUE_CONNECTION_TYPE_TYPE_ROUND_ROBIN = 1;
	
	public static final String KEY_ADAPTER = "adapter";
	public static final String KEY_TYPE = "sendType";
	public static final String KEY_DATA_LISTENER = "listener";
	public static final String KEY_POLLING_CLASS = "pollingClass";
	public static final String KEY_POLLING_SEND_VALUE = "pollingSendData";
	public static final String KEY_POLLING_RECEIVE_VALUE = "pollingReceiveData";
	public static final String KEY_POLLING_TIME = "pollingTime";
	
	public static final String KEY_SND_POLLING_TIME = "sendPollingTime";
	public static final String KEY_RCV_POLLING_TIME = "receivePollingTime";
	
	
	
	public static final String KEY_HANDSHAKE_SEND_VALUE = "handshakeSend";
	public static final String KEY_HANDSHAKE_RECEIVE_VALUE = "handshakeReceive";
	
	
	public static final String VALUE_SEND_TYPE_ROUNDROBIN = "roundRobin";
	
	/**
	 * Only a value equal to "roundRobin", case-sensitive, selects ROUNDROBIN; a missing key or any
	 * other value gives FAILOVER. The map itself must not be null.
	 */
	public static ConnectionType getConnectionType(Map<?,?> map){
		Object obj = map.get(KEY_TYPE);
		return (VALUE_SEND_TYPE_ROUNDROBIN.equals(obj))?(ConnectionType.ROUNDROBIN):ConnectionType.FAILOVER;
	}
	
}
