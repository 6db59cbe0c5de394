package jex.resource.net.socket.async;

import java.io.IOException;

import jex.net.socket.JexHostInfo;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.resource.net.socket.JexSocketState;

/**
 *
 * {@link ASyncSocket}과 Server간에 데이터 송수신을 처리하는 Socket Adapter.
 * 하나의 Socket Adapter는 송신 Host와 수신 Host 한 쌍과 매핑된다.
 *
 */
public interface IASyncSocketAdapter {
	/** Socket의 상태를  초기화로 표시하기 위한 예약어 */
	public static int SOCKET_STATE_INIT = 0;
	/** Socket의 상태를  Connection으로 표시하기 위한 예약어 */
	public static int SOCKET_STATE_CONNECTION = 1;
	/** Socket의 상태를  Socket Close로 표시하기 위한 예약어 */
	public static int SOCKET_STATE_DISCONNECTION = 2;
	/** Socket의 상태를 destroy로 표시하기 위한 예약어 */
	public static int SOCKET_STATE_destroy = 3;
	/** Socket의 상태를 Error로 표시하기 위한 예약어 */
	public static int SOCKET_STATE_ERROR = 4;

	/**
	 * The creator assigns ids made of its own id plus the index. A creator "sock" with 4 hosts
	 * names its adapters "sock[0]" and "sock[1]".
	 */
	void setId(String id);
	String getId();
	String getUUId(byte[] buff);
	/**
	 * Same signature as IASyncSocketDataListener.handshake. The creator wires a listener to each
	 * adapter through setASyncSocketDataListener.
	 */
	boolean handshake(JexSocketReader reader, boolean send) throws IOException;
	/**
	 * The creator's destroy() calls destroy() on each adapter, not close().
	 */
	void close();
	/**
	 * Socket Adapter를 초기화 한다.
	 */
	void initiation();

	/**
	 * 송신에 사용할 {@link JexSocketReader}를 반환한다.
	 * 
	 * @return 송신용 {@link JexSocketReader}
	 * @throws IOException
	 */
	JexSocketReader getSendJexSocketReader() throws IOException;
	
	/**
	 * 송신에 사용하는 {@link JexSocketReader}를 닫는다.
	 */
	void closeSendSocketReader();

	/**
	 * Socket 설정 정보를 초기화한다.
	 * 
	 * @param config Socket 설정 정보 
	 */
	void setJexSocketConfig(JexSocketConfig config);

	/**
	 * 매핑된 송신 Server의 Host 정보를 초기화한다.
	 * 
	 * @param info Host 정보
	 */
	void setSendHostInfo(JexHostInfo info);
	/**
	 * 매핑된 송신 Server의 Host 정보를 반환한다.
	 * 
	 * @return Host 정보
	 */
	JexHostInfo getSendHostInfo();
	
	/**
	 * 매핑된 수신 Server의 Host 정보를 초기화한다.
	 * 
	 * @param info Host 정보
	 */
	void setReceiveHostInfo(JexHostInfo info);
	/**
	 * 매핑된 수신 Server의 Host 정보를 반환한다.
	 * 
	 * @return Host 정보
	 */
	JexHostInfo getReceiveHostInfo();
	
	
	/**
	 * 설정된 Socket 설정 정보를 반환한다.
	 * 
	 * @return Socket 설정 정보가 담긴 {@link JexSocketConfig}
	 */
	JexSocketConfig getJexSocketConfig();
	
	/**
	 * Socket으로 수신된 데이터를 처리하여 등록된 Socket에게 데이터를 전달한다.
	 * 
	 * @param buff 수신된 데이터
	 */
	void processData(byte[] buff);

	/**
	 * 수신 받을 데이터와 Socket을 등록한다.
	 * 
	 * @param socket 등록할 ASyncSocket. 
	 */
	void register(ASyncSocket socket);
	/**
	 * 등록된 데이터와 ASyncSocket을 등록 해제한다.
	 * 
	 * @param socket 등록해제할 ASyncSocket. 
	 */
	void unregister(ASyncSocket socket);

	void send(byte[] buff, ASyncSocket socket) throws IOException;

	/**
	 * 수신 받을 데이터를 큐잉할 {@link ASyncSocketDataPool}을 초기화 한다.
	 * 
	 * @param pool 데이터를 큐잉할 {@link ASyncSocketDataPool}
	 */
	void setSocketDataPool(ASyncSocketDataPool pool);
	/**
	 * 수신 받을 데이터를 큐잉하고 있는 {@link ASyncSocketDataPool}을 반환한다.
	 * 
	 * @return 데이터를 큐잉하고 있는 {@link ASyncSocketDataPool}
	 */
	ASyncSocketDataPool getSocketDataPool();

	/**
	 * 마지막 접근 시간을 조회한다.
	 * 
	 * @return 마지막 접근 시간
	 */
	long getLastaccessTime();

	/**
	 * Socket Adapter가 사용한 자원을 정리한다.
	 */
	void destroy();

	/**
	 * 매핑된 {@link IASyncSocketPolling} instance를 반환한다.
	 * 
	 * @return 매핑된 {@link IASyncSocketPolling} instance
	 */
	IASyncSocketPolling getASyncSocketPolling();
	/**
	 * 매핑할 {@link IASyncSocketPolling} instance를 설정한다.
	 * 
	 * @param polling 생성 {@link IASyncSocketPolling} instance
	 */
	void setASyncSocketPolling(IASyncSocketPolling polling);

	/**
	 * 매핑된 {@link IASyncSocketDataListener} instance를 반환한다.
	 * 
	 * @return 매핑된 {@link IASyncSocketDataListener} instance
	 */
	IASyncSocketDataListener getASyncSocketDataListener();
	/**
	 * 매핑할 {@link IASyncSocketDataListener} instance를 설정한다.
	 * 
	 * @param listener 생성 {@link IASyncSocketDataListener} instance
	 */	
	void setASyncSocketDataListener(IASyncSocketDataListener listener);
	
	/**
	 * Reports state as a JexSocketState. The int SOCKET_STATE_* constants above are implicitly
	 * public static final, as all interface fields are.
	 */
	JexSocketState getState();
}
