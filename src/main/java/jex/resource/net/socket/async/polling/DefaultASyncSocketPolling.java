/*
 * Holds the heartbeat settings for one async socket adapter and runs a send-then-await heartbeat.
 * initiation reads the map given to setAttribute. It encodes the outgoing and expected incoming
 * heartbeat strings into byte arrays with the configured charsets and parses the polling
 * intervals. checkPolling writes the outgoing heartbeat and marks it outstanding, and
 * isPollingData clears that mark when a received buffer equals the expected reply. If checkPolling
 * runs again before a matching reply arrives, it returns false instead of sending. The charset
 * getters read the map directly, so setAttribute must be called before them.
 */
package jex.resource.net.socket.async.polling;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.Arrays;
import java.util.Map;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.async.IASyncSocketAdapter;
import jex.resource.net.socket.async.IASyncSocketPolling;
import jex.util.JexUtil;
import jex.util.StreamUtil;
import jex.util.StringUtil;

public class DefaultASyncSocketPolling implements IASyncSocketPolling {
	
	protected JexLogger LOG = JexLogFactory.getLogger(DefaultASyncSocketPolling.class);
	
	protected Map<?, ?> _att = null;
	protected IASyncSocketAdapter _adapter = null;
	protected byte[] _buffSendData = null;
	protected byte[] _buffRecieveData = null;
	protected int _nSndPollingTime = 0;
	protected int _nRcvPollingTime = 0;
	/**
	 * True while a sent heartbeat awaits its matching reply; checkPolling sets it and
	 * isPollingData clears it.
	 */
	protected boolean _bSendPolling = false;
	
	/**
	 * JexASyncSocketPollingAdpaterConfig 설정 
	 */
	public void setAttribute(Map<?, ?> att) {
		this._att = att;
	}
	
	public Map<?, ?> getAttribute() {
		return this._att;
	}

	/**
	 * polling 하기 위한 adapter 설정 
	 */
	public void setASyncSocketAdapter(IASyncSocketAdapter adapter) {
		this._adapter = adapter;
		// Registers this object back on the adapter so both sides reference each other, so adapter
		// must not be null.
		this._adapter.setASyncSocketPolling(this);
	}
	
	/**
	 * polling처리 대상 adapter
	 */
	public IASyncSocketAdapter getJexASyncSocketAdapter() {
		return this._adapter;
	}
	
	/**
	 * 초기화함 
	 */
	public void initiation() {
		if (this.getAttribute() != null) {
			// polling 사용 BEGIN ----------
			String strTmp = null;
			
			strTmp = (String)this.getAttribute().get("pollingSendData");
			if (strTmp != null) {
				// If the charset name is unsupported, getBytes throws and the catch below encodes
				// the string with the platform default charset instead.
				try {
					if (this.getSendCharset() != null) {
						this._buffSendData = strTmp.getBytes(this.getSendCharset());
					} else {
						this._buffSendData = strTmp.getBytes();
					}
				} catch (Throwable t) {
					if (LOG.isError()) {
						LOG.error(new Object[]{this.getSendCharset(), ":", t});
					}
					this._buffSendData = strTmp.getBytes();
				}
			}
			
			strTmp = (String)this.getAttribute().get("pollingReceiveData");
			if (strTmp != null) {
				try {
					if (this.getReceiveCharset() != null) {
						this._buffRecieveData = strTmp.getBytes(this.getReceiveCharset());
					} else {
						this._buffRecieveData = strTmp.getBytes();
					}
				} catch (Throwable t) {
					if (LOG.isError()) {
						LOG.error(new Object[]{this.getReceiveCharset(), ":", t});
					}
					this._buffRecieveData = strTmp.getBytes();
				}
			}
			
			// pollingTime sets both intervals, and the more specific sendPollingTime and
			// receivePollingTime read afterwards override it. A non-numeric value becomes -1 and
			// absent keys leave 0. Example: pollingTime=30 and receivePollingTime=60 give send 30
			// and receive 60.
			strTmp = (String)this.getAttribute().get("pollingTime");
			if (!StringUtil.isBlank(strTmp)) {
				this._nSndPollingTime = JexUtil.toInt(strTmp, -1);
				this._nRcvPollingTime = JexUtil.toInt(strTmp, -1);
			}
			
			strTmp = (String)this.getAttribute().get("sendPollingTime");
			if (!StringUtil.isBlank(strTmp)) {
				this._nSndPollingTime = JexUtil.toInt(strTmp, -1);
			}
			
			strTmp = (String)this.getAttribute().get("receivePollingTime");
			if (!StringUtil.isBlank(strTmp)) {
				this._nRcvPollingTime = JexUtil.toInt(strTmp, -1);
			}
			// polling 사용 END ----------
		}
	}
	
