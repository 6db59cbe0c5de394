package jex.resource.net.socket.async;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketReader;
import jex.util.StringUtil;

/**
 * IASyncSocketDataListener의 기본 구현 Class로 Receive된 데이터를 그대로 ASyncSocket에 전달한다.
 * 
 */
public class DefaultASyncSocketDataListener implements IASyncSocketDataListener {
	/** 정상 로그를 출력하는 LOG */
	protected static JexLogger LOG = JexLogFactory.getLogger(AbstractASyncSocketAdapter.class);
	/** 예외 로그를 출력하는 LOG */
	protected static JexLogger LOG_ERR = JexLogFactory.getLogger("async_error", AbstractASyncSocketAdapter.class);
	/** Host 정보와 관련한 Protocol 정보. */
	private JexSocketConfig _config = null;
	/** Send Handshake를 위하여 송신하는 데이터 */
	private byte[] _buffHandshakeSend = null;
	/** Receive Handshake를 위하여 수신된 데이터를 확인하기 위한 데이터 */
	private byte[] _buffHandshakeReceive = null;

	/**
	 * {@inheritDoc}<br>
	 * {@link ASyncSocket}의 {@link ASyncSocket#setReciveData(byte[])}를 호출한다.
	 */
	public void processRegisteData(IASyncSocketAdapter adapter, ASyncSocket socket, byte[] receiveByte) {
		// Registered data is handed to the socket unchanged.
		socket.setReciveData(receiveByte);
	}

	/**
	 * {@inheritDoc}<br>
	 * 수신된 데이터를 로그로 출력한다.
	 */
	public void processUnregisteData(IASyncSocketAdapter adapter, byte[] receiveByte) {
		// Data that no registered socket claims is only dumped to the "async_error" log at info
		// level. Nothing else receives it.
		if(LOG_ERR.isInfo()) LOG_ERR.info(StringUtil.setMessageDump(new StringBuilder().append("unregisteData [").append(adapter.getReceiveHostInfo()).append("] uuid : ").append(getUUId(receiveByte)).toString(), receiveByte, new Date(), false));
	}
	
	/**
	 * {@link JexSocketConfig#toTRXUUId(byte[])}를 호출하여 UUID를 생성한다.
	 */
	public String getUUId(byte[] buff) {
		// _config must already be set by setJexSocketConfig. It is null before that.
		return getJexSocketConfig().toTRXUUId(buff);
	}

	/**
	 * {@inheritDoc}<br>
	 * 설정된 {@link JexSocketConfig}에서 Send Handshake를 확인할 Key값인 handshakeSend,  Receive Handshake를 확인할 Key값인 handshakeReceive에 매핑된 데이터를 가져와 멤버변수에 저장한다.
	 */
	public void setJexSocketConfig(JexSocketConfig config) {
		_config = config;
		
		// With no config or no config map, both handshake buffers keep their earlier values, which
		// start as null.
		if(getJexSocketConfig() != null && getJexSocketConfig().getConfig() != null) {
			// The config value must be a String, or the cast throws. A missing key leaves the send
			// handshake off.
			String strTmp = (String)getJexSocketConfig().getConfig().get("handshakeSend");
			// getBytes() uses the platform default charset, so the bytes of non-ASCII handshake
			// text depend on the platform.
			if(strTmp != null) _buffHandshakeSend = strTmp.getBytes();
			if(LOG.isDebug()) {
				LOG.debug(new StringBuilder().append(getJexSocketConfig().getId()).append(":Send Handshake :: [").append(strTmp).append("]").toString());
			}
			
			strTmp = (String)getJexSocketConfig().getConfig().get("handshakeReceive");
			if(strTmp != null) _buffHandshakeReceive = strTmp.getBytes();
			if(LOG.isDebug()) {
				LOG.debug(new StringBuilder().append(getJexSocketConfig().getId()).append(":Receive Handshake :: [").append(strTmp).append("]").toString());
			}
		}
	}
	
	/**
	 * 설정된 Socket 설정 정보를 반환한다.
	 * 
	 * @return 설정된 {@link JexSocketConfig}
	 */
	public JexSocketConfig getJexSocketConfig() {
		return _config;
	}

	/**
	 * {@inheritDoc}<br>
	 * {@link #getHandshakeSend()}로 반환된 데이터가 있을 경우  {@link JexSocketReader#send(byte[])}를 호출하여 데이터를 송신한다.<br>
	 * {@link #getHandshakeReceive()}로 반환된 데이터가 있을 경우  {@link JexSocketReader#read(int)}를 호출하여 데이터를 수신한다.<br>
	 * {@link JexSocketReader#read(int)}로 수신된 데이터와 {@link #getHandshakeReceive()}에서 반환된 데이터가 같을경우 true를 반환한다.
	 * 
	 * @return Handshake성공할 경우 true, 실패할경우 false
	 */
	public boolean handshake(JexSocketReader reader, boolean send) throws IOException {
		// The send flag is not consulted here. The configured send bytes go out whenever they are
		// present.
		if(getHandshakeSend() != null) {
			if(LOG.isDebug()) LOG.debug(StringUtil.setMessageDump(new StringBuilder().append("Handshake:SND:").append(reader.getSocket()).toString(), getHandshakeSend(), new Date()));
			reader.send(getHandshakeSend());
		}
		if(getHandshakeReceive() != null) {
			// Reads exactly as many bytes as expected. If "OK" is configured, read(2) is called
			// and both bytes must match, or the method returns false.
			byte[] buff = reader.read(getHandshakeReceive().length);
			if(LOG.isDebug()) LOG.debug(StringUtil.setMessageDump(new StringBuilder().append("Handshake:RCV:").append(reader.getSocket()).toString(), buff, new Date()));
			return Arrays.equals(buff, getHandshakeReceive());
		} else {
			// Without a receive handshake the call succeeds, even if only the send side ran.
			return true;
		}
	}
	
	/**
	 * Server와 Handshake를 위하여 송신할 데이터를 반환한다.
	 * Handshake 데이터를 발송하지 않으려면 null을 반환한다.
	 * 
	 * @return Handshake를 위하여 송신할 데이터.
	 * 	null일 경우 Handshake 데이터를 송신하지 않는다.
	 */
	protected byte[] getHandshakeSend() {
		return _buffHandshakeSend;
	}
	/**
	 * Server와 Handshake를 위하여 수신할 데이터를 반환한다.
	 * Handshake 데이터를 수신하지 않으려면 null을 반환한다.
	 * 
	 * @return Handshake를 위하여 수신할 데이터.
	 * 	null일 경우 Handshake 데이터를 수신하지 않는다.
	 */
	protected byte[] getHandshakeReceive() {
		return _buffHandshakeReceive;
	}
	
	/**
	 * {@inheritDoc}<br>
	 * 특별히 사용한 자원이 없음으로 아무 로직도 구현이 되어 있지 않는다.
	 */
	public void destroy() {
	}
}
