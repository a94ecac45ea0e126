package com.fenreren.support.net.ssl.natives;

import com.fenreren.cldc.s3.NativeFileDescriptorSocket;
import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.net.natives.ChannelNatives;
import com.fenreren.support.net.ssl.SSLContextManager;
import com.fenreren.support.net.ssl.SSLSocketManager;

import ej.sni.NativeIOException;
import ej.sni.SNI;

import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * This class represent the natives methods implemented using the SSLSocket from JavaSE.
 */
public class SSLSocketSupportNatives {

	static NativeInterface S3Interface = HIL.getInstance();

	/**
	 * 
	 * @return 0
	 */
	@SuppressWarnings("boxing")
	public static int initialize() {
		return 0;
	}

	/**
	 * 
	 * @param contextID
	 * @param fd
	 * @param hostname
	 * @param hostnameLength
	 * @param autoclose
	 * @param useClientMode
	 * @param needClientAuth
	 * @return the id of the created SSLSocket
	 * @throws NativeIOException
	 */
	public static int create(int contextID, int fd, byte[] hostname, int hostnameLength, boolean autoclose, boolean useClientMode, boolean needClientAuth) throws NativeIOException {
		// A null hostname, or a length of zero or less, leaves hostnameStr null.
		try {
			String hostnameStr = null;
			if (hostname != null && hostnameLength > 0) {
				S3Interface.refreshContent(hostname, 0, hostnameLength + 1); // reads hostname + null terminating character
				hostnameStr = SNI.toJavaString(hostname);
			}
			SSLContext context = SSLContextManager.getContext(contextID);
			// fd must resolve to a NativeFileDescriptorSocket; anything else throws
			// ClassCastException, which is reported as -202.
			NativeFileDescriptorSocket sockFD = (NativeFileDescriptorSocket) ChannelNatives.getFD(fd);
			Socket socket = sockFD.getSocket();
			// layers the SSL socket over the already connected socket
			SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, hostnameStr, -1, autoclose);
			// Sockets layered this way start in client mode, so only server mode needs setting.
			// needClientAuth is applied only in server mode.
			if (!useClientMode) {
				sslSocket.setUseClientMode(false);
				sslSocket.setNeedClientAuth(needClientAuth);
			}
			return SSLSocketManager.addSocket(sslSocket);
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}
	}

	/**
	 * 
	 * @param sslID
	 * @param fd
	 * @param autoclose
	 * @param absoluteJavaStartTime
	 * @param relativeTimeout
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void shutdown(int sslID, int fd, boolean autoclose, long absoluteJavaStartTime, int relativeTimeout) throws NativeIOException {
		try {
			// The id stays registered after close; only freeSSL releases the slot.
			SSLSocket sslSocket = SSLSocketManager.getSocket(sslID);
			sslSocket.setSoTimeout(relativeTimeout);
			sslSocket.close();
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}
	}

	/**
	 * 
	 * @param sslID
	 * @param fd
	 * @param absoluteJavaStartTime
	 * @param relativeTimeout
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void initialClientHandShake(int sslID, int fd, long absoluteJavaStartTime, int relativeTimeout) throws NativeIOException {
		// The mode was fixed in create, so the client and server handshakes share one path.
		initialHandShake(sslID, relativeTimeout);
	}

	/**
	 * 
	 * @param sslID
	 * @param fd
	 * @param absoluteJavaStartTime
	 * @param relativeTimeout
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void initialServerHandShake(int sslID, int fd, long absoluteJavaStartTime, int relativeTimeout) throws NativeIOException {
		initialHandShake(sslID, relativeTimeout);
	}

	/**
	 * 
	 * @param sslID
	 * @param relativeTimeout
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void initialHandShake(int sslID, int relativeTimeout) throws NativeIOException {
		try {
			SSLSocket sslSocket = SSLSocketManager.getSocket(sslID);
			// The timeout is in milliseconds, and 0 waits without limit.
			sslSocket.setSoTimeout(relativeTimeout);
			sslSocket.startHandshake();
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}
	}

	/**
	 * 
	 * @param sslID
	 * @param fd
	 * @param buffer
	 * @param offset
	 * @param length
	 * @param absoluteJavaStartTime
	 * @param relativeTimeout
	 * @return the number of bytes read
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static int read(int sslID, int fd, byte[] buffer, int offset, int length, long absoluteJavaStartTime, int relativeTimeout) throws NativeIOException {
		try {
			SSLSocket sslSocket = SSLSocketManager.getSocket(sslID);
			sslSocket.setSoTimeout(relativeTimeout);

			int nbRead = sslSocket.getInputStream().read(buffer, offset, length);

			// The stream returns -1 at end of stream. Only a positive count is flushed back, and
			// -1 is returned to the caller as is.
			if (nbRead > 0) {
				S3Interface.flushContent(buffer, offset, nbRead);
			}
			return nbRead;
		} catch (SocketTimeoutException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}
	}

	/**
	 * 
	 * @param sslID
	 * @return the number of bytes available
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static int available(int sslID) throws NativeIOException {
		try {
			SSLSocket sslSocket = SSLSocketManager.getSocket(sslID);
			// No timeout is set here. The call returns the count readable without blocking.
			return sslSocket.getInputStream().available();
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}
	}

	/**
	 * 
	 * @param sslID
	 * @param fd
	 * @param buffer
	 * @param offset
	 * @param length
	 * @param absoluteJavaStartTime
	 * @param relativeTimeout
	 * @return the number of bytes written
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static int write(int sslID, int fd, byte[] buffer, int offset, int length, long absoluteJavaStartTime, int relativeTimeout) throws NativeIOException {
		// The bytes are refreshed before writing so the socket sends the array's current content.
		S3Interface.refreshContent(buffer, offset, length);

		try {
			SSLSocket sslSocket = SSLSocketManager.getSocket(sslID);
			sslSocket.setSoTimeout(relativeTimeout);

			sslSocket.getOutputStream().write(buffer, offset, length);
			// OutputStream.write either writes every byte or throws, so length is the count
			// written on success.
			return length;
		} catch (SocketTimeoutException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}
	}

	/**
	 * 
	 * @param sslID
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void freeSSL(int sslID) throws NativeIOException {
		// The slot is nulled, so a later call with this id gets a null socket and fails with -202.
		SSLSocketManager.removeSocket(sslID);
	}

}
