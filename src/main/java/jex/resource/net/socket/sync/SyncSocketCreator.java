/*
 * Builds SyncSocket instances for the first configured host. It also holds one NIOReader that
 * those sockets use for their NIO push connections. The reader is created on first request and
 * then reused.
 */
package jex.resource.net.socket.sync;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;

import jex.net.socket.JexHostInfo;
import jex.net.socket.nio.ext.NIOReader;
import jex.resource.net.socket.JexResourceSocket;
import jex.resource.net.socket.JexSocketCreator;
import jex.util.JexUtil;

public class SyncSocketCreator
  extends JexSocketCreator
{
  private NIOReader _reader = null;
  
  public SyncSocketCreator(String id, JexHostInfo[] infos, Map<String, Object> attr) { super(id, infos, attr); }
  
  public void destroy() {}
  
  protected NIOReader getSocketReader() throws IOException {
    if (this._reader == null)
    {
      // The "max" attribute goes through JexUtil.toInt with 10 as the fallback argument.
      this._reader = new NIOReader(JexUtil.toInt(getAttribute("max"), 10), 10000);
    }
    return this._reader;
  }
  
  public JexResourceSocket createSocket() throws UnknownHostException, IOException
  {
    // Only the first host is used; an empty host array throws here.
    JexResourceSocket socket = new SyncSocket(this, getHostInfos()[0]);
    socket.initSocket(getJexSocketConfig());
    return socket;
  }
  
  public void initiation() {}
}
