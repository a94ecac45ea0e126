package com.fenreren.support.net.ssl.natives;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;
import com.fenreren.support.net.ssl.SSLContextManager;

import ej.sni.NativeIOException;
import ej.sni.SNI;

import javax.net.ssl.SSLContext;

/**
 * Context natives backed by the JavaSE SSLContext. Contexts are referred to by the id from
 * SSLContextManager, and failures surface as NativeIOException codes.
 */
public class SSLContextSupportNatives {

	static NativeInterface S3Interface = HIL.getInstance();

	/**
	 * Protocol ids as passed by the caller. Only 0 to 3 map to an SSLContext; 4, 5 and 6 reach the
	 * default branch and are rejected with -126.
	 */
	private static final int SSLv3 = 0;
	private static final int TLSv1 = 1;
	private static final int TLSV1_1 = 2;
	private static final int TLSV1_2 = 3;
	private static final int DTLSv1 = 4;
	private static final int DTLSv1_2 = 5;
	private static final int TLSV1_3 = 6;

	/**
	 * 
	 * @param protocol
	 * @param isClientContext
	 * @return the id of the created context
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static int createContext(int protocol, boolean isClientContext) throws NativeIOException {
		try {
			SSLContext ctx = null;
			switch (protocol) {
			case SSLv3:
				ctx = SSLContext.getInstance("SSLv3");
				break;
			case TLSv1:
				ctx = SSLContext.getInstance("TLSv1");
				break;
			case TLSV1_1:
				ctx = SSLContext.getInstance("TLSv1.1");
				break;
			case TLSV1_2:
				ctx = SSLContext.getInstance("TLSv1.2");
				break;
			default:
				throw new NativeIOException(-126, "Unsupported protocol version");
			}
			return SSLContextManager.addContext(ctx);
		} catch (NativeIOException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, such as the JVM lacking the requested protocol, becomes -202 with
			// the exception message.
			throw new NativeIOException(-202, e.getMessage());
		}
	}

	/**
	 * 
	 * @param contextID
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void freeContext(int contextID) throws NativeIOException {
		try {
			// Errors while freeing are swallowed, so freeing an unknown or already freed id
			// returns silently.
			SSLContextManager.removeContext(contextID);
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * 
	 * @param contextID
	 * @param certificate
	 * @param certificateSize
	 * @param format
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void addTrustedCertificate(int contextID, byte[] certificate, int certificateSize, int format) throws NativeIOException {

		// The array content is refreshed before Java reads it. Only the first certificateSize
		// bytes are covered.
		S3Interface.refreshContent(certificate, 0, certificateSize);

		try {
			SSLContextManager.addTrustedCert(contextID, certificate, 0, certificateSize);
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}

	}

	/**
	 * 
	 * @param contextID
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void clearTrustStore(int contextID) throws NativeIOException {
		try {
			SSLContextManager.clearTrustStore(contextID);
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}
	}

	/**
	 * 
	 * @param contextID
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void clearKeyStore(int contextID) throws NativeIOException {
		try {
			SSLContextManager.clearKeyStore(contextID);

		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}
	}

	/**
	 * 
	 * @param contextID
	 * @param certificate
	 * @param certificateSize
	 * @param format
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void setCertificate(int contextID, byte[] certificate, int certificateSize, int format) throws NativeIOException {

		S3Interface.refreshContent(certificate, 0, certificateSize);

		try {
			SSLContextManager.setCertificate(contextID, certificate, 0, certificateSize);
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}
	}

	/**
	 * 
	 * @param contextID
	 * @param privateKey
	 * @param privateKeySize
	 * @param password
	 * @param passwordLength
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void setPrivateKey(int contextID, byte[] privateKey, int privateKeySize, byte[] password, int passwordLength) throws NativeIOException {

		S3Interface.refreshContent(privateKey, 0, privateKeySize);

		// passwordString stays null when no password array is given or its length is zero or
		// negative.
		String passwordString = null;
		if (password != null && passwordLength > 0) {
			S3Interface.refreshContent(password, 0, passwordLength + 1); // reads password + null terminating character
			passwordString = SNI.toJavaString(password); // converts the bytes up to the null terminating character
		}

		try {
			SSLContextManager.setPrivateKey(contextID, privateKey, 0, privateKeySize, passwordString);
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}

	}

	/**
	 * 
	 * @param contextID
	 * @param nbChainCerts
	 * @param chainCertsTotalSize
	 * @return the total size of the chain certificates
	 * @throws NativeIOException
	 */
	public static int initChainBuffer(int contextID, int nbChainCerts, int chainCertsTotalSize) throws NativeIOException {
		// simple java implementation does not need additional buffer,
		// returns total size
		return chainCertsTotalSize;
	}

	/**
	 * 
	 * @param contextID
	 * @param certificate
	 * @param certificateSize
	 * @param format
	 * @param chainBufferSize
	 * @throws NativeIOException
	 */
	@SuppressWarnings("boxing")
	public static void addChainCertificate(int contextID, byte[] certificate, int certificateSize, int format, int chainBufferSize) throws NativeIOException {

		S3Interface.refreshContent(certificate, 0, certificateSize);

		try {
			SSLContextManager.addChainCertificate(contextID, certificate, 0, certificateSize);
		} catch (Exception e) {
			throw new NativeIOException(-202, e.getMessage());
		}
	}

}
