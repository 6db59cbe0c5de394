/*
 * Wraps a pooled socket's output stream so each write and flush first checks the socket state. On
 * an IOException it marks the socket before rethrowing. close defers to the socket, and destroy
 * closes the wrapped stream.
 */
package jex.resource.net.socket.sync.pool;

import java.io.IOException;
import java.io.OutputStream;

/**
 * jex output stream  
 */
public class SyncPoolOutputStream extends OutputStream{

	private SyncPoolSocket _socket;
	private OutputStream _output;
	
	protected SyncPoolOutputStream(SyncPoolSocket socket, OutputStream out){
		_socket = socket;
		_output = out;
	}
	
	protected OutputStream getOutputStream(){
		return _output;
	}
	
	@Override
	public void write(int b) throws IOException {
		try {
			_socket.checkState();
			_output.write(b);
		} catch (IOException e) {
			processException(e);
			throw e;
		}
	}
	
	@Override
	public void write(byte b[], int off, int len) throws IOException {
		try {
			_socket.checkState();
			_output.write(b,off,len);
		} catch (IOException e) {
			processException(e);
			throw e;
		}		
	}
	
	@Override
	public void flush() throws IOException {
		try {
			_socket.checkState();
			_output.flush();
		} catch (IOException e) {
			processException(e);
			throw e;
		}	
	}
	
	public void destroy()throws IOException{
		if(_output!=null)_output.close();
	}
	
	/**
	 * Leaves the wrapped stream open so SyncPoolSocket.close can put the socket back in the pool.
	 */
	public void close()throws IOException{
		_socket.close();
	}
	
	protected void processException(Throwable t){
		_socket.processException(t);
	}
	
}
