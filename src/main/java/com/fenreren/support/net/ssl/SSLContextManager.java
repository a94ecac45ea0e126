package com.fenreren.support.net.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Keeps track of the SSL contexts, identified by their index, with the certificates and the key
 * set on each.
 */
public class SSLContextManager {

	/**
	 * What was set on one context. getContext initialises the context from it.
	 */
	private static class ContextEntry {
		final SSLContext context;
		final ArrayList<Certificate> trustedCerts = new ArrayList<Certificate>();
		Certificate certificate;
		final ArrayList<Certificate> chainCerts = new ArrayList<Certificate>();
		PrivateKey privateKey;

		ContextEntry(SSLContext context) {
			this.context = context;
		}
	}

	/**
	 * A context's position in this list is its id. Slots are only nulled, never removed, so ids are
	 * never reused and the list only grows.
	 */
	private static ArrayList<ContextEntry> contexts = new ArrayList<ContextEntry>();

	/**
	 * @param context the SSLContext to register
	 * @return the id of the registered context
	 */
	public static int addContext(SSLContext context) {
		synchronized (contexts) {
			int contextID = contexts.size();
			contexts.add(new ContextEntry(context));
			return contextID;
		}
	}

	/**
	 * @param id Id of the context
	 * @return the context, initialised with the key, certificates and trusted certificates set so
	 *         far; with no trusted certificate, no peer is trusted
	 * @throws GeneralSecurityException if the context can't be initialised
	 * @throws IOException if the in-memory key store can't be made
	 */
	public static SSLContext getContext(int id) throws GeneralSecurityException, IOException {
		synchronized (contexts) {
			ContextEntry entry = getEntry(id);
			KeyManager[] keyManagers = null;
			if (entry.privateKey != null && entry.certificate != null) {
				ArrayList<Certificate> chain = new ArrayList<Certificate>();
				chain.add(entry.certificate);
				chain.addAll(entry.chainCerts);
				char[] keyPassword = new char[0];
				KeyStore keyStore = emptyKeyStore();
				keyStore.setKeyEntry("key", entry.privateKey, keyPassword, chain.toArray(new Certificate[0]));
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagerFactory.init(keyStore, keyPassword);
				keyManagers = keyManagerFactory.getKeyManagers();
			}
			KeyStore trustStore = emptyKeyStore();
			for (int i = 0; i < entry.trustedCerts.size(); i++) {
				trustStore.setCertificateEntry("trusted" + i, entry.trustedCerts.get(i));
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
			entry.context.init(keyManagers, trustManagerFactory.getTrustManagers(), null);
			return entry.context;
		}
	}

	/**
	 * @param id Id of the context to release
	 */
	public static void removeContext(int id) {
		synchronized (contexts) {
			// the slot is kept so that the other ids stay valid
			contexts.set(id, null);
		}
	}

	public static void addTrustedCert(int id, byte[] cert, int offset, int length) throws GeneralSecurityException {
		Certificate certificate = parseCertificate(cert, offset, length);
		synchronized (contexts) {
			getEntry(id).trustedCerts.add(certificate);
		}
	}

	public static void clearTrustStore(int id) {
		synchronized (contexts) {
			getEntry(id).trustedCerts.clear();
		}
	}

	public static void setCertificate(int id, byte[] cert, int offset, int length) throws GeneralSecurityException {
		Certificate certificate = parseCertificate(cert, offset, length);
		synchronized (contexts) {
			getEntry(id).certificate = certificate;
		}
	}

	public static void addChainCertificate(int id, byte[] cert, int offset, int length) throws GeneralSecurityException {
		Certificate certificate = parseCertificate(cert, offset, length);
		synchronized (contexts) {
			getEntry(id).chainCerts.add(certificate);
		}
	}

	/**
	 * @param key a PKCS#8 key, RSA or EC, in PEM or DER
	 * @param password null for a plain key, else the password of an encrypted PKCS#8 key
	 */
	public static void setPrivateKey(int id, byte[] key, int offset, int length, String password) throws Exception {
		PrivateKey privateKey = parsePrivateKey(key, offset, length, password);
		synchronized (contexts) {
			getEntry(id).privateKey = privateKey;
		}
	}

	/**
	 * Forgets the certificate, its chain and the private key.
	 */
	public static void clearKeyStore(int id) {
		synchronized (contexts) {
			ContextEntry entry = getEntry(id);
			entry.certificate = null;
			entry.chainCerts.clear();
			entry.privateKey = null;
		}
	}

	/**
	 * Call with the list locked. A negative or never issued id throws IndexOutOfBoundsException.
	 */
	private static ContextEntry getEntry(int id) {
		ContextEntry entry = contexts.get(id);
		if (entry == null) {
			throw new IllegalArgumentException("SSL context " + id + " is freed");
		}
		return entry;
	}

	private static KeyStore emptyKeyStore() throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		return keyStore;
	}

	/**
	 * CertificateFactory reads X.509 certificates in PEM and in DER.
	 */
	private static Certificate parseCertificate(byte[] cert, int offset, int length) throws GeneralSecurityException {
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert, offset, length));
	}

	private static PrivateKey parsePrivateKey(byte[] key, int offset, int length, String password) throws Exception {
		byte[] der = Arrays.copyOfRange(key, offset, offset + length);
		String text = new String(der, StandardCharsets.US_ASCII);
		int begin = text.indexOf("-----BEGIN");
		if (begin >= 0) {
			// PEM: the base64 text between the end of the BEGIN line and the END line
			int start = text.indexOf("-----", begin + 10) + 5;
			der = Base64.getMimeDecoder().decode(text.substring(start, text.indexOf("-----END", start)));
		}
		PKCS8EncodedKeySpec spec;
		if (password == null) {
			spec = new PKCS8EncodedKeySpec(der);
		} else {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
			// PBES2 names its key derivation and cipher in its parameters, such as
			// PBEWithHmacSHA256AndAES_256
			AlgorithmParameters parameters = info.getAlgParameters();
			String algorithm = "PBES2".equals(info.getAlgName()) ? parameters.toString() : info.getAlgName();
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray())), parameters);
			spec = info.getKeySpec(cipher);
		}
		InvalidKeySpecException failure = null;
		for (String algorithm : new String[] { "RSA", "EC" }) {
			try {
				return KeyFactory.getInstance(algorithm).generatePrivate(spec);
			} catch (InvalidKeySpecException e) {
				failure = e;
			}
		}
		throw failure;
	}
}
