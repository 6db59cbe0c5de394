/*
 * Checks the synchronous socket creators against RemoteHost instances. The cases are a plain
 * framed echo, a read timeout against a silent host, and TLS with a matching and a mismatched
 * certificate. A last case checks how a whole message is cut out of the peer's bytes by the length
 * settings. Each test starts its own hosts or peers.
 */
package jex.resource.net.socket.sync;

import static jex.resource.net.socket.SocketTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

import host.RemoteHost;
import jex.resource.net.socket.JexResourceSocket;
import jex.resource.net.socket.JexSocketConfig;
import jex.resource.net.socket.JexSocketCreator;
import jex.resource.net.socket.sync.ssl.SyncSSLSocketCreator;

public class SyncSocketCreatorTest {

	@Test
	public void sendsAndReceivesTheWholeFramedAnswer() throws Exception {
		RemoteHost host = host("listen", "0", "lengthMaskSize", "4");
		try {
			JexSocketCreator creator = new SyncSocketCreator("sync", hosts(host.getListenPort()), att("lengthMaskSize", "4"));
			creator.initiation();
			// One creator serves both transactions, so the second echo shows it can be used again
			// after the first.
			assertEcho(creator, "hello");
			assertEcho(creator, "second");
		} finally {
			host.stop();
		}
	}

	/**
	 * The JUnit limit ends the test if the 300 ms read timeout never fires.
	 */
	@Test(timeout = 10000)
	public void timesOutWhenTheHostDoesNotAnswer() throws Exception {
		RemoteHost host = host("listen", "0", "lengthMaskSize", "4", "silent", "true");
		try {
			JexSocketCreator creator = new SyncSocketCreator("sync", hosts(host.getListenPort()), att("lengthMaskSize", "4", "timeout", "300"));
			transact(creator, frame("hello"));
			// Reaching fail means transact returned even though the host never writes.
			fail();
		} catch (SocketTimeoutException e) {
		} finally {
			host.stop();
		}
	}

	@Test
	public void sendsAndReceivesOverTls() throws Exception {
		File keyStore = new File("target/test-host.p12"), otherStore = new File("target/test-other.p12");
		// Old stores are removed first, since keytool refuses to generate a key pair under an
		// alias the store already holds.
		keyStore.delete();
		otherStore.delete();
		keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keyStore.getPath(), "-keypass", "secret1");
		// a trusted certificate issued for another host name
		keytool("-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-ext", "SAN=dns:other.invalid", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", otherStore.getPath(), "-keypass", "secret1");
		keytool("-exportcert", "-alias", "other", "-keystore", otherStore.getPath(), "-file", "target/test-other.cer");
		// After the import the host store holds the host key entry and the other certificate, so
		// both count as trusted once this store is the trust store.
		keytool("-importcert", "-noprompt", "-alias", "other", "-keystore", keyStore.getPath(), "-file", "target/test-other.cer");
		// These are JVM-wide properties, set before any TLS creator is built.
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
		RemoteHost host = host("listen", "0", "lengthMaskSize", "4", "tls", keyStore.getPath() + ":secret1");
		RemoteHost other = host("listen", "0", "lengthMaskSize", "4", "tls", otherStore.getPath() + ":secret1");
		try {
			JexSocketCreator creator = new SyncSSLSocketCreator("ssl", hosts(host.getListenPort()), att("lengthMaskSize", "4"));
			assertEcho(creator, "secure");
			try {
				// The other certificate is trusted but names only other.invalid, so the handshake
				// fails on the name and not on trust.
				transact(new SyncSSLSocketCreator("ssl", hosts(other.getListenPort()), att("lengthMaskSize", "4")), frame("other"));
				fail();
			} catch (SSLHandshakeException e) {
			}
		} finally {
			host.stop();
			other.stop();
		}
	}

	private static void keytool(String... args) throws Exception {
		// Runs the keytool of the running JDK, with the shared store password placed before the
		// given arguments. A non-zero exit code fails the test.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool", "-storepass", "secret1"));
		command.addAll(Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void receivesOneWholeMessageByTheFramingRule() throws Exception {
		// In the first case the field 0009 counts the whole message, header included, so 9 bytes
		// make 0009abcde. With lengthPlus the field counts only the bytes after it, so in the
		// second case 2 + 4 + 5 = 11 bytes make AB0005abcde. With lengthReceiveCount=8 the message
		// is 10 bytes: the 0010 case counts them all, and the lengthPlus case gets 4 + 6 from
		// 0006. With lengthMaskSize=0 no length is read and the message is hello.
		String[][] cases = {
			// attributes, bytes the peer writes, the first message received
			{ "lengthMaskSize=4", "0009abcde0006xy", "0009abcde" },
			{ "lengthMaskSize=4 lengthPosition=2 lengthPlus=true", "AB0005abcdeAB", "AB0005abcde" },
			{ "lengthMaskSize=4 lengthReceiveCount=8", "0010abcdefXY", "0010abcdef" },
			{ "lengthMaskSize=4 lengthReceiveCount=8 lengthPlus=true", "0006abcdefXY", "0006abcdef" },
			{ "lengthMaskSize=0", "hello", "hello" },
		};
		for (String[] c : cases) {
			// Each '=' becomes a space and the text is split on spaces, giving a key, value, key,
			// value array. The peer writes c[1] on the link.
			JexSocketCreator creator = new SyncSocketCreator("frame", hosts(peer(c[1].getBytes())), att(c[0].replace('=', ' ').split(" ")));
			JexResourceSocket socket = creator.createSocket();
			socket.init(null);
			// The case's attributes serve as the assertion message, so a failure names its case.
			assertEquals(c[0], c[2], new String(socket.receiveTransaction()));
			socket.close();
		}
		JexSocketConfig config = new JexSocketConfig("uuid", att("uuidPosition", "4", "uuidSize", "3"));
		// uuidPosition 4 and uuidSize 3 take bytes 4 to 6, which is abc. A 6-byte message is too
		// short for them and yields null.
		assertEquals("abc", config.toTRXUUId("0007abc".getBytes()));
		assertNull(config.toTRXUUId("0006ab".getBytes()));
	}
}
