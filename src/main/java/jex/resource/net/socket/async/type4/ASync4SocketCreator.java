/*
 * Supplies the type-4 async socket: it passes the id, host list and attributes to the base class
 * and returns a new ASync4SocketAdapter on every adapter request.
 */
package jex.resource.net.socket.async.type4;

import java.util.Map;

import jex.net.socket.JexHostInfo;
import jex.resource.net.socket.async.AbstractASyncSocketCreator;
import jex.resource.net.socket.async.IASyncSocketAdapter;

public class ASync4SocketCreator
  extends AbstractASyncSocketCreator
{
  public ASync4SocketCreator(String id, JexHostInfo[] infos, Map<String, Object> att)
  {
    super(id, infos, att);
  }
  
  public IASyncSocketAdapter createASyncSocketAdapter() { return new ASync4SocketAdapter(); }
}
