/*
 * Handles events on the NIO socket that SyncSocket opens for a push transaction. On a read it
 * takes the reply bytes from SyncSocket, parses them into a reverse of the sent data and hands
 * that to the callback. On an error it hands over a reverse data carrying the error code and
 * message instead. checkPolling keeps the socket alive until the socket timeout has passed since
 * this listener was created. Every read ends by force-closing the socket and closing the current
 * JexContext, so one listener serves one reply.
 */
package jex.resource.net.socket.sync;

import java.io.IOException;
import java.nio.channels.ByteChannel;

import jex.JexContext;
import jex.data.JexData;
import jex.data.impl.imo.JexDataIMO;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.net.socket.nio.listener.ICloseListener;
import jex.net.socket.nio.listener.IErrorListener;
import jex.net.socket.nio.listener.IPollingListener;
import jex.net.socket.nio.listener.IReadListener;
import jex.resource.ResourceSpec;
import jex.resource.cci.imo.parser.IJexParser;
import jex.resource.cci.imo.parser.JexParserConfig;
import jex.resource.cci.imo.parser.impl.JexIMOParser;
import jex.sys.ErrorManager;
import jex.sys.JexSystem;
import jex.sys.JexSystemClassManager;
import jex.util.DomainUtil;

public class SyncNIOListener
  implements IReadListener, ICloseListener, IErrorListener, IPollingListener
{
  private static JexLogger LOG = JexLogFactory.getLogger(SyncNIOListener.class);
  public static final String KEY_PARSER = "parser";
  private SyncSocket _syncSocket = null;
  
  private ISyncSocketCallback _callBack = null;
  private JexData _sendData = null;
  /**
   * The timeout in checkPolling is measured from this creation time, not from when data was sent.
   */
  private long _lTime = System.currentTimeMillis();
  
  public SyncNIOListener(SyncSocket syncSocket, JexData data, ISyncSocketCallback callBack)
  {
    this._syncSocket = syncSocket;
    this._sendData = data;
    this._callBack = callBack;
  }
  
  protected SyncSocket getSyncSocket() { return this._syncSocket; }
  
  protected JexData getSendData() {
    return this._sendData;
  }
  
  protected ResourceSpec getResourceSpec() {
    return JexSystem.getResourceSpec(getSendData()._getTarget());
  }
  
  protected void close() { getSyncSocket().close(true); }
  
  public void error(ByteChannel channel, Throwable t)
  {
    try
    {
      // If building or delivering the error data throws, that is only logged, and the callback may
      // then never receive anything.
      JexData data = getSendData().createReverseData();
      
      DomainUtil.setErrorData(data, ErrorManager.getJexErrorCode(t), ErrorManager.getJexErrorMessage(t), t);
      callBack(data);
    }
    catch (Throwable e)
    {
      if (LOG.isError()) {
        LOG.error(e);
      }
    }
  }
  
  public void close(ByteChannel channel) { close(); }
  
  public void read(ByteChannel channel) throws IOException {
    try {
      try {
        // Any failure from here through the callback goes to error(), so the callback gets error
        // data in place of the reply.
        byte[] buff = getSyncSocket().receiveTransaction();
        JexData data = this._sendData.createReverseData();
        IJexParser parser = createParser();
        parser.makeJexData((JexDataIMO)data, buff);
        callBack(data);
      }
      catch (Throwable t) {
        if (LOG.isError()) {
          LOG.error(t);
        }
        error(channel, t);
      }
      
      return;
    }
    finally
    {
      // Runs after success and failure alike; the force close passes the NIO socket to
      // SyncSocket.close(true).
      close();
      JexContext context = JexContext.getContext(false);
      if (context != null) {
        try {
          context.close();
        }
        catch (Throwable e) {}
      }
    }
  }
  
  /**
   * Picks the parser in this order: a parser stored on the sent data (removed so it is used once),
   * then the class named by the resource spec's "parser" attribute, then JexIMOParser. The spec's
   * config is applied only to the last two, and a failed instantiation is logged and falls back.
   */
  protected IJexParser createParser() throws IOException
  {
    IJexParser parser = null;
    
    if ((getSendData().getAttribute(IJexParser.class.getName()) instanceof IJexParser))
    {
      parser = (IJexParser)getSendData().removeAttribute(IJexParser.class.getName());
    }
    else
    {
      if (getResourceSpec().getAttribute("parser") != null) {
        try {
          parser = (IJexParser)JexSystemClassManager.getClass(getResourceSpec().getAttribute("parser")).newInstance();
        }
        catch (Exception e)
        {
          LOG.error(e);
        }
      }
      if (parser == null) {
        parser = new JexIMOParser();
      }
      parser.setJexPaserConfig(JexParserConfig.parserConfig(getResourceSpec().getId(), getResourceSpec().getAttribute()));
    }
    
    return parser;
  }
  
  public boolean checkPolling(ByteChannel chnnel)
  {
    try {
      // A timeout below 1 keeps the socket polled without limit. Example: with a 3000 ms timeout,
      // 3500 ms after creation this returns false. Any exception also returns false.
      if (getSyncSocket().getSoTimeout() < 1)
        return true;
      if (System.currentTimeMillis() - this._lTime < getSyncSocket().getSoTimeout()) {
        return true;
      }
      return false;
    }
    catch (Throwable t) {}
    return false;
  }
  
  protected void callBack(JexData data)
  {
    try {
      if (this._callBack != null) {
        this._callBack.callback(data);
      }
    } finally {
      JexContext context = JexContext.getContext(false);
      if (context != null)
        try {
          context.close();
        }
        catch (Throwable e) {}
    }
  }
}
