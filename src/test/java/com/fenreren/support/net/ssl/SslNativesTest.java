/*
 * Tests the SSL context and SSL socket natives end to end over connections from
 * TcpNativesTest.connectedPair. Contexts and SSL sockets are plain int ids. serverContext and
 * trustingClientContext fill contexts, and handshake layers SSL over both ends and runs the two
 * handshakes on two threads. Each later read, write and shutdown takes both the SSL id and the
 * underlying descriptor. Most failures here are expected as code -202; errorTexts checks the texts
 * that SSLErrorMessages gives for codes.
 */
package com.fenreren.support.net.ssl;

import static com.fenreren.support.net.natives.TcpNativesTest.assertCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenreren.support.net.natives.TcpNativesTest;
import com.fenreren.support.net.ssl.natives.SSLContextSupportNatives;
import com.fenreren.support.net.ssl.natives.SSLSocketSupportNatives;

import ej.sni.NativeIOException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

public class SslNativesTest {

	static final int TLS_V1_2 = 3;
	/**
	 * Loaded from the test classpath. The client trusts the CA certificate, while the server
	 * presents the localhost certificate.
	 */
	static final byte[] CA_CERTIFICATE = resource("/ca.crt");
	static final byte[] CERTIFICATE = resource("/localhost.crt");
	static final byte[] KEY = resource("/localhost.key");
	static final byte[] ENCRYPTED_KEY = resource("/localhost-encrypted.key");
	/**
	 * Zero-terminated; the length passed to the natives leaves out the zero, so "secret" is passed
	 * as 6 of its 7 bytes.
	 */
	static final byte[] PASSWORD = "secret\0".getBytes();
	static final byte[] HOSTNAME = "localhost\0".getBytes();

