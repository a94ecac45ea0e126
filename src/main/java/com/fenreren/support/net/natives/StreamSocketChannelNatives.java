/*
 * Implements the stream-socket data path for native callers. read, write and available act on a
 * descriptor resolved with getFD. accept turns a listening server descriptor into a new connected
 * descriptor registered with addFD. Caller buffers are refreshed before write sends them and
 * flushed after read fills them. Failures become NativeIOException codes: -3 for a bad descriptor,
 * -18 for a timeout, -11 for a closed channel and -255 for other socket or I/O errors.
 */
package com.fenreren.support.net.natives;

import com.fenreren.cldc.s3.NativeFileDescriptor;
import com.fenreren.cldc.s3.NativeFileDescriptorServerSocket;
import com.fenreren.cldc.s3.NativeFileDescriptorSocket;

import ej.sni.NativeIOException;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;

public class StreamSocketChannelNatives extends SocketChannelNatives {

	public static int read(int fd, byte[] dst, int index, int length, long timeout) throws NativeIOException {
		NativeFileDescriptor fd_obj;
		int returned_length = -1;

		try {
			fd_obj = getFD(fd);
			try {
				// The timeout is set again on every call before reading, so each read uses the
				// value the caller passes now and not one left from an earlier call.
				fd_obj.setTimeout(timeout);
				returned_length = fd_obj.read(dst, index, length);
				// Only a positive count is flushed; when the result is 0 or less, no bytes of dst
				// need to be published.
				if (returned_length > 0)
					S3Interface.flushContent(dst, index, returned_length);
				return returned_length;
			} catch (NullPointerException e) {
				throw new NativeIOException(-3, e.getMessage());
			}
		} catch (IndexOutOfBoundsException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (SocketTimeoutException e) {
			throw new NativeIOException(-18, e.getMessage());
		} catch (SocketException e) {
			throw new NativeIOException(-255, e.getMessage());
		} catch (ClosedChannelException e) {
			throw new NativeIOException(-11, e.getMessage());
		} catch (NativeIOException e) {
			throw e;
		} catch (IOException e) {
			throw new NativeIOException(-255, e.getMessage());
		}
	}

	public static int accept(int fd, long timeout) throws NativeIOException {
		NativeFileDescriptorServerSocket fd_obj;
			
		try {
			// A descriptor that is not a server socket fails this cast, and the ClassCastException
			// handler reports it as -3.
			fd_obj = (NativeFileDescriptorServerSocket) getFD(fd);
			if (fd_obj == null) throw new NativeIOException(-3, null);
			fd_obj.setTimeout(timeout);
			Socket sock = fd_obj.accept();    		
			// A null socket from accept is reported as a general failure (-255), not as a bad
			// descriptor.
			if (sock == null) throw new NativeIOException(-255, null);
			// The accepted connection gets its own new descriptor; the listening descriptor is
			// left registered, so it can accept again.
			NativeFileDescriptor accepted_obj = new NativeFileDescriptorSocket(sock);   		
            return addFD(accepted_obj);
		} catch (IndexOutOfBoundsException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (ClassCastException e) {
			throw new NativeIOException(-3, e.getMessage());
		} catch (SocketTimeoutException e) {
			throw new NativeIOException(-18, e.getMessage());
		} catch (SocketException e) {
			throw new NativeIOException(-255, e.getMessage());
		} catch (ClosedChannelException e) {
			throw new NativeIOException(-11, e.getMessage());
		} catch (NativeIOException e) {
			// Keeps the -3 and -255 codes thrown inside the try from being rewrapped as -255 by
			// the IOException handler below.
			throw e;
		} catch (IOException e) {
			throw new NativeIOException(-255, e.getMessage());
		}
	}
	
	public static int available(int fd) throws NativeIOException {
		NativeFileDescriptor fd_obj;
		int int_value;    		

		try {    	
			try {
				fd_obj = getFD(fd);
				// Returns whatever count the descriptor reports; a missing descriptor shows up as
				// a NullPointerException, which is mapped to -3.
				int_value = fd_obj.available();
			} catch (NullPointerException e) {
				throw new NativeIOException(-3,e.getMessage());
			}
		} catch (IndexOutOfBoundsException e) {
			throw new NativeIOException(-3,e.getMessage());
		} catch (NativeIOException e) {
			throw e;
		} catch (IOException ioe) {
			throw new NativeIOException(-255,ioe.getMessage());
		}
		return int_value;
	}

	public static void write(int fd, byte[] src, int index, int length) throws NativeIOException {
		NativeFileDescriptor fd_obj;

		// The caller's bytes from index to index+length are refreshed before sending, so the write
		// sees their current content.
		S3Interface.refreshContent(src, index, length);
		try {
			fd_obj = getFD(fd);
			try {
				fd_obj.write(src, index, length);
			} catch (NullPointerException e) {
				throw new NativeIOException(-3,e.getMessage());
			}
		} catch (IndexOutOfBoundsException e) {
			throw new NativeIOException(-3,e.getMessage());
		} catch (SocketTimeoutException e) {
			throw new NativeIOException(-18, e.getMessage());
		} catch (SocketException e) {
			throw new NativeIOException(-255, e.getMessage());
		} catch (ClosedChannelException e) {
			throw new NativeIOException(-11, e.getMessage());
		} catch (NativeIOException e) {
			throw e;
		} catch (IOException e) {
			throw new NativeIOException(-255,e.getMessage());
		}
	}
}
