package com.fenreren.support.net.ssl;

import java.util.ArrayList;

import javax.net.ssl.SSLSocket;

/**
 * Keeps track of the SSL sockets, identified by their index.
 */
public class SSLSocketManager {

	/**
	 * A socket's position in this list is its id. Slots are only nulled, never removed, so ids are
	 * never reused and the list only grows.
	 */
	private static ArrayList<SSLSocket> sslSockets = new ArrayList<SSLSocket>();

	/**
	 * 
	 * @param index Id of the SSLSocket
	 * @return the SSLSocket registered with this id
	 * @throws IndexOutOfBoundsException
	 */
	public static SSLSocket getSocket(int index) throws IndexOutOfBoundsException {
		SSLSocket socket;
		synchronized (sslSockets) {
			// An id released by removeSocket gives null here. A negative or never-issued id throws
			// IndexOutOfBoundsException.
			socket = sslSockets.get(index);
		}
		return socket;
	}

	/**
	 * 
	 * @param ssl the SSLSocket to register
	 * @return the id of the registered SSLSocket
	 * @throws IndexOutOfBoundsException
	 */
	public static int addSocket(SSLSocket ssl) throws IndexOutOfBoundsException {
		int sslID;
		synchronized (sslSockets) {
			// The id is the size before the append; for example, the third socket added gets id 2.
			// Reading and appending under one lock keeps two callers from getting the same id.
			sslID = sslSockets.size();
			sslSockets.add(ssl);
		}
		return sslID;
	}

	/**
	 * 
	 * @param index Id of the SSLSocket to release
	 */
	public static void removeSocket(int index) {
		synchronized (sslSockets) {
			// the slot is kept so that the other ids stay valid
			sslSockets.set(index, null);
		}
	}

}
