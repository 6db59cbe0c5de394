/*
 * Switches polling to a respond-only mode: a received buffer equal to the expected heartbeat is
 * answered by writing the send heartbeat back, and checkPolling always returns false instead of
 * sending.
 */
package jex.resource.net.socket.async.polling;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.Arrays;

import jex.util.StreamUtil;

public class DefaultASyncSocketPolling2 extends DefaultASyncSocketPolling {

	/**
	 * data 가 polling 인지를 검사함. 
	 */
	@Override
	public boolean isPollingData(ByteChannel channel, byte[] buff) throws IOException {
		if (Arrays.equals(buff, this.getReceivePollingData())) {
			StreamUtil.writeChannel(channel, this.getSendPollingData());
			return true;
		}
		return false;
	} 

	/**
	 * polling data를 전송함.
	 */
	@Override
	public boolean checkPolling(ByteChannel channel) throws IOException {
		return false;
	}
}
