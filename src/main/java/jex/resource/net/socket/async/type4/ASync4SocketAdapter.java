/*
 * Keeps two outbound connections per adapter, one for sending and one for receiving, each with its
 * own connect data, state and reader. connecting() asks NIOSocketConnectorManager to connect each
 * side that is neither connected nor connecting. success() registers the new socket, tags it with
 * its connect data and builds that side's reader. close() reads the tag to mark the right side
 * disconnected and then calls connecting() again. The two create…SocketReader methods hand out the
 * readers built by success() and throw while a side has none.
 */
package jex.resource.net.socket.async.type4;

import java.io.IOException;
import java.nio.channels.ByteChannel;

import jex.net.socket.nio.JexNIOSocket;
import jex.net.socket.nio.connector.INIOSocketConnectListener;
import jex.net.socket.nio.connector.NIOSocketConnectData;
import jex.net.socket.nio.connector.NIOSocketConnectorManager;
import jex.net.socket.nio.ext.NIOChannel;
import jex.net.socket.nio.listener.ICloseListener;
import jex.resource.net.socket.JexSocketState;
import jex.resource.net.socket.async.ASyncSocketReader;
import jex.resource.net.socket.async.AbstractASyncSocketAdapter;

public class ASync4SocketAdapter
  extends AbstractASyncSocketAdapter
  implements ICloseListener, INIOSocketConnectListener
{
  /**
   * Assigned only in success() and never cleared, so a reader from an earlier connection stays
   * here after a disconnect.
   */
  private ASyncSocketReader _readerSend = null;
  private ASyncSocketReader _readerReceive = null;
  
  /**
   * Null until connecting() runs; null counts as neither CONNECTED nor CONNECTING.
   */
  private JexSocketState _recState = null;
  private JexSocketState _sndState = null;
  
  public ASync4SocketAdapter() {}
  
  public void initiation() { connecting(); }
  
  public synchronized ASyncSocketReader createSendSocketReader()
    throws IOException
  {
    if (this._readerSend == null) {
      throw new IOException(getId() + ":" + getReceiveHostInfo().toString() + " Socket :" + this._sndState);
    }
    return this._readerSend;
  }
  
  public ASyncSocketReader createReceiveSocketReader()
    throws IOException
  {
    if (this._readerReceive == null) {
      throw new IOException(getId() + ":" + getReceiveHostInfo().toString() + " Socket :" + this._recState);
    }
    return this._readerReceive;
  }
  
  public JexSocketState getState()
  {
    // CONNECTED only when both sides are; otherwise the send state if it is not connected, else
    // the receive state. Example: send CONNECTED and receive CONNECTING gives CONNECTING.
    return (this._sndState == JexSocketState.CONNECTED) && (this._recState == JexSocketState.CONNECTED) ? JexSocketState.CONNECTED : this._sndState != JexSocketState.CONNECTED ? this._sndState : this._recState;
  }
  
  public void destroy()
  {
    // The getters create the connect data on demand, so destroy builds them even if no connect was
    // ever made.
    getSendConnectData().destroy();
    getRecieveConnectData().destroy();
    super.destroy();
    closeReceiveJexSocketReader();
  }
  
  public void closeSendSocketReader()
  {
    if ((this._readerSend != null) && (!this._readerSend.isClose())) {
      this._readerSend.close();
    }
  }
  
  public void closeReceiveJexSocketReader()
  {
    if ((this._readerReceive != null) && (!this._readerReceive.isClose())) {
      this._readerReceive.close();
    }
  }
  
  private NIOSocketConnectData _dataSend = null;
  private NIOSocketConnectData _dataReceive = null;
  
  /**
   * Created once and then compared by identity in success() and close() to tell the two sides
   * apart, so the instance must not be replaced.
   */
  protected NIOSocketConnectData getSendConnectData()
  {
    if (this._dataSend == null) {
      this._dataSend = new NIOSocketConnectData(getSendHostInfo(), ASyncSocketReader.getReader(), 0, this);
    }
    return this._dataSend;
  }
  
  protected NIOSocketConnectData getRecieveConnectData()
  {
    if (this._dataReceive == null) {
      this._dataReceive = new NIOSocketConnectData(getReceiveHostInfo(), ASyncSocketReader.getReader(), 0, this);
    }
    return this._dataReceive;
  }
  
  protected synchronized void connecting()
  {
    // Skipping a side that is CONNECTED or CONNECTING keeps the reconnect triggered by close()
    // from starting a second connect for the same side.
    if ((this._sndState != JexSocketState.CONNECTED) && (this._sndState != JexSocketState.CONNECTING)) {
      this._sndState = JexSocketState.CONNECTING;
      NIOSocketConnectorManager.connect(getSendConnectData());
    }
    if ((this._recState != JexSocketState.CONNECTED) && (this._recState != JexSocketState.CONNECTING)) {
      this._recState = JexSocketState.CONNECTING;
      NIOSocketConnectorManager.connect(getRecieveConnectData());
    }
  }
  
  public synchronized void close(ByteChannel channel)
  {
    if (!(channel instanceof NIOChannel)) {
      return;
    }
    if (!(((NIOChannel)channel).getNIOSocket() instanceof JexNIOSocket)) {
      return;
    }
    NIOChannel nioChannel = (NIOChannel)channel;
    JexNIOSocket socket = (JexNIOSocket)nioChannel.getNIOSocket();
    // getObject returns the connect data stored by success(), which identifies the side that
    // closed.
    if (socket.getObject() == getSendConnectData()) {
      this._sndState = JexSocketState.DISCONNECTION;
    }
    if (socket.getObject() == getRecieveConnectData()) {
      this._recState = JexSocketState.DISCONNECTION;
    }
    connecting();
  }
  
  protected ASyncSocketReader createSocketReaderImpl(JexNIOSocket nioSocket)
  {
    nioSocket.setReadListener(this);
    nioSocket.setCloseListener(this);
    // Polling is switched on only for a send polling time above 1; with 1 or less, no polling
    // listener is set.
    if ((getASyncSocketPolling() != null) && (getASyncSocketPolling().getSendPollingTime() > 1))
    {
      nioSocket.setPollingTime(getASyncSocketPolling().getSendPollingTime());
      nioSocket.setPollingListener(this);
    }
    return new ASyncSocketReader(((NIOSocketConnectData)nioSocket.getObject()).getHostInfo(), nioSocket.getJexChannel(), getJexSocketConfig());
  }
  
  public void success(JexNIOSocket socket, NIOSocketConnectData data)
    throws IOException
  {
    try
    {
      // A failure here is logged and rethrown unchecked, before any reader is built, so that side
      // stays CONNECTING.
      socket.registration();
      socket.setObject(data);
    }
    catch (Throwable t)
    {
      if (LOG.isError()) {
        LOG.error(t);
      }
      throw new RuntimeException(t);
    }
    // Connect data matching neither side leaves both readers and states unchanged.
    if (data == getSendConnectData())
    {
      this._readerSend = createSocketReaderImpl(socket);
      this._sndState = JexSocketState.CONNECTED;
    }
    else if (data == getRecieveConnectData())
    {
      this._readerReceive = createSocketReaderImpl(socket);
      this._recState = JexSocketState.CONNECTED;
    }
  }
  
  /**
   * Both callbacks leave the side's state at CONNECTING, so later connecting() calls skip that
   * side.
   */
  public void error(Throwable t, NIOSocketConnectData data) {}
  
  public void faild(NIOSocketConnectData data) {}
}
