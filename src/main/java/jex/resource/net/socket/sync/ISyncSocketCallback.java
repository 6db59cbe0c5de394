/*
 * Receives reply data; SyncSocket looks it up under KEY_CALL_BACK.
 */
package jex.resource.net.socket.sync;

import jex.data.JexData;

public abstract interface ISyncSocketCallback
{
  public static final String KEY_CALL_BACK = "@NIO_CALL_BACK";
  
  public abstract void callback(JexData data);
}
