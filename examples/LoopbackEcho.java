// Plays the simulator's part for one message: it calls the natives the way a simulated VM does.

import com.fenreren.support.net.natives.ChannelNatives;
import com.fenreren.support.net.natives.SocketChannelNatives;
import com.fenreren.support.net.natives.StreamSocketChannelNatives;
import com.fenreren.support.net.ssl.SSLErrorMessages;
import com.fenreren.support.net.ssl.natives.SSLContextSupportNatives;
import com.fenreren.support.net.ssl.natives.SSLSocketSupportNatives;

import ej.sni.NativeIOException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Sends a message from a client socket to the socket accepted for it on 127.0.0.1 and prints what
 * was read, in plain or, given a certificate and its key (PEM), over SSL.
 */
public class LoopbackEcho {

	/**
	 * The IPv4 loopback address in network byte order; it is always passed with length 4 to bind
	 * and connect.
	 */
	private static final byte[] LOOPBACK = { 127, 0, 0, 1 };
	/**
	 * Protocol code passed to createContext for both SSL contexts.
	 */
	private static final int TLS_V1_2 = 3;
	/**
	 * Milliseconds. The plain natives take it as an offset added by deadline(), while the SSL
	 * natives take it directly as a timeout.
	 */
	private static final int TIMEOUT = 5000;

	/** Set once the SSL natives are called, so that their error codes get their texts. */
	private static boolean sslCalled;

	public static void main(String[] args) throws Exception {
		// One argument selects plain TCP and three select SSL; any other count exits with status 2
		// before any socket is opened.
		if (args.length != 1 && args.length != 3) {
			System.err.println("usage: LoopbackEcho message [certificate.pem key.pem]");
			System.exit(2);
		}
		// The receive buffer is sized from this byte count, not the character count, so a two-byte
		// UTF-8 character such as "é" needs two slots.
		byte[] message = args[0].getBytes(StandardCharsets.UTF_8);
		try {
			int server = SocketChannelNatives.serverSocket();
			// Port 0 lets the system pick a free port, which getLocalPort reads back so the client
			// knows where to connect.
			ChannelNatives.bind(server, LOOPBACK, 4, 0);
			ChannelNatives.listen(server, 1);
			// true asks for a stream socket; the datagram tests pass false.
			int client = SocketChannelNatives.socket(true);
			// The connection completes against the listen backlog, so connect can finish before
			// accept is called on the same thread.
			SocketChannelNatives.connect(client, LOOPBACK, 4, SocketChannelNatives.getLocalPort(server), deadline());
			int accepted = StreamSocketChannelNatives.accept(server, deadline());
			// Only the one connection is needed, so the listening socket is closed; the accepted
			// descriptor stays usable.
			ChannelNatives.closeNative(server);
			byte[] received;
			if (args.length == 1) {
				StreamSocketChannelNatives.write(client, message, 0, message.length);
				received = new byte[message.length];
				int length = 0;
				int read;
				// A stream read may return fewer bytes than asked, so the loop keeps reading at
				// the next offset with a fresh deadline. It stops when the buffer is full or a
				// read returns 0 or less, for example -1 at end of stream, which leaves the rest
				// of the buffer zero.
				while (length < received.length && (read = StreamSocketChannelNatives.read(accepted, received, length, received.length - length, deadline())) > 0) {
					length += read;
				}
			} else {
				// Set before any SSL native runs, so the handler below knows to add the SSL text
				// for the code.
				sslCalled = true;
				received = overSsl(client, accepted, Files.readAllBytes(Paths.get(args[1])), Files.readAllBytes(Paths.get(args[2])), message);
			}
			ChannelNatives.closeNative(client);
			ChannelNatives.closeNative(accepted);
			System.out.println(new String(received, StandardCharsets.UTF_8));
		} catch (NativeIOException e) {
			System.err.println("error " + e.getErrorCode() + ": " + e.getMessage());
			if (sslCalled) {
				SSLErrorMessages messages = SSLErrorMessages.getInstance();
				// The SSL error texts are looked up by the same numeric code that the exception
				// carries.
				System.err.println(messages.category() + ": " + messages.messageAt(e.getErrorCode()));
			}
			System.exit(1);
		}
	}

	/**
	 * An absolute time in milliseconds, TIMEOUT ahead of now. Call it afresh for each blocking
	 * native.
	 */
	private static long deadline() {
		return System.currentTimeMillis() + TIMEOUT;
	}

	/**
	 * The server context holds the certificate and key, the client context trusts the certificate.
	 */
	private static byte[] overSsl(int client, int accepted, byte[] certificate, byte[] key, byte[] message) throws Exception {
		int serverContext = SSLContextSupportNatives.createContext(TLS_V1_2, false);
		SSLContextSupportNatives.setCertificate(serverContext, certificate, certificate.length, 0);
		// A null password with length 0 marks the key as unencrypted.
		SSLContextSupportNatives.setPrivateKey(serverContext, key, key.length, null, 0);
		int clientContext = SSLContextSupportNatives.createContext(TLS_V1_2, true);
		// The client trusts the server's own certificate directly, so the handshake can verify it
		// without any other certificate.
		SSLContextSupportNatives.addTrustedCertificate(clientContext, certificate, certificate.length, 0);
		byte[] hostname = "localhost\0".getBytes(StandardCharsets.US_ASCII);
		// The zero-terminated name is 10 bytes; the passed length of 9 leaves out the terminator.
		int clientSsl = SSLSocketSupportNatives.create(clientContext, client, hostname, hostname.length - 1, true, true, false);
		int serverSsl = SSLSocketSupportNatives.create(serverContext, accepted, null, 0, true, false, false);

		// Each handshake waits for the other end, so the server side runs on its own thread while
		// the client side runs on this one.
		FutureTask<Void> serverHandshake = new FutureTask<Void>(() -> {
			SSLSocketSupportNatives.initialServerHandShake(serverSsl, accepted, 0, TIMEOUT);
			return null;
		});
		new Thread(serverHandshake).start();
		SSLSocketSupportNatives.initialClientHandShake(clientSsl, client, 0, TIMEOUT);
		try {
			// get waits for the server handshake. Its failure is rethrown as its cause, so a
			// NativeIOException from that thread reaches the handler in main.
			serverHandshake.get();
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		}

		SSLSocketSupportNatives.write(clientSsl, client, message, 0, message.length, 0, TIMEOUT);
		byte[] received = new byte[message.length];
		int length = 0;
		int read;
		// Same partial-read loop as the plain path, reading from the accepted end through the
		// server SSL id.
		while (length < received.length && (read = SSLSocketSupportNatives.read(serverSsl, accepted, received, length, received.length - length, 0, TIMEOUT)) > 0) {
			length += read;
		}
		// Both SSL sessions are shut down before they are freed, and the contexts they were
		// created from are freed last.
		SSLSocketSupportNatives.shutdown(clientSsl, client, true, 0, TIMEOUT);
		SSLSocketSupportNatives.shutdown(serverSsl, accepted, true, 0, TIMEOUT);
		SSLSocketSupportNatives.freeSSL(clientSsl);
		SSLSocketSupportNatives.freeSSL(serverSsl);
		SSLContextSupportNatives.freeContext(clientContext);
		SSLContextSupportNatives.freeContext(serverContext);
		return received;
	}
}
