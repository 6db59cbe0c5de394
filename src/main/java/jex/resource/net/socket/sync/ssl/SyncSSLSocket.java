package jex.resource.net.socket.sync.ssl;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import jex.net.socket.JexHostInfo;
import jex.resource.net.socket.JexResourceSocket;

public class SyncSSLSocket extends JexResourceSocket {

    protected SyncSSLSocket(JexHostInfo hostInfo) throws UnknownHostException, IOException {
        super( SSLSocketFactory.getDefault().createSocket(hostInfo.getHostIP(),hostInfo.getHostPort()) );

    }

}
