package jex.resource.net.socket.sync.pool;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.Map;

import jex.resource.net.socket.JexResourceSocket;

/**
 * <b><code>ISyncPoolPolling</code></b>
 *  poll 인터페이스
 */
public interface ISyncPoolPolling {
	
	public void initiation(Map<String, Object> map);
	
    /**
     * Returns false when the socket fails the check; SyncPoolNIOAdapter.checkChannel then destroys
     * that socket.
     */
    public boolean polling(JexResourceSocket socket) throws IOException;
	
	/**
	 * <pre>isPolling</pre> 등록된 소켓을 polling여부를 체크한다.
	 * @param channel 소켓체널
	 * @return boolean
	 */
	public boolean isPolling(ByteChannel channel)throws IOException;
	
}
