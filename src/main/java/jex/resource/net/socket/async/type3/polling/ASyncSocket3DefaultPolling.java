/*
 * Runs a polling handshake on a byte channel. checkPolling writes the send-polling bytes as a
 * request and marks it outstanding, and isPollingData sorts each incoming buffer into one of three
 * cases. A buffer equal to the receive-polling bytes is an answer and clears the mark. A buffer
 * equal to the send-polling bytes is the peer's request, answered by writing the receive-polling
 * bytes back. Both paths share the one flag, so a second checkPolling with no answer in between
 * returns false.
 */
package jex.resource.net.socket.async.type3.polling;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.util.Arrays;

import jex.net.socket.nio.IJexNIOSocket;
import jex.net.socket.nio.ext.NIOChannel;
import jex.resource.net.socket.async.polling.DefaultASyncSocketPolling;
import jex.util.StreamUtil;

public class ASyncSocket3DefaultPolling
  extends DefaultASyncSocketPolling
{
  /**
   * True from the moment checkPolling writes a request until either kind of polling buffer arrives
   * or the next checkPolling finds it still set.
   */
  private boolean _bSendPolling = false;
  
  public ASyncSocket3DefaultPolling() {}
  
  public boolean isPollingData(ByteChannel channel, byte[] buff)
    throws IOException
  {
    if (isReceivePollingData(buff))
    {
      if (LOG.isInfo()) {
        LOG.info(new Object[] { "Polling 응답 수신 ", channel, "[", new String(buff), "]" });
      }
      this._bSendPolling = false;
      return true;
    }
    if (isSendPollingData(buff))
    {
      this._bSendPolling = false;
      // The parameter is reused to hold the reply; when no receive-polling bytes are configured
      // nothing is written, but the buffer is still reported as polling data.
      buff = getReceivePollingData();
      if (buff != null)
      {
        if (LOG.isInfo()) {
          LOG.info(new Object[] { "Polling 응답 전송 ", channel, "[", new String(buff), "]" });
        }
        StreamUtil.writeChannel(channel, buff);
      }
      return true;
    }
    return false;
  }
  
  protected boolean isReceivePollingData(byte[] buff)
  {
    // Arrays.equals treats two null arrays as equal, so a null buffer matches when no
    // receive-polling bytes are configured.
    return Arrays.equals(buff, getReceivePollingData());
  }
  
  protected boolean isSendPollingData(byte[] buff)
  {
    return Arrays.equals(buff, getSendPollingData());
  }
  
  protected IJexNIOSocket getNIOSocket(ByteChannel channel)
  {
    if ((channel instanceof NIOChannel))
    {
      return ((NIOChannel)channel).getNIOSocket();
    }
    return null;
  }
  
  public boolean checkPolling(ByteChannel channel)
    throws IOException
  {
    if (getNIOSocket(channel) != null)
    {
      byte[] buff = getSendPollingData();
      if (buff != null)
      {
        // Example: the first call writes the request and returns true; a second call with no
        // answer in between clears the flag and returns false; the third call sends again.
        if (!this._bSendPolling)
        {
          this._bSendPolling = true;
          if (LOG.isInfo()) {
            LOG.info(new Object[] { "Polling 요청 전송 ", channel, "[", new String(buff), "]" });
          }
          StreamUtil.writeChannel(channel, buff);
          return true;
        }
        // the previous polling request got no answer
        this._bSendPolling = false;
        return false;
      }
    }
    // Channels that are not an NIOChannel, and setups with no send-polling bytes, always pass the
    // check.
    return true;
  }
}
