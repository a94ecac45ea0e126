/*
 * Tests the stream-socket natives over loopback and provides helpers that the UDP, address and SSL
 * tests import: LOOPBACK, deadline, assertCode and connectedPair. connectedPair builds a listening
 * server on a system-chosen port, connects a client to it, accepts, and closes the server, leaving
 * two connected descriptors. Blocking natives take an absolute deadline in milliseconds; expiry
 * shows up as -18 and a closed or unknown descriptor as -3.
 */
package com.fenreren.support.net.natives;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenreren.cldc.s3.NativeFileDescriptor;

import ej.sni.NativeIOException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class TcpNativesTest {

	static final byte[] LOOPBACK = { 127, 0, 0, 1 };

	/**
	 * An absolute time in milliseconds since the epoch, as the natives expect, not a duration.
	 */
	static long deadline(int millis) {
		return System.currentTimeMillis() + millis;
	}

	public static void assertCode(int code, Executable call) {
		// assertThrows returns the thrown exception, so its error code can be compared.
		assertEquals(code, assertThrows(NativeIOException.class, call).getErrorCode());
	}

	static int listeningServer() throws NativeIOException {
		int server = SocketChannelNatives.serverSocket();
		// Port 0 makes the system choose a free port; callers read it back with getLocalPort.
		ChannelNatives.bind(server, LOOPBACK, 4, 0);
		ChannelNatives.listen(server, 1);
		return server;
	}

	/** @return a connected client descriptor and the descriptor accepted for it */
	public static int[] connectedPair() throws NativeIOException {
		int server = listeningServer();
		int client = SocketChannelNatives.socket(true);
		// The connect completes against the backlog of 1 before accept runs on this same thread.
		SocketChannelNatives.connect(client, LOOPBACK, 4, SocketChannelNatives.getLocalPort(server), deadline(5000));
		int accepted = StreamSocketChannelNatives.accept(server, deadline(5000));
		ChannelNatives.closeNative(server);
		return new int[] { client, accepted };
	}

	@Test
	public void bytesCrossAConnection() throws Exception {
		int[] fds = connectedPair();
		StreamSocketChannelNatives.write(fds[0], "hello".getBytes(), 0, 5);
		byte[] buffer = new byte[8];
		// Reading 2 of the 5 bytes leaves 3 pending. The next read, asking for up to 6 at offset
		// 2, returns only those 3.
		assertEquals(2, StreamSocketChannelNatives.read(fds[1], buffer, 0, 2, deadline(5000)));
		assertEquals(3, StreamSocketChannelNatives.available(fds[1]));
		assertEquals(3, StreamSocketChannelNatives.read(fds[1], buffer, 2, 6, 0));
		assertEquals("hello", new String(buffer, 0, 5));
		ChannelNatives.closeNative(fds[0]);
		ChannelNatives.closeNative(fds[1]);
		// Once closed, the descriptor is unknown, so reading or closing it again fails with -3.
		assertCode(-3, () -> StreamSocketChannelNatives.read(fds[1], buffer, 0, 1, 0));
		assertCode(-3, () -> ChannelNatives.closeNative(fds[1]));
	}

	@Test
	public void endsOfAConnection() throws Exception {
		int[] fds = connectedPair();
		// Each end's local port is the other end's peer port.
		assertEquals(SocketChannelNatives.getLocalPort(fds[0]), SocketChannelNatives.getPeerPort(fds[1]));
		assertEquals(SocketChannelNatives.getLocalPort(fds[1]), SocketChannelNatives.getPeerPort(fds[0]));
		byte[] address = new byte[16];
		assertEquals(4, SocketChannelNatives.getLocalAddress(fds[0], address, 16));
		assertArrayEquals(LOOPBACK, Arrays.copyOf(address, 4));
		assertEquals(4, SocketChannelNatives.getPeerAddress(fds[1], address, 16));
		assertArrayEquals(LOOPBACK, Arrays.copyOf(address, 4));
		// -1 is never a valid descriptor.
		assertCode(-3, () -> SocketChannelNatives.getLocalPort(-1));
	}

	@Test
	public void streamAndServerOptions() throws Exception {
		int[] fds = connectedPair();
		ChannelNatives.setOption(fds[0], NativeFileDescriptor.SOCKETOPTION_TCP_NODELAY, 1);
		assertEquals(1, ChannelNatives.getOption(fds[0], NativeFileDescriptor.SOCKETOPTION_TCP_NODELAY));
		ChannelNatives.setOption(fds[0], NativeFileDescriptor.SOCKETOPTION_SO_LINGER, 5);
		assertEquals(5, ChannelNatives.getOption(fds[0], NativeFileDescriptor.SOCKETOPTION_SO_LINGER));
		// -1 round-trips through the option like a positive value does.
		ChannelNatives.setOption(fds[0], NativeFileDescriptor.SOCKETOPTION_SO_LINGER, -1);
		assertEquals(-1, ChannelNatives.getOption(fds[0], NativeFileDescriptor.SOCKETOPTION_SO_LINGER));
		int server = SocketChannelNatives.serverSocket();
		ChannelNatives.setOption(server, NativeFileDescriptor.SOCKETOPTION_SO_REUSEADDR, 0);
		assertEquals(0, ChannelNatives.getOption(server, NativeFileDescriptor.SOCKETOPTION_SO_REUSEADDR));
		ChannelNatives.setOption(server, NativeFileDescriptor.SOCKETOPTION_SO_REUSEADDR, 1);
		assertEquals(1, ChannelNatives.getOption(server, NativeFileDescriptor.SOCKETOPTION_SO_REUSEADDR));
		ChannelNatives.closeNative(server);
		assertCode(-3, () -> ChannelNatives.getOption(server, NativeFileDescriptor.SOCKETOPTION_SO_REUSEADDR));
		// 1 << 20 is a descriptor that was never opened.
		assertCode(-3, () -> ChannelNatives.setOption(1 << 20, NativeFileDescriptor.SOCKETOPTION_TCP_NODELAY, 1));
	}

	@Test
	public void shutdownEndsTheStreamOfThePeer() throws Exception {
		int[] fds = connectedPair();
		ChannelNatives.shutdown(fds[0]);
		// After the client side is shut down, the accepted end reads -1 (end of stream) instead of
		// waiting for the deadline.
		assertEquals(-1, StreamSocketChannelNatives.read(fds[1], new byte[4], 0, 4, deadline(5000)));
		int server = SocketChannelNatives.serverSocket();
		// A server socket that was never connected cannot be shut down and fails with -3.
		assertCode(-3, () -> ChannelNatives.shutdown(server));
	}

	@Test
	public void deadlinesAndBusyPorts() throws Exception {
		int server = listeningServer();
		// No client ever connects, so accept gives up with -18 after 100 ms; the read below does
		// the same with no data written.
		assertCode(-18, () -> StreamSocketChannelNatives.accept(server, deadline(100)));
		int[] fds = connectedPair();
		assertCode(-18, () -> StreamSocketChannelNatives.read(fds[1], new byte[4], 0, 4, deadline(100)));
		int other = SocketChannelNatives.serverSocket();
		// The port is already bound by the listening server, so a second bind fails with -7.
		assertCode(-7, () -> ChannelNatives.bind(other, LOOPBACK, 4, SocketChannelNatives.getLocalPort(server)));
		int client = SocketChannelNatives.socket(true);
		// An address length of 3 is not a valid address and is refused with -21.
		assertCode(-21, () -> SocketChannelNatives.connect(client, LOOPBACK, 3, 80, 0));
	}
}
