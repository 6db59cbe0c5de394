/*
 * Builds type-2 adapters and hands each one two bound server sockets, one for its receive host and
 * one for its send host. Sockets are pooled by the host info's string form, so adapters that share
 * a host reuse one bound socket.
 */
package jex.resource.net.socket.async.type2;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.net.socket.JexHostInfo;
import jex.net.socket.nio.JexServerSocket;
import jex.resource.net.socket.async.ASyncSocketReader;
import jex.resource.net.socket.async.AbstractASyncSocketCreator;
import jex.resource.net.socket.async.IASyncSocketAdapter;

public class ASync2SocketCreator extends AbstractASyncSocketCreator {

	/**
	 * Keyed by JexHostInfo.toString(); entries stay until destroy clears the map.
	 */
	private Map<String, JexServerSocket> POOL = new ConcurrentHashMap<String, JexServerSocket>();

	public ASync2SocketCreator(String id, JexHostInfo[] infos,
			Map<String, Object> att) {
		super(id, infos, att);
	}

	public void initiation() {
		super.initiation();
	}

	@Override
	public IASyncSocketAdapter createASyncSocketAdapter() {
		return new ASync2SocketAdapter();
	}

	@Override
	protected void initiation(IASyncSocketAdapter adapter) {
		// Server sockets are attached before the base initiation runs.
		this.setJexServerSocket((ASync2SocketAdapter) adapter);
		super.initiation(adapter);
	}

	@Override
	public void destroy() {
		super.destroy();
		POOL.clear();
	}

	public void setJexServerSocket(ASync2SocketAdapter adapter) {
		// Receive is wired before send, so if both host infos map to one pooled socket, a positive
		// send polling time is the one left set.
		adapter.setReceiveServerSocket(getServerSocket(adapter
				.getReceiveHostInfo()));
		adapter.setSendServerSocket(getServerSocket(adapter.getSendHostInfo()));
	}

	/**
	 * Synchronized so two adapters asking for the same host cannot each create and bind a socket;
	 * a bind IOException is rethrown unchecked and nothing is pooled.
	 */
	private synchronized JexServerSocket getServerSocket(JexHostInfo hostInfo) {
		JexServerSocket ssocket = POOL.get(hostInfo.toString());
		if (ssocket == null) {// 需要创建新的socket
			try {
				ssocket = JexServerSocket.createServerSocket(
						hostInfo.getHostIP(), hostInfo.getHostPort(),
						ASyncSocketReader.getReader(), getAttribute());
				ssocket.bind();
				POOL.put(hostInfo.toString(), ssocket);
			} catch (IOException ie) {
				throw new RuntimeException(ie);
			}
		}
		return ssocket;
	}

}
