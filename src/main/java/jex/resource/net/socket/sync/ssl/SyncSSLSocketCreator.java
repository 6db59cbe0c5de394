/*
 * Builds TLS client sockets for the first configured host and applies the creator's socket
 * configuration to each one before handing it out; setup and teardown hooks do nothing.
 */
package jex.resource.net.socket.sync.ssl;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;

import jex.net.socket.JexHostInfo;
import jex.resource.net.socket.JexResourceSocket;
import jex.resource.net.socket.JexSocketCreator;

public class SyncSSLSocketCreator extends JexSocketCreator {


    public SyncSSLSocketCreator(String id,JexHostInfo[] infos,Map<String,Object> attr) {
        super(id,infos,attr);
    }

    public void initiation() {
    
    }

    public void destroy() {
       
    }

    @Override
    public JexResourceSocket createSocket() throws UnknownHostException, IOException {
        // Only the first host entry is used; an empty array throws ArrayIndexOutOfBoundsException
        // here.
        JexResourceSocket jexSocket = new SyncSSLSocket(this.getHostInfos()[0]);
        jexSocket.initSocket(getJexSocketConfig());
        return jexSocket;
    }

    
}