	static byte[] resource(String name) {
		try {
			// A missing resource makes getResourceAsStream return null. The failure is rethrown as
			// IllegalStateException, which aborts loading this test class.
			return SslNativesTest.class.getResourceAsStream(name).readAllBytes();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static int serverContext(byte[] key, byte[] password) throws NativeIOException {
		int context = SSLContextSupportNatives.createContext(TLS_V1_2, false);
		SSLContextSupportNatives.setCertificate(context, CERTIFICATE, CERTIFICATE.length, 0);
		// A null password is passed with length 0; otherwise the terminator is dropped from the
		// length.
		SSLContextSupportNatives.setPrivateKey(context, key, key.length, password, password == null ? 0 : password.length - 1);
		return context;
	}

	static int trustingClientContext() throws NativeIOException {
		int context = SSLContextSupportNatives.createContext(TLS_V1_2, true);
		SSLContextSupportNatives.addTrustedCertificate(context, CA_CERTIFICATE, CA_CERTIFICATE.length, 0);
		return context;
	}

	/**
	 * Layers SSL over both ends of a new connection and runs both handshakes.
	 *
	 * @return the SSL ids of the client and the server, then their descriptors
	 */
	static int[] handshake(int clientContext, int serverContext) throws Exception {
		int[] fds = TcpNativesTest.connectedPair();
		// Length 9 leaves out HOSTNAME's terminating zero.
		int client = SSLSocketSupportNatives.create(clientContext, fds[0], HOSTNAME, 9, true, true, false);
		int server = SSLSocketSupportNatives.create(serverContext, fds[1], null, 0, true, false, false);
		FutureTask<Void> serverSide = new FutureTask<Void>(() -> {
			SSLSocketSupportNatives.initialServerHandShake(server, fds[1], 0, 5000);
			return null;
		});
		new Thread(serverSide).start();
		// a failing client handshake ends the server's too, as the client closes the connection
		SSLSocketSupportNatives.initialClientHandShake(client, fds[0], 0, 5000);
		try {
			serverSide.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}
		// Order: the client SSL id, the server SSL id, then the client and server descriptors.
		return new int[] { client, server, fds[0], fds[1] };
	}

	@Test
	public void bytesCrossAnSslConnection() throws Exception {
		int serverContext = serverContext(ENCRYPTED_KEY, PASSWORD);
		// initChainBuffer reserves room for one certificate of the CA's size and returns a size
		// that addChainCertificate takes as its last argument.
		int chainSize = SSLContextSupportNatives.initChainBuffer(serverContext, 1, CA_CERTIFICATE.length);
		SSLContextSupportNatives.addChainCertificate(serverContext, CA_CERTIFICATE, CA_CERTIFICATE.length, 0, chainSize);
		int[] ids = handshake(trustingClientContext(), serverContext);

		SSLSocketSupportNatives.write(ids[0], ids[2], "hello".getBytes(), 0, 5, 0, 5000);
		byte[] buffer = new byte[8];
		// Same partial-read pattern as the TCP test: 2 bytes now, the remaining 3 reported by
		// available and then read at offset 2.
		assertEquals(2, SSLSocketSupportNatives.read(ids[1], ids[3], buffer, 0, 2, 0, 5000));
		assertEquals(3, SSLSocketSupportNatives.available(ids[1]));
		assertEquals(3, SSLSocketSupportNatives.read(ids[1], ids[3], buffer, 2, 6, 0, 5000));
		assertEquals("hello", new String(buffer, 0, 5));
		SSLSocketSupportNatives.write(ids[1], ids[3], "ok".getBytes(), 0, 2, 0, 5000);
		assertEquals(2, SSLSocketSupportNatives.read(ids[0], ids[2], buffer, 0, 8, 0, 5000));
		assertEquals("ok", new String(buffer, 0, 2));

		SSLSocketSupportNatives.shutdown(ids[0], ids[2], true, 0, 1000);
		// After the client's SSL shutdown, the server side reads -1.
		assertEquals(-1, SSLSocketSupportNatives.read(ids[1], ids[3], buffer, 0, 8, 0, 5000));
		SSLSocketSupportNatives.shutdown(ids[1], ids[3], true, 0, 1000);
		SSLSocketSupportNatives.freeSSL(ids[0]);
		// A freed SSL id is refused with -202.
		assertCode(-202, () -> SSLSocketSupportNatives.available(ids[0]));
	}

	@Test
	public void whatIsClearedIsNoLongerUsed() throws Exception {
		int clearedTrust = trustingClientContext();
		SSLContextSupportNatives.clearTrustStore(clearedTrust);
		int derKey = serverContext(resource("/localhost-key.der"), null);
		// With its trust store emptied, the client trusts no server and the handshake fails with
		// -202. The server context here is also built from a DER key with no password.
		assertCode(-202, () -> handshake(clearedTrust, derKey));

		int clearedKey = serverContext(KEY, null);
		SSLContextSupportNatives.clearKeyStore(clearedKey);
		// With its key store cleared, the server has no certificate or key to present, so the
		// handshake fails.
		assertCode(-202, () -> handshake(trustingClientContext(), clearedKey));
	}

	@Test
	public void contextErrors() throws Exception {
		// Protocol code 6 is refused with -126.
		assertCode(-126, () -> SSLContextSupportNatives.createContext(6, true));
		int context = SSLContextSupportNatives.createContext(TLS_V1_2, true);
		byte[] garbage = "not a certificate".getBytes();
		assertCode(-202, () -> SSLContextSupportNatives.addTrustedCertificate(context, garbage, garbage.length, 0));
		assertCode(-202, () -> SSLContextSupportNatives.setPrivateKey(context, garbage, garbage.length, null, 0));
		byte[] wrongPassword = "wrong\0".getBytes();
		// Length 5 covers "wrong" without its terminator; decrypting with it fails.
		assertCode(-202, () -> SSLContextSupportNatives.setPrivateKey(context, ENCRYPTED_KEY, ENCRYPTED_KEY.length, wrongPassword, 5));
		SSLContextSupportNatives.freeContext(context);
		// A freed context is refused, both for adding certificates and as the context for a new
		// SSL socket.
		assertCode(-202, () -> SSLContextSupportNatives.addTrustedCertificate(context, CERTIFICATE, CERTIFICATE.length, 0));
		int fd = TcpNativesTest.connectedPair()[0];
		assertCode(-202, () -> SSLSocketSupportNatives.create(context, fd, null, 0, true, true, false));
	}

	@Test
	public void errorTexts() {
		SSLErrorMessages messages = SSLErrorMessages.getInstance();
		assertEquals("SSL-2.1", messages.category());
		assertEquals("No trusted certificate found", messages.messageAt(-8));
		// A code with no text falls back to "Unknown error" with the number, and code 0 gives an
		// empty text.
		assertEquals("Unknown error (-202)", messages.messageAt(-202));
		assertEquals("", messages.messageAt(0));
	}
}
