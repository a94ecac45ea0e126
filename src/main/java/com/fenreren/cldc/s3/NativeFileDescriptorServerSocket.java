/*
 * Adapts a listening ServerSocket to the descriptor interface: bind, accept, a local address and
 * two integer options. Calls that have no meaning for a listener either return fixed values (null
 * peer address, port 0) or throw (connect and the byte-array options), and no streams are created.
 * setTimeout from the base class reaches server.setSoTimeout, which bounds how long accept blocks.
 */
package com.fenreren.cldc.s3;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class NativeFileDescriptorServerSocket extends NativeFileDescriptor {
	private final ServerSocket server;
	
	public NativeFileDescriptorServerSocket(ServerSocket server) {
		if (server == null) {
			throw new IllegalArgumentException("server must not be null");
		}
		this.server = server;
	}
	
	@Override
	public void bind(String hostname, int port) throws IOException {
		SocketAddress addr = new InetSocketAddress(hostname, port);
		server.bind(addr);
	}

	@Override
	public void connect(SocketAddress addr, int timeout) throws IOException {
		// Always fails, since a listening socket does not connect outward.
		throw new SocketException("can only connect socket channel");
	}
	@Override
	public byte[] getLocalAddress() {
		// Copies the address into a new 4- or 16-byte array; any other address type gives null.
		try {
			final InetAddress inetAddress = server.getInetAddress();
			byte[] addr = inetAddress.getAddress();
			if (inetAddress instanceof Inet4Address) {
				System.arraycopy(addr, 0, (addr = new byte[4]), 0, 4);
				return addr;
			} else if (inetAddress instanceof Inet6Address) {
				System.arraycopy(addr, 0, (addr = new byte[16]), 0, 16);
				return addr;
			} else {
				return null;
			}
		} catch (NullPointerException e) {
			// ServerSocket.getInetAddress returns null while unbound, and the resulting exception
			// ends here as a null result.
			return null;
		}
	}

	@Override
	public byte[] getPeerAddress() {
		return null;
	}

	@Override
	public int getPeerPort() {
		return 0;
	}

	@Override
	public int getLocalPort() {
		return server.getLocalPort();
	}

	@Override
	public boolean isBound() {
		return server.isBound();
	}


	@Override
	public void setOption(int option, int value) throws IOException {
		// Only receive buffer size and address reuse are handled. Reuse is on only for value 1,
		// and other codes are ignored.
		switch (option) {
		case SOCKETOPTION_SO_RCVBUF:
			server.setReceiveBufferSize(value);
			break;
		case SOCKETOPTION_SO_REUSEADDR:
			server.setReuseAddress(value==1);
			break;
		default:
			break;
		}
	}

	@Override
	public int getOption(int option) throws IOException {
		switch (option) {
		case SOCKETOPTION_SO_RCVBUF:
			return server.getReceiveBufferSize();
		case SOCKETOPTION_SO_REUSEADDR:
			return server.getReuseAddress()?1:0;
		// Unhandled codes read back as 0.
		default:
			return 0;
		}
	}

	@Override
	public void setOption(int option, byte[] value) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getOptionBytes(int option) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void initInputStream() throws IOException {
		// No input stream for server socket
	}

	@Override
	protected void initOutputStream() throws IOException {
		// No Output stream for server socket
	}
	
	/**
	 * Blocks until a client connects, or throws SocketTimeoutException once a timeout set through
	 * setTimeout expires.
	 */
	public Socket accept() throws IOException {
		return server.accept();
	}
	
	public ServerSocket getServerSocket() {
		return server;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	@Override
	protected void setSoTimeout(int timeout) throws SocketException {
		server.setSoTimeout(timeout);
	}
}