	/**
	 * charset 조회
	 */
	public String getSendCharset() {
		// Returns the first non-blank value among serverCharset, charset and charSet, trimmed, or
		// null if none is set.
		String strTmp = null;
		
		strTmp = (String)this.getAttribute().get("serverCharset");
		if (!StringUtil.isBlank(strTmp)) {
			return strTmp.trim(); 
		}
		
		strTmp = (String)this.getAttribute().get("charset");
		if (!StringUtil.isBlank(strTmp)) {
			return strTmp.trim(); 
		}
		
		strTmp = (String)this.getAttribute().get("charSet");
		if (!StringUtil.isBlank(strTmp)) {
			return strTmp.trim(); 
		}
		
		return null;
	}

	/**
	 * Same lookup order as getSendCharset, but clientCharset is checked first.
	 */
	public String getReceiveCharset() {
		String strTmp = null;
		
		strTmp = (String)this.getAttribute().get("clientCharset");
		if (!StringUtil.isBlank(strTmp)) {
			return strTmp.trim(); 
		}
		
		strTmp = (String)this.getAttribute().get("charset");
		if (!StringUtil.isBlank(strTmp)) {
			return strTmp.trim(); 
		}
		
		strTmp = (String)this.getAttribute().get("charSet");
		if (!StringUtil.isBlank(strTmp)) {
			return strTmp.trim(); 
		}
		
		return null;
	}
	
	/**
	 * send polling 데이터 반환 
	 */
	public byte[] getSendPollingData() {
		return this._buffSendData;
	}
	
	/**
	 * receive polling 데이터 반환 
	 */
	public byte[] getReceivePollingData() {
		return this._buffRecieveData;
	}
	
	/**
	 * data 가 polling 인지를 검사함. 
	 */
	public boolean isPollingData(ByteChannel channel, byte[] buff) throws IOException {
		// Arrays.equals is also true when both arrays are null, so a null buff matches when no
		// pollingReceiveData was configured.
		if (Arrays.equals(buff, this.getReceivePollingData())) {
			this._bSendPolling = false;
			return true;
		}
		return false;
	} 

	/**
	 * polling data를 전송함.<br/>
	 * 보낸 polling 데이터에 대한 응답을 2번 이상 기다릴 시에는 더이상 polling을 보내지 않고 현재 세션을 close 시키도록 함. 
	 */
	public boolean checkPolling(ByteChannel channel) throws IOException {
		// polling data 전송 
		if (this.getSendPollingData() != null) {
			// polling data를 2번 보냈다면 현재 세션을 종료함. 
			if (this._bSendPolling) {
				// The previous heartbeat is still unanswered, so the flag is reset and false tells
				// the caller to stop; a further call would send again.
				this._bSendPolling = false;
				return false;
			}
			this._bSendPolling = true;
			StreamUtil.writeChannel(channel, this.getSendPollingData());
		}
		// With no send data configured nothing is written and the check always passes.
		return true;
	}
	
	
	public int getSendPollingTime() {
		return this._nSndPollingTime;
	}
	
	public int getReceivePollingTime() {
		return this._nRcvPollingTime;
	}
	
}
