package jex.resource.net.socket.sync.ssl;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jex.net.socket.JexHostInfo;
import jex.resource.net.socket.JexResourceSocket;

public class SyncSSLSocket extends JexResourceSocket {

    protected SyncSSLSocket(JexHostInfo hostInfo) throws UnknownHostException, IOException {
        // Connecting happens here, so an unreachable host throws from the constructor; the
        // parameters set below still take effect because no handshake has run yet.
        super( SSLSocketFactory.getDefault().createSocket(hostInfo.getHostIP(),hostInfo.getHostPort()) );
        // the host's certificate must name the host connected to; the handshake runs at the first read or write
        SSLParameters params = ((SSLSocket)getSocket()).getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket)getSocket()).setSSLParameters(params);

    }

}
