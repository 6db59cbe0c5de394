/*
 * Checks a pooled socket by writing configured bytes and comparing the reply with expected bytes.
 * initiation reads the send text and the expected reply, and the reply defaults to the send text
 * when only that is given. With no send text configured, polling reports every socket as healthy.
 */
package jex.resource.net.socket.sync.pool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ByteChannel;
import java.util.Arrays;
import java.util.Map;

import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.net.socket.JexResourceSocket;
import jex.util.StreamUtil;

public class SyncPoolSocketDefaultPolling implements ISyncPoolPolling {
	
	private static JexLogger LOG = JexLogFactory.getLogger(SyncPoolSocketDefaultPolling.class);
	
	
	public static final String KEY_POLLING_SEND_KEY = "polling_send_data";
	public static final String KEY_POLLING_RECEIVE_KEY = "polling_receive_data";

	private String _strPollingSend = null;
	private String _strPollingReceive = null;
	
	private byte[] _baSend = null;
	private byte[] _baRec = null;

	private int _nRecieveLength = 0;

	
	public void initiation(Map<String, Object> _config) {
		Object obj = _config.get(KEY_POLLING_SEND_KEY);
		// The reply is read only when send text exists; both are converted with the platform
		// default charset, and the expected length fixes how many bytes polling reads.
		if (obj != null) {

			_strPollingSend = obj.toString();
			_baSend			= _strPollingSend.getBytes();

			obj = _config.get(KEY_POLLING_RECEIVE_KEY);
			if (obj != null) {
				_strPollingReceive = obj.toString();
			} else {
				_strPollingReceive = _strPollingSend;
			}
			_baRec			= _strPollingReceive.getBytes();

			_nRecieveLength = _baRec.length;
		}
	}

	public boolean polling(JexResourceSocket socket) throws IOException {

		if (_baSend == null) {
			return true;
		}
		
		
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();

		out.write(_baSend);
		out.flush();
		// Reads a reply of the expected length and compares it byte for byte; a mismatch is logged
		// with both texts and reported as false.
		byte[] buffRec	= StreamUtil.loadByte(in, _nRecieveLength);
		
		if (!Arrays.equals(_baRec, buffRec)) {
			if (LOG.isInfo()) {
				LOG.info(new Object[] { "Polling Error :: " , _strPollingReceive , "::", new String(buffRec)	});
			}
			return false;
		}

		return true;
	}

	
	/**
	 * Channel-based checking is not done here and always reports false.
	 */
	public boolean isPolling(ByteChannel channel) throws IOException {
		
		return false;
	}
}
