/*
 * Wraps a pooled socket's input stream so that reads, skip, available and reset first check that
 * the socket is in a usable state. Any IOException marks the socket through processException
 * before it is rethrown. close hands control to the socket's own close, while destroy closes the
 * wrapped stream.
 */
package jex.resource.net.socket.sync.pool;

import java.io.IOException;
import java.io.InputStream;

/**
 * jex Input stream wrapper class  
 */
public class SyncPoolInputStream extends InputStream {
	
	private SyncPoolSocket _socket; 
	private InputStream _input;
	
	public SyncPoolInputStream(SyncPoolSocket socket,InputStream input){
		_input = input;
		_socket = socket;
	}
	
	protected InputStream getInputStream(){
		return _input;
	}
	
	@Override
	public int read() throws IOException {
		try {
			_socket.checkState();
			return _input.read();
		} catch (IOException e) {
			exceptionCheck(e);
			throw e;
		}
	}
	
	public int read(byte b[]) throws IOException {
		// Routed through the three-argument read so the state check and exception marking apply in
		// one place.
		return read(b,0,b.length);
	}

	public int read(byte b[], int off, int len) throws IOException {
		try {
			_socket.checkState();
			return _input.read(b,off,len);
		} catch (IOException e) {
			exceptionCheck(e);
			throw e;
		}
	}
	
	@Override
	public long skip(long n) throws IOException{
		try {
			_socket.checkState();
			return _input.skip(n);
		} catch (IOException e) {
			exceptionCheck(e);
			throw e;
		}	
	}
	
	@Override
	public int available() throws IOException{
		try {
			_socket.checkState();
			return _input.available();
		} catch (IOException e) {
			exceptionCheck(e);
			throw e;
		}		
	}
	
	public void mark(int readlimit){
		_input.mark(readlimit);
	}
	
	public void reset()throws IOException{
		try {
			_socket.checkState();
			_input.reset();
		} catch (IOException e) {
			exceptionCheck(e);
			throw e;
		}		
	}
	
	@Override
	public boolean markSupported() {
		return _input.markSupported();
	}   
	
	protected void exceptionCheck(Exception e){
		_socket.processException(e);
	}
	
	public void destroy()throws IOException{
		if(_input!=null)_input.close();
	}
	
	/**
	 * The wrapped stream is left open here; SyncPoolSocket.close may return the socket to the pool
	 * instead of closing it.
	 */
	public void close()throws IOException{
		_socket.close();
	}
	
}
