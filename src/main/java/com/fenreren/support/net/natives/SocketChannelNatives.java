/*
 * Exposes socket operations to native callers by integer descriptor. The factory methods wrap a
 * new datagram, multicast, stream or server socket in a NativeFileDescriptor and register it with
 * addFD. The other methods turn the integer back into that object with getFD before acting on it.
 * Address bytes cross the boundary through caller buffers: refreshContent runs before a buffer is
 * read, and flushContent runs after one is written. Java exceptions become NativeIOException
 * codes: lookup, cast and null failures give -3, timeouts give -18 and other I/O failures give
 * -255.
 */
package com.fenreren.support.net.natives;

import com.fenreren.cldc.s3.NativeFileDescriptor;
import com.fenreren.cldc.s3.NativeFileDescriptorDatagramSocket;
import com.fenreren.cldc.s3.NativeFileDescriptorServerSocket;
import com.fenreren.cldc.s3.NativeFileDescriptorSocket;

import ej.sni.NativeIOException;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SocketChannelNatives extends ChannelNatives {

	/**
	 * Connects descriptor fd to the raw address held in addr. The address is first turned into its
	 * textual host form, because the descriptor's connect takes a host string and a port; timeout
	 * is passed through unchanged.
	 */
	public static void connect(int fd, byte[] addr, int addrLength, int port, long timeout) throws NativeIOException {

		InetAddress inetAddr;
		String addr_name;
		NativeFileDescriptor fd_obj;

		S3Interface.refreshContent(addr, 0, addrLength);
		try {
			try {
				// Only the first addrLength bytes are copied, because InetAddress.getByAddress
				// rejects any array that is not 4 or 16 bytes long; any other length ends in the
				// -21 code below.
				byte[] addrArray = new byte[addrLength];
				System.arraycopy(addr, 0, addrArray, 0, addrLength);
				inetAddr = InetAddress.getByAddress(addrArray);
				addr_name = inetAddr.getHostAddress();
			} catch (UnknownHostException e1) {
				throw new NativeIOException(-21, e1.getMessage());
			}

			fd_obj = getFD(fd);
			try {
				fd_obj.connect(addr_name, port, timeout);
			} catch (NullPointerException e) {
				// If getFD yields null, the call fails here with a NullPointerException, which is
				// reported with the same -3 as a bad index or a wrong descriptor type.
				throw new NativeIOException(-3, e.getMessage());
			}

		} catch (IndexOutOfBoundsException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (ClassCastException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (SocketTimeoutException e) {
			throw new NativeIOException(-18, e.getMessage());
		} catch (NativeIOException e) {
			// Codes already built above are passed on unchanged; without this clause the broader
			// IOException handler below would rewrap them as -255.
			throw e;
		} catch (IOException e) {
			throw new NativeIOException(-255, e.getMessage());
		}
	}

	public static int getLocalPort(int fd) throws NativeIOException {
		NativeFileDescriptor fd_obj;

		try {
			fd_obj = getFD(fd);
			try {
				return fd_obj.getLocalPort();
			} catch (NullPointerException e) {
				throw new NativeIOException(-3, e.getMessage());
			}
		} catch (IndexOutOfBoundsException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (ClassCastException e) {
			throw new NativeIOException(-3, e.getMessage());
		}
	}

	public static int getPeerPort(int fd) throws NativeIOException {
		NativeFileDescriptor fd_obj;

		try {
			fd_obj = getFD(fd);
			try {
				return fd_obj.getPeerPort();
			} catch (NullPointerException e) {
				throw new NativeIOException(-3, e.getMessage());
			}
		} catch (IndexOutOfBoundsException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (ClassCastException e) {
			throw new NativeIOException(-3, e.getMessage());
		}
	}

	/**
	 * Writes the local address bytes of the socket into addr and returns how many were written.
	 * The len argument is not consulted, so addr has to be large enough for the whole address
	 * before the call.
	 */
	public static int getLocalAddress(int fd, byte[] addr, int len) throws NativeIOException {
		NativeFileDescriptor fd_obj;
		byte[] sockname;

		try {
			fd_obj = getFD(fd);
			try {
				sockname = fd_obj.getLocalAddress();
				return getAddress(fd, addr, sockname);
			} catch (NullPointerException e) {
				throw new NativeIOException(-3, e.getMessage());
			}
		} catch (IndexOutOfBoundsException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (ClassCastException e) {
			throw new NativeIOException(-3, e.getMessage());
		}
	}

	public static int getPeerAddress(int fd, byte[] addr, int len) throws NativeIOException {
		NativeFileDescriptor fd_obj;
		byte[] peername;

		try {
			fd_obj = getFD(fd);
			try {
				peername = fd_obj.getPeerAddress();
				return getAddress(fd, addr, peername);
			} catch (NullPointerException e) {
				throw new NativeIOException(-3, e.getMessage());
			}
		} catch (IndexOutOfBoundsException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (ClassCastException e) {
			throw new NativeIOException(-3, e.getMessage());
		}
	}

	/**
	 * Shared by getLocalAddress and getPeerAddress. It returns 0 when the descriptor reports no
	 * address; otherwise it copies all of sockname to the start of name and flushes exactly those
	 * bytes.
	 */
	private static int getAddress(int fd, byte[] name, byte[] sockname) throws NativeIOException {
		if (sockname == null)
			return 0;
		else {
			int len = sockname.length;
			System.arraycopy(sockname, 0, name, 0, len);
			S3Interface.flushContent(name, 0, len);
			return len;
		}
	}

	public static int socket(boolean isStream) throws NativeIOException {
		// create the object to represent the new socket
		NativeFileDescriptor fd_obj;

		try {
			if (isStream == false) {
				// Passing a null SocketAddress creates the datagram socket unbound instead of
				// binding it to a port right away.
				fd_obj = new NativeFileDescriptorDatagramSocket(new DatagramSocket(null));
			} else {
				fd_obj = new NativeFileDescriptorSocket(new Socket());
			}
			// The value from addFD is the integer the native side passes as fd to every later call
			// on this socket.
			return addFD(fd_obj);
		} catch (IOException e) {
			throw new NativeIOException(-255, e.getMessage());
		}
	}

	public static int multicastSocket() throws NativeIOException {
		// create the object to represent the new multicast socket
		NativeFileDescriptor fd_obj;

		try {
			// Multicast sockets use the datagram descriptor wrapper and are likewise created
			// unbound through a null SocketAddress.
			fd_obj = new NativeFileDescriptorDatagramSocket(new MulticastSocket(null));
			return addFD(fd_obj);
		} catch (IOException e) {
			throw new NativeIOException(-255, e.getMessage());
		}
	}
	
	public static int serverSocket() throws NativeIOException  {
		// create the object to represent the new server socket
		NativeFileDescriptor fd_obj;

		try {
			fd_obj = new NativeFileDescriptorServerSocket(new ServerSocket());
			return addFD(fd_obj);
		} catch (IOException e) {
			throw new NativeIOException(-255, e.getMessage());
		}
	}	
	
}
