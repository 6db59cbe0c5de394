package jex.resource.net.socket.async;

import java.io.IOException;

import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;

/**
 * 송수신되는 데이터를 Event Listener 형태로 처리하는 인터페이스.<br>
 *
 */
public interface IASyncSocketDataListener {
	/**
	 * Socket Connection 시 Server와 Handshake를 수행한다.
	 * 
	 * @return Handshake에 성공하면 true, 실패하면 false.
	 */
	boolean handshake(JexSocketReader reader, boolean send) throws IOException;
	
	/**
	 * The creator calls this on every listener it wires, including one supplied as a ready
	 * instance. The default implementation reads the handshakeSend and handshakeReceive entries
	 * here.
	 */
	void setJexSocketConfig(JexSocketConfig config);
	/**
	 * Socket으로 수신되어 등록된 {@link ASyncSocket}에 할당된 데이터를 처리한다.
	 * 
	 * @param adapter 데이터를 수신한 Socket이 Mapping된 Socket Adapter
	 * @param socket 데이터를 전달받을 Socket
	 * @param receiveByte 수신된 데이터
	 */
	void processRegisteData(IASyncSocketAdapter adapter, ASyncSocket socket, byte[] receiveByte);
	
	/**
	 * 수신한 데이터중 Socket에 할당할 데이터가 아닌 경우 원하는 방식으로 처리한다.
	 * Error Log를 남기거나 관리자에게 email이나 메신저등을 보내는 방법등을 구현할 수 있다.
	 * 
	 * @param adapter 데이터를 수신한 Socket이 Mapping된 Socket Adapter
	 * @param receiveByte 수신된 데이터
	 */
	void processUnregisteData(IASyncSocketAdapter adapter, byte[] receiveByte);
	
	/**
	 * 사용한 자원을 회수한다.
	 */
	void destroy();
}
