import java.util.HashMap;
import java.util.Map;

import jex.net.socket.JexHostInfo;
import jex.resource.net.socket.JexResourceSocket;
import jex.resource.net.socket.JexSocketCreator;
import jex.resource.net.socket.async.type1.ASync1SocketCreator;
import jex.resource.net.socket.sync.SyncSocketCreator;

/**
 * Sends two framed requests to a host.RemoteHost running on loopback through a SyncSocketCreator,
 * then two through an ASync1SocketCreator, and prints each answer.
 * Usage: java -cp target/classes Example PORT
 */
public class Example {

	public static void main(String[] args) throws Exception {
		JexHostInfo[] hosts = { new JexHostInfo("127.0.0.1", Integer.parseInt(args[0])) };
		Map<String, Object> att = new HashMap<String, Object>();
		att.put("lengthMaskSize", "4");
		att.put("timeout", "5000");
		att.put("uuidPosition", "4");
		att.put("uuidSize", "5");

		send(new SyncSocketCreator("example", hosts, att));
		send(new ASync1SocketCreator("example", hosts, att));
	}

	private static void send(JexSocketCreator creator) throws Exception {
		creator.initiation();
		Thread.sleep(500); // an asynchronous creator connects in the background
		for (String body : new String[] { "TX001hello", "TX002world" }) {
			JexResourceSocket socket = creator.createSocket();
			try {
				socket.init(null);
				socket.sendTransaction(String.format("%04d%s", 4 + body.length(), body).getBytes());
				System.out.println(creator.getClass().getSimpleName() + " answer: " + new String(socket.receiveTransaction()));
			} finally {
				socket.close();
			}
		}
		creator.destroy();
	}
}
