/*
 * Binds a channel to its host and config, and attaches itself to an NIOChannel so
 * AbstractASyncSocketAdapter.read can recover it from the channel.
 */
package jex.resource.net.socket.async;

import java.nio.channels.ByteChannel;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.JexHostInfo;
import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.ext.NIOReader;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;

public class ASyncSocketReader extends JexSocketReader{
	
	private static JexLogger LOG = JexLogFactory.getLogger(ASyncSocketReader.class);
	/**
	 * One NIOReader shared by all instances; if creating it throws, the error is only logged and
	 * getReader returns null.
	 */
	private static NIOReader _reader = null;
	
	public static NIOReader getReader(){
		return _reader;
	}
	static{
		try{
			_reader = new NIOReader(100);
		}catch(Throwable t){
			if(LOG.isError()){
				LOG.error(t);
			}
		}
	}
	
	private JexHostInfo _info = null;
	
	public ASyncSocketReader(JexHostInfo info, ByteChannel channel, JexSocketConfig config){
		super(channel);
		setJexSocketConfig(config);
		if(channel instanceof NIOChannel){
			((NIOChannel) channel).setObject(this);
		}
		_info = info;
	}
	
	public JexHostInfo getJexHostInfo(){
		return _info;
	}

}
