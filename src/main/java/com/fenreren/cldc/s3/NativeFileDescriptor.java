/*
 * Defines integer option codes and a common interface over a socket-like descriptor, with lazily
 * created input and output streams. The byte read, write and flush calls first go through
 * inputStream() or outputStream(), which call the subclass's initInputStream or initOutputStream
 * while the field is still null. Subclasses supply stream creation, timeouts, binding, connecting,
 * addresses and option handling. Timeouts given as absolute deadlines are turned into relative
 * millisecond values by getSoTimeout before they reach setSoTimeout or connect.
 */
package com.fenreren.cldc.s3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * abstraction for native network or file system file descriptor.
 *
 */
public abstract class NativeFileDescriptor {
	/**
	 * Integer codes accepted by setOption, getOption, setOption with bytes and getOptionBytes;
	 * each subclass decides which codes it acts on.
	 */
	public static final int SOCKETOPTION_SO_KEEPALIVE = 0x0008;
	public static final int SOCKETOPTION_SO_LINGER = 0x0080;
	public static final int SOCKETOPTION_SO_BINDADDR = 0x000F;
	public static final int SOCKETOPTION_SO_SNDBUF = 0x1001;
	public static final int SOCKETOPTION_SO_RCVBUF = 0x1002;
	public static final int SOCKETOPTION_SO_REUSEADDR = 0x0004;
	public static final int SOCKETOPTION_SO_BROADCAST = 0x0020;
	public static final int SOCKETOPTION_SO_OOBINLINE = 0x1003;
	public static final int SOCKETOPTION_TCP_NODELAY = 0x0001;
	public static final int SOCKETOPTION_IP_MULTICAST_IF = 0x0010;
	public static final int SOCKETOPTION_IP_MULTICAST_IF2 = 0x001f;
	public static final int SOCKETOPTION_IP_MULTICAST_LOOP = 0x0012;
	public static final int SOCKETOPTION_IP_TOS = 0x0003;
	public static final int SOCKETOPTION_IP_TTL = 0x1E61;

	protected InputStream inputStream;
	protected OutputStream outputStream;

	/**
	 * Returns the field as it stands without creating it, so the value is null until inputStream()
	 * or a subclass has set it.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	protected abstract void initInputStream() throws IOException;

	protected abstract void initOutputStream() throws IOException;

	/**
	 * Creates the stream on first use. If initInputStream does not assign the field, null is
	 * returned and every later call tries again.
	 */
	public InputStream inputStream() throws IOException {
		if (inputStream == null) {
			initInputStream();
		}
		return inputStream;
	}

	public OutputStream outputStream() throws IOException {
		if (outputStream == null) {
			initOutputStream();
		}
		return outputStream;
	}
	
	public int available() throws IOException {
		return inputStream().available();
	}

	public int read() throws IOException {
		return inputStream().read();
	}

	public int read(byte[] buf, int offset, int length) throws IOException {
		return inputStream().read(buf, offset, length);
	}

	public void write(int b) throws IOException {
		outputStream().write(b);
	}

	public void write(byte[] buf, int offset, int length) throws IOException {
		outputStream().write(buf, offset, length);
	}

	public void flush() throws IOException {
		outputStream().flush();
	}

	/**
	 * Both streams are attempted even if the first close fails; when both fail, the output
	 * stream's exception is the one thrown.
	 */
	public void close() throws IOException {
		IOException pending = null;
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			pending = e;
		}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			pending = e;
		}
		if (pending != null) {
			throw pending;
		}
	}

	public void setTimeout(long absoluteTimeout) throws SocketException {
		setSoTimeout(getSoTimeout(absoluteTimeout));
	}

	/**
	 * absoluteTimeout is a wall-clock deadline in milliseconds, on the same scale as
	 * System.currentTimeMillis; 0 means no timeout and maps to 0.
	 */
	public static int getSoTimeout(long absoluteTimeout) {
		if (absoluteTimeout == 0) {
			return 0;
		}
		// For a deadline 2500 ms from now this yields 2500.
		int timeout = (int) (absoluteTimeout - System.currentTimeMillis());
		// A deadline already reached yields 1, not 0 or a negative value: setSoTimeout and connect
		// treat 0 as waiting forever and reject negative values.
		if (timeout <= 0) {
			return 1;
		}
		return timeout;
	}

	protected abstract void setSoTimeout(int timeout)
			throws SocketException;

	public abstract void bind(String hostname, int port)
			throws IOException;

	/**
	 * A zero deadline becomes a zero timeout, which Socket.connect treats as no limit.
	 */
	public void connect(String hostname, int port, long absoluteTimeout)
			throws IOException {
		connect(new InetSocketAddress(hostname, port),
				getSoTimeout(absoluteTimeout));
	}

	public abstract void connect(SocketAddress addr, int timeout)
			throws IOException;

	public abstract byte[] getLocalAddress();

	public abstract byte[] getPeerAddress();

	public abstract int getPeerPort();

	public abstract int getLocalPort();

	public abstract boolean isBound();

	public abstract void setOption(int option, int value)
			throws IOException;

	public abstract int getOption(int option)
			throws IOException;

	public abstract void setOption(int option, byte[] value)
			throws IOException;

	public abstract byte[] getOptionBytes(int option)
			throws IOException;
}
