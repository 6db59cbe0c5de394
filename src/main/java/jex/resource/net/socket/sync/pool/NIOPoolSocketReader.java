/*
 * Registers channels with the NIO reader, but registers a pooled socket only if its lock can be
 * taken and the socket is idle; a busy or locked socket is skipped and still reported as
 * registered.
 */
package jex.resource.net.socket.sync.pool;

import java.io.IOException;
import java.nio.channels.Selector;

import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.ext.NIOReader;

public class NIOPoolSocketReader extends NIOReader {
	
	public NIOPoolSocketReader()throws IOException{
			super(2);
	}
	
	protected boolean registerChannel(NIOChannel channel) {
		if(channel.getObject() instanceof SyncPoolSocket){
			SyncPoolSocket socket = (SyncPoolSocket)channel.getObject();
			// getLock returns false instead of waiting when the lock is held, so a socket in use
			// never stalls the reader.
			boolean bLock = socket.getLock();
			if(bLock && socket.isIde()){
				try{
					return super.registerChannel(channel);
				}finally{
					socket.unLock();
				}
			}else{
				if(bLock) socket.unLock();
				return true;
			}
		}else{
			return super.registerChannel(channel);
		}
	}
	
	@Override
	public Selector getSelector() {
		return super.getSelector();
	}
	
}
