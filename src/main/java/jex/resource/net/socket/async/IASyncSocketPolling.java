package jex.resource.net.socket.async;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.Map;

/**
 * Mapping된 Socket Adapter가 일정한 시간주기로 Server와 Polling 데이터를 송수신하기 위한 인터페이스.
 *
 */
public interface IASyncSocketPolling {

	/**
	 * Polling에 사용할 설정 정보를 초기화한다.
	 * 
	 * @param attribute 설정 정보.
	 */
	void setAttribute(Map<?, ?> attribute);
	
	/**
	 * {@link IASyncSocketPolling}을 호출한 {@link IASyncSocketAdapter}를 초기화한다.
	 * 
	 * @param adapter 호출자 ASyncSocketAdapter.
	 */
	void setASyncSocketAdapter(IASyncSocketAdapter adapter);
	
	/**
	 * 초기화 작업을 수행한다.
	 */
	void initiation();
	
	/**
	 * Mapping된 Socket에게 전송할 Polling 데이터인지 확인한다.
	 * 
	 * @param sendChannel socket의 outstream Channel
	 * @param sendData 송신할 데이터
	 * @return Polling 데이터라면 true
	 */
	boolean isPollingData(ByteChannel sendChannel, byte[] sendData) throws IOException;

	/**
	 * 매핑된 Channel의 Polling 상태를 확인한다.
	 * 
	 * @param channel 확인할 Channel.
	 * @return 확인 결과
	 */
	boolean checkPolling(ByteChannel channel) throws IOException;
	
	/**
	 * 설정된 송신 Polling 시간을 ms 단위로 반환한다.
	 * 
	 * @return 설정된 송신 Polling 시간
	 */
	int getSendPollingTime();
	
	/**
	 * 설정된 수신 Polling 시간을 ms 단위로 반환한다.
	 * 
	 * @return 설정된 수신 Polling 시간
	 */
	int getReceivePollingTime();
}
