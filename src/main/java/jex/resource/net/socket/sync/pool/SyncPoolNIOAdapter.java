/*
 * Handles NIO events for pooled sockets. checkChannel decides whether an idle channel stays in the
 * pool: it polls the channel through the configured ISyncPoolPolling and destroys sockets that are
 * closed, idle too long or fail the poll. A read on a channel that is blocking, or not marked for
 * polling, closes that channel. close removes the socket from the creator and asks the creator to
 * refill to its minimum.
 */
package jex.resource.net.socket.sync.pool;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;

import jex.enums.JexState;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.listener.NIOAdapter;

public class SyncPoolNIOAdapter extends NIOAdapter {
	
	private static JexLogger LOG = JexLogFactory.getLogger(          SyncPoolNIOAdapter.class);
	protected SyncPoolSocketCreator _creator = null;
	private ISyncPoolPolling _polling = null;
	
	/**
	 * <pre>SyncPoolNIOAdapter</pre> 생성자
	 * @param socketCreator 풀클래스
	 * @param polling 설정된 경우 설정된 주기로 검색한다.
	 */
	public SyncPoolNIOAdapter(SyncPoolSocketCreator socketCreator,ISyncPoolPolling polling){
		_polling = polling;
		_creator = socketCreator;
	}
	
	/**
	 * <pre>getPollingClass</pre> polling class가져온다.
	 * @return
	 */
	public ISyncPoolPolling getPollingClass(){
		return _polling;
	}
	
	/**
	 * <pre>getCreator</pre> 생성자를 가져온다.
	 * @return SyncPoolSocketCreator
	 */
	public SyncPoolSocketCreator getCreator(){
		return _creator;
	}
	
	/**
	 * Returns true to keep the channel and false once the socket has been destroyed or the creator
	 * is TERMINATED; with no polling configured it only refreshes the access time.
	 */
	public boolean checkChannel(NIOChannel channel){
		
		if(getCreator().getState()==JexState.TERMINATED){
			return false;
		}
		
		if(_polling==null){
			channel.updateLastAccessTime();
			return true;
		}
		
		final long lCurrentTime = System.currentTimeMillis();
		SyncPoolSocket socket = null;
		getCreator().createMinSocket();
		
		try{
			socket = (SyncPoolSocket)channel.getObject();
			
			//소켓이 닫힌 경우는 소켓을 소멸시킨다.
			if(!socket.isConnected()){
				socket.destroy();
				return false;
			}else{
				
				//polling을 시작한다.
				if(getCreator().startPolling(socket)){
				
					//check polling time and core socket
					if(!(socket.isCoreSocket()==false && (lCurrentTime - socket.getLastAccessTime() ) > getCreator().getDurationTime())){
						if((lCurrentTime - socket.getLastPollingTime()) > getCreator().getPollingTime()){
							// Limits any blocking read the poll makes to 300 ms.
							socket.setSoTimeout(300);
							if(!_polling.polling(socket)){
								socket.destroy();
								return false;
							}else{
								socket.updatePollingTime();
							}
						}
					}else{
						socket.destroy();
						return false;
					}
					// Reached only when startPolling succeeded and the socket was kept; every
					// destroy path returns before this call.
					getCreator().endPolling(socket);
				}
			}
		}catch(Throwable t){
			if(LOG.isError()){
				LOG.error(t);
			}
			if(socket != null) socket.destroy();
			return false;
		}
		return true;
	}
	
	public void error(final ByteChannel sc, final Throwable t) {
		close(sc);
	}
	
	public void read(final ByteChannel sc) throws IOException {
		
		SocketChannel ch = getSocketChannel(sc);
		
		// Closes the channel unless it is non-blocking and the creator's polling reports it as
		// polled; a null polling always closes it.
		if(ch.isBlocking() || getCreator().getPolling()==null || (getCreator().getPolling()!=null && !getCreator().getPolling().isPolling(ch))){
			sc.close();
		}
	}
	
	public void close(ByteChannel channel) {
		if(channel instanceof NIOChannel){
			Object obj = ((NIOChannel)channel).getObject();
			if(obj instanceof SyncPoolSocket){
				getCreator().removeConnection((SyncPoolSocket)obj);
			}
			getCreator().createMinSocket();
		}
	}
	
	private SocketChannel getSocketChannel(ByteChannel ch) {
		if (ch instanceof SocketChannel) {
			return (SocketChannel) ch;
		} else if (ch instanceof NIOChannel) {
			return ((NIOChannel) ch).getSocketChannel();
		}
		return null;
	}
	
}
