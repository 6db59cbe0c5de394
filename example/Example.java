import java.util.HashMap;
import java.util.Map;

import jex.net.socket.JexHostInfo;
import jex.resource.net.socket.JexResourceSocket;
import jex.resource.net.socket.JexSocketCreator;
import jex.resource.net.socket.sync.SyncSocketCreator;

/**
 * Sends two framed requests to a host.RemoteHost running on loopback and prints each answer.
 * Usage: java -cp target/classes Example PORT
 */
public class Example {

	public static void main(String[] args) throws Exception {
		JexHostInfo[] hosts = { new JexHostInfo("127.0.0.1", Integer.parseInt(args[0])) };
		Map<String, Object> att = new HashMap<String, Object>();
		att.put("lengthMaskSize", "4");
		att.put("timeout", "5000");

		JexSocketCreator creator = new SyncSocketCreator("example", hosts, att);
		creator.initiation();
		for (String body : new String[] { "hello", "world" }) {
			JexResourceSocket socket = creator.createSocket();
			try {
				socket.init(null);
				socket.sendTransaction(String.format("%04d%s", 4 + body.length(), body).getBytes());
				System.out.println("SyncSocketCreator answer: " + new String(socket.receiveTransaction()));
			} finally {
				socket.close();
			}
		}
		creator.destroy();
	}
}
