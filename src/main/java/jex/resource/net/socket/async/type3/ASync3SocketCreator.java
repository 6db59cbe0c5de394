/*
 * Builds type-3 adapters, gives each one a bound server socket for its receive host, then starts
 * that adapter's outbound connection. Server sockets are pooled by the receive host info's string
 * form, so adapters that share a host reuse one socket.
 */
package jex.resource.net.socket.async.type3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.net.socket.JexHostInfo;
import jex.net.socket.nio.JexServerSocket;
import jex.resource.net.socket.async.ASyncSocketReader;
import jex.resource.net.socket.async.AbstractASyncSocketCreator;
import jex.resource.net.socket.async.IASyncSocketAdapter;

public class ASync3SocketCreator extends AbstractASyncSocketCreator {

	private Map<String, JexServerSocket> POOL = new ConcurrentHashMap<String, JexServerSocket>();

	public ASync3SocketCreator(String id, JexHostInfo[] infos,
			Map<String, Object> att) {
		super(id, infos, att);
	}

	public void initiation() {
		super.initiation();
	}

	@Override
	public IASyncSocketAdapter createASyncSocketAdapter() {
		return new ASync3SocketAdapter();
	}

	@Override
	protected void initiation(IASyncSocketAdapter adapter) {
		this.setJexServerSocket((ASync3SocketAdapter) adapter);
		super.initiation(adapter);
	}

	@Override
	public void destroy() {
		super.destroy();
		POOL.clear();
	}

	public void setJexServerSocket(ASync3SocketAdapter adapter) {
		JexServerSocket ssocket = POOL.get(adapter.getReceiveHostInfo()
				.toString());
		if (ssocket == null) {// 需要创建新的socket
			try {
				ssocket = JexServerSocket.createServerSocket(adapter
						.getReceiveHostInfo().getHostIP(), adapter
						.getReceiveHostInfo().getHostPort(),
						ASyncSocketReader.getReader(), getAttribute());
				ssocket.bind();
				POOL.put(adapter.getReceiveHostInfo().toString(), ssocket);
			} catch (Throwable ie) {
				// Any failure while creating or binding, checked or not, leaves the pool unchanged
				// and surfaces as a RuntimeException.
				throw new RuntimeException(ie);
			}
		}
		// The adapter gets its server socket before its first outbound connect is started.
		adapter.setServerSocket(ssocket);
		adapter.connecting();
	}

}
