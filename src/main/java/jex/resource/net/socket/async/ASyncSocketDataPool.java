/*
 * Holds sockets awaiting a reply, keyed by transaction id, in a ConcurrentHashMap shared across
 * threads.
 */
package jex.resource.net.socket.async;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ASyncSocketDataPool {
	
	private Map<String, ASyncSocket> _pool = new ConcurrentHashMap<String, ASyncSocket>(); 

	protected void register(String id, ASyncSocket asyncSocket){
		_pool.put(id, asyncSocket);
	}
	
	protected ASyncSocket unregister(String id){
		return _pool.remove(id);
	}
	
	/**
	 * Removes as it looks up, so a second get for the same id returns null.
	 */
	protected ASyncSocket get(String id){
		return _pool.remove(id);
	}
	
	public void clear(){
		_pool.clear();
	}
	
	@Override
	public String toString(){
		return _pool.toString();
	}
	
}
