/*
 * A resource socket for request/reply exchanges with one host. init chooses the transport: a push
 * transaction whose data carries an ISyncSocketCallback gets a JexNIOSocket wired to a
 * SyncNIOListener, which reads the reply asynchronously. Any other case gets a blocking
 * java.net.Socket. Sending, loading and timeout handling then branch on whether the NIO socket is
 * set, so they rely on init having run. The timeout field serves as the blocking socket's read
 * timeout and as the NIO socket's polling time.
 */
package jex.resource.net.socket.sync;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import jex.data.JexData;
import jex.exception.JexException;
import jex.net.socket.JexHostInfo;
import jex.net.socket.nio.JexNIOSocket;
import jex.net.socket.nio.ext.NIOReader;
import jex.resource.net.socket.JexResourceSocket;
import jex.util.JexTRUtil;
import jex.util.StreamUtil;

public class SyncSocket
  extends JexResourceSocket
{
  public static final String KEY_PARSER = "parser";
  private JexHostInfo _hostInfo = null;
  private SyncSocketCreator _creator = null;
  
  /**
   * Zero means no read timeout and no polling time.
   */
  private int _nTimeOut = 0;
  private long _lSendTime = 0L;
  private JexNIOSocket _nioSocket = null;
  
  private SyncNIOListener _nioListener = null;
  
  protected SyncSocket()
    throws UnknownHostException, IOException
  {}
  
  protected SyncSocket(JexHostInfo hostInfo)
    throws UnknownHostException, IOException
  {
    this(null, hostInfo);
  }
  
  protected SyncSocket(SyncSocketCreator creator, JexHostInfo hostInfo) throws UnknownHostException, IOException
  {
    super(null, null, null);
    
    this._creator = creator;
    this._hostInfo = hostInfo;
  }
  
  protected JexHostInfo getHostInfo() { return this._hostInfo; }
  
  protected SyncSocketCreator getSocketCreator() {
    return this._creator;
  }
  
  private NIOReader getSocketReader() throws IOException {
    return getSocketCreator().getSocketReader();
  }
  
  public void init(JexData data)
    throws JexException
  {
    super.init(data);

    // push transactions with a callback use an NIO socket, others a plain blocking socket
    if ((isPushTransaction()) && (data != null) && ((data.getAttribute("@NIO_CALL_BACK") instanceof ISyncSocketCallback)))
    {
      try
      {
        this._nioListener = new SyncNIOListener(this, data, (ISyncSocketCallback)data.getAttribute("@NIO_CALL_BACK"));

        // The reader comes from the creator and is shared by every socket it creates.
        this._nioSocket = new JexNIOSocket(getSocketReader(), this._hostInfo);
        this._nioSocket.setObject(this);
        this._nioSocket.setReadListener(this._nioListener);
        this._nioSocket.setPollingListener(this._nioListener);
        this._nioSocket.setCloseListener(this._nioListener);
        this._nioSocket.setErrorListener(this._nioListener);
        // getSoTimeout reads only the field, so a timeout set before init still applies here.
        if (getSoTimeout() > 0)
        {
          this._nioSocket.setPollingTime(getSoTimeout());
        }

        this._nioSocket.connect(true);
      }
      catch (IOException e)
      {
        throw new JexException(e);
      }
    }
    else
    {
      try
      {
        // An unconnected Socket may already exist, because the overridden getSocket creates one on
        // demand; it is connected here rather than replaced.
        Socket socket = super.getSocket();
        if (socket == null)
        {
          socket = new Socket(getHostInfo().getHostIP(), getHostInfo().getHostPort());
          setSocket(socket);
        }
        else {
          socket.connect(new InetSocketAddress(getHostInfo().getHostIP(), getHostInfo().getHostPort()));
        }
        if (getSoTimeout() != 0)
          socket.setSoTimeout(getSoTimeout());
      }
      catch (Throwable t) {
        throw new JexException(t);
      }
    }
  }
  
  public long getSendTime() { return this._lSendTime; }
  
  protected void sendTransactionImpl(byte[] buff)
    throws IOException
  {
    // The send time is recorded before the write, so it is set even when the write fails.
    this._lSendTime = System.currentTimeMillis();
    if (getNIOSocket() == null) {
      getOutputStream().write(buff);
      getOutputStream().flush();
    }
    else {
      StreamUtil.writeChannel(getNIOSocket().getJexChannel(), buff);
    }
  }
  
  public int getSoTimeout() { return this._nTimeOut; }
  
  /**
   * Applies the value to whichever transport exists; with neither, it is only stored for init to
   * use.
   */
  public void setSoTimeout(int timeout)
    throws SocketException
  {
    this._nTimeOut = timeout;
    if (hasSocket()) {
      getSocket().setSoTimeout(timeout);
    } else if (getNIOSocket() != null) {
      getNIOSocket().setPollingTime(timeout);
    }
  }
  
  /**
   * Never returns null: when none is held, an unconnected Socket is created and stored.
   */
  protected Socket getSocket() {
    if (super.getSocket() == null) {
      super.setSocket(new Socket());
    }
    return super.getSocket();
  }
  
  protected JexNIOSocket getNIOSocket()
  {
    return this._nioSocket;
  }
  
  protected boolean hasSocket() {
    if (super.getSocket() != null) {
      return true;
    }
    return false;
  }
  
  public void close()
  {
    if (hasSocket()) {
      super.close();
    }
    close(getNIOSocket() == null);
  }
  
  /**
   * The field is cleared before closing, so repeated calls close the socket once; errors from
   * close are ignored.
   */
  protected synchronized void close(boolean force) {
    if ((force) && 
      (this._nioSocket != null)) {
      JexNIOSocket socket = this._nioSocket;
      this._nioSocket = null;
      try {
        socket.close();
      }
      catch (Throwable e) {}
    }
  }
  
  public byte[] loadStream(int size)
    throws IOException
  {
    if (getNIOSocket() != null) {
      // In NIO mode the bytes are read straight from the socket channel instead of the stream.
      return StreamUtil.loadChannel(getNIOSocket().getSocketChannel(), size);
    }
    return StreamUtil.loadStream(getInputStream(), size);
  }
  
  protected byte[] loadStreamHeader(int headerSize, int headerPosition, int lengthCount, boolean lengthPlus)
    throws IOException
  {
    // The header layout comes from the socket config in both branches, not from the arguments.
    if (getNIOSocket() != null) {
      return JexTRUtil.loadChannelHeader(getSocketConfig().getLengthMaskSize(), getSocketConfig().getLengthPosition(), getSocketConfig().getLengthReceiveCount(), getSocketConfig().isLengthPlus(), getNIOSocket().getSocketChannel());
    }
    return JexTRUtil.loadStreamHeader(getSocketConfig().getLengthMaskSize(), getSocketConfig().getLengthPosition(), getSocketConfig().getLengthReceiveCount(), getSocketConfig().isLengthPlus(), getInputStream());
  }
}
