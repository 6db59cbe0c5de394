package jex.resource.net.socket.async;

/**
 * ASyncSocketAdapter가 Round Robin 방식과 Failover 방식을 선택하기 위한 설정값 정의.
 * 
 */
public enum ConnectionType {
	   /**
	    * Resolved from the creator's attributes by ASyncSocketConst.getConnectionType and cached
	    * per creator.
	    */
	   FAILOVER
	, ROUNDROBIN
}
