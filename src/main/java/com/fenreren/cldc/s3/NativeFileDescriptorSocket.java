/*
 * Adapts a stream Socket to the descriptor interface. Its stream hooks assign the socket's own
 * input and output streams, so the inherited lazy accessors and the byte read, write and flush
 * methods work on the socket. Integer option codes map through switches to the matching Socket
 * setters and getters, with boolean options on only for value 1 and read back as 1 or 0. A timeout
 * set through setTimeout bounds blocking reads, while connect takes a relative timeout that the
 * base class can derive from a deadline.
 */
package com.fenreren.cldc.s3;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class NativeFileDescriptorSocket extends NativeFileDescriptor {

	private final Socket socket;

	/**
	 * A null socket is refused here, so every other method can use the field without a check.
	 */
	public NativeFileDescriptorSocket(Socket socket) {
		if (socket == null) {
			throw new IllegalArgumentException();
		}
		this.socket = socket;
	}

	/**
	 * inputStream() calls this only while the field is null; assigning it here makes later calls
	 * reuse the same stream.
	 */
	@Override
	public void initInputStream() throws IOException {
		inputStream = socket.getInputStream();
	}

	@Override
	public void initOutputStream() throws IOException {
		outputStream = socket.getOutputStream();
	}

	/**
	 * A timeout of 0 waits without limit; a positive timeout that expires throws
	 * SocketTimeoutException.
	 */
	@Override
	public void connect(SocketAddress addr, int timeout) throws IOException {
    socket.connect(addr, timeout);
	}

	/**
	 * Closes the socket rather than the streams; Socket.close also closes the socket's input and
	 * output streams.
	 */
	@Override
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public void bind(String hostname, int port) throws IOException {
		SocketAddress addr = new InetSocketAddress(hostname, port);
		socket.bind(addr);
	}

	@Override
	public byte[] getLocalAddress() {
		// Copies the address into a new 4- or 16-byte array; any other address type gives null.
		try {
			final InetAddress localAddress = socket.getLocalAddress();
			byte[] addr = localAddress.getAddress();
			if (localAddress instanceof Inet4Address) {
				System.arraycopy(addr, 0, (addr = new byte[4]), 0, 4);
				return addr;
			} else if (localAddress instanceof Inet6Address) {
				System.arraycopy(addr, 0, (addr = new byte[16]), 0, 16);
				return addr;
			} else {
				return null;
			}
		} catch (NullPointerException e) {
			return null;
		}
	}

	@Override
	public byte[] getPeerAddress() {
		try {
			final InetAddress inetAddress = socket.getInetAddress();
			byte[] addr = inetAddress.getAddress();
			if (inetAddress instanceof Inet4Address) {
				System.arraycopy(addr, 0, (addr = new byte[4]), 0,
						4);
				return addr;
			} else if (inetAddress instanceof Inet6Address) {
				System.arraycopy(addr, 0, (addr = new byte[16]), 0,
						16);
				return addr;
			} else {
				return null;
			}
		} catch (NullPointerException e) {
			// Socket.getInetAddress returns null while unconnected, so an unconnected socket
			// yields null here.
			return null;
		}
	}

	@Override
	public int getPeerPort() {
		// Socket.getPort returns 0 while unconnected.
		return socket.getPort();
	}

	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public void setOption(int option, int value) throws SocketException {
		switch (option) {
		case SOCKETOPTION_SO_KEEPALIVE:
			socket.setKeepAlive(value == 1);
			break;
		// A value of -1 disables lingering. Any other value enables it for that many seconds, so 5
		// lets close wait up to 5 seconds for unsent data. getSoLinger returns -1 when lingering
		// is off, so reads mirror this encoding.
		case SOCKETOPTION_SO_LINGER:
			socket.setSoLinger(value != -1, value);
			break;
		case SOCKETOPTION_SO_SNDBUF:
			socket.setSendBufferSize(value);
			break;
		case SOCKETOPTION_SO_RCVBUF:
			socket.setReceiveBufferSize(value);
			break;
		case SOCKETOPTION_SO_REUSEADDR:
			socket.setReuseAddress(value == 1);
			break;
		case SOCKETOPTION_SO_OOBINLINE:
			socket.setOOBInline(value == 1);
			break;
		case SOCKETOPTION_TCP_NODELAY:
			socket.setTcpNoDelay(value == 1);
			break;
		case SOCKETOPTION_IP_TOS:
			socket.setTrafficClass(value);
			break;
		// Unknown codes are ignored without error.
		default:
			break;
		}
	}

	@Override
	public int getOption(int option) throws SocketException, IOException {
		switch (option) {
		case SOCKETOPTION_SO_KEEPALIVE:
			return socket.getKeepAlive()?1:0;
		case SOCKETOPTION_SO_LINGER:
			return socket.getSoLinger();
		case SOCKETOPTION_SO_SNDBUF:
			return socket.getSendBufferSize();
		case SOCKETOPTION_SO_RCVBUF:
			return socket.getReceiveBufferSize();
		case SOCKETOPTION_SO_REUSEADDR:
			return socket.getReuseAddress()?1:0;
		case SOCKETOPTION_SO_OOBINLINE:
			return socket.getOOBInline()?1:0;
		case SOCKETOPTION_TCP_NODELAY:
			return socket.getTcpNoDelay()?1:0;
		case SOCKETOPTION_IP_TOS:
			return socket.getTrafficClass();
		// Unknown codes read back as 0, which looks the same as an option that is off.
		default:
			return 0;
		}
	}

	/**
	 * Byte-array options are not supported for stream sockets.
	 */
	@Override
	public void setOption(int option, byte[] value) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getOptionBytes(int option) throws IOException {
		throw new UnsupportedOperationException();
	}

	public Socket getSocket() {
		return socket;
	}

	@Override
	public boolean isBound() {
		return socket.isBound();
	}

	/**
	 * These overrides only delegate to the base class, which reads and writes through the lazily
	 * created socket streams.
	 */
	@Override
	public int read() throws IOException {
		return super.read();
	}

	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		return super.read(buf, offset, length);
	}

	@Override
	public void write(int b) throws IOException {
		super.write(b);
	}

	@Override
	public void write(byte[] buf, int offset, int length) throws IOException {
		super.write(buf, offset, length);
	}

	/**
	 * Bounds how long a read on the input stream blocks before SocketTimeoutException; 0 means no
	 * limit.
	 */
	@Override
	protected void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}
}
