/*
 * Tests the datagram and multicast natives on loopback, reusing the helpers of TcpNativesTest.
 * Sockets are bound to port 0 and their chosen ports read back. assertReceived decodes receive's
 * packed result: the long holds the data length in its upper 32 bits and the address length in its
 * lower 32. The sender buffer holds the address followed by the port.
 */
package com.fenreren.support.net.natives;

import static com.fenreren.support.net.natives.TcpNativesTest.LOOPBACK;
import static com.fenreren.support.net.natives.TcpNativesTest.assertCode;
import static com.fenreren.support.net.natives.TcpNativesTest.deadline;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenreren.cldc.s3.NativeFileDescriptor;

import ej.sni.NativeIOException;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class UdpNativesTest {

	static int boundSocket(int fd) throws NativeIOException {
		ChannelNatives.bind(fd, LOOPBACK, 4, 0);
		return fd;
	}

	/** Receives one datagram and checks its bytes and its sender. */
	static void assertReceived(int fd, String text, int senderPort) throws NativeIOException {
		byte[] buffer = new byte[32];
		byte[] remoteHost = new byte[20];
		long lengths = DatagramSocketChannelNatives.receive(fd, buffer, 0, 32, remoteHost, 20, deadline(5000));
		assertEquals(text.length(), (int) (lengths >> 32));
		assertEquals(4, (int) lengths);
		assertEquals(text, new String(buffer, 0, text.length()));
		assertArrayEquals(LOOPBACK, Arrays.copyOf(remoteHost, 4));
		// The port sits in bytes 4 and 5, low byte first. For 8080 (0x1F90), byte 4 is 0x90 and
		// byte 5 is 0x1F. The & 0xFF keeps 0x90, which is -112 as a signed byte, from turning
		// negative.
		assertEquals(senderPort, (remoteHost[4] & 0xFF) | (remoteHost[5] & 0xFF) << 8);
	}

	@Test
	public void datagramsCarryTheirSender() throws Exception {
		// false asks for a datagram socket, where the TCP tests pass true for a stream socket.
		int receiver = boundSocket(SocketChannelNatives.socket(false));
		int sender = boundSocket(SocketChannelNatives.socket(false));
		int receiverPort = SocketChannelNatives.getLocalPort(receiver);
		// An unconnected send names its destination address and port with each datagram.
		DatagramSocketChannelNatives.send(sender, "ping".getBytes(), 0, 4, LOOPBACK, 4, receiverPort);
		assertReceived(receiver, "ping", SocketChannelNatives.getLocalPort(sender));

		// Connecting a datagram socket only records its peer: getPeerPort reports it, and after
		// disconnect it reports -1.
		SocketChannelNatives.connect(sender, LOOPBACK, 4, receiverPort, 0);
		assertEquals(receiverPort, SocketChannelNatives.getPeerPort(sender));
		DatagramSocketChannelNatives.disconnect(sender);
		assertEquals(-1, SocketChannelNatives.getPeerPort(sender));
		// The only datagram was already received, so the receive times out with -18.
		assertCode(-18, () -> DatagramSocketChannelNatives.receive(receiver, new byte[4], 0, 4, new byte[20], 20, deadline(100)));
		ChannelNatives.closeNative(receiver);
		ChannelNatives.closeNative(sender);
	}

	@Test
	public void multicastOnLoopback() throws Exception {
		// A multicast group address in the 239 range.
		byte[] group = { (byte) 239, (byte) 255, 0, 42 };
		int member = SocketChannelNatives.multicastSocket();
		// The member binds to the any-address (four zero bytes) so datagrams sent to the group
		// address reach it.
		ChannelNatives.bind(member, new byte[4], 4, 0);
		// Multicast traffic goes through the loopback interface; the join below names the same
		// interface.
		ChannelNatives.setOption(member, NativeFileDescriptor.SOCKETOPTION_IP_MULTICAST_IF, LOOPBACK, 4);
		MulticastSocketChannelNatives.joinOrLeave(member, true, group, 4, LOOPBACK, 4);

		int sender = SocketChannelNatives.multicastSocket();
		ChannelNatives.bind(sender, LOOPBACK, 4, 0);
		ChannelNatives.setOption(sender, NativeFileDescriptor.SOCKETOPTION_IP_MULTICAST_IF, LOOPBACK, 4);
		// A time-to-live of 0 keeps the datagram on this host; the value reads back unchanged.
		MulticastSocketChannelNatives.setTimeToLive(sender, 0);
		assertEquals(0, MulticastSocketChannelNatives.getTimeToLive(sender));
		// Sent to the group on the member's port, not to the member's own address.
		DatagramSocketChannelNatives.send(sender, "to all".getBytes(), 0, 6, group, 4, SocketChannelNatives.getLocalPort(member));
		assertReceived(member, "to all", SocketChannelNatives.getLocalPort(sender));
		MulticastSocketChannelNatives.joinOrLeave(member, false, group, 4, LOOPBACK, 4);
		// The group was already left, so leaving again fails with -255.
		assertCode(-255, () -> MulticastSocketChannelNatives.joinOrLeave(member, false, group, 4, LOOPBACK, 4));
	}

	@Test
	public void datagramAndMulticastOptions() throws Exception {
		int datagram = SocketChannelNatives.socket(false);
		ChannelNatives.setOption(datagram, NativeFileDescriptor.SOCKETOPTION_SO_BROADCAST, 1);
		assertEquals(1, ChannelNatives.getOption(datagram, NativeFileDescriptor.SOCKETOPTION_SO_BROADCAST));
		// The time-to-live natives refuse a plain datagram socket with -3.
		assertCode(-3, () -> MulticastSocketChannelNatives.getTimeToLive(datagram));

		int multicast = SocketChannelNatives.multicastSocket();
		ChannelNatives.setOption(multicast, NativeFileDescriptor.SOCKETOPTION_IP_TTL, 7);
		assertEquals(7, ChannelNatives.getOption(multicast, NativeFileDescriptor.SOCKETOPTION_IP_TTL));
		ChannelNatives.setOption(multicast, NativeFileDescriptor.SOCKETOPTION_IP_MULTICAST_LOOP, 0);
		assertEquals(0, ChannelNatives.getOption(multicast, NativeFileDescriptor.SOCKETOPTION_IP_MULTICAST_LOOP));
		ChannelNatives.setOption(multicast, NativeFileDescriptor.SOCKETOPTION_IP_MULTICAST_LOOP, 1);
		assertEquals(1, ChannelNatives.getOption(multicast, NativeFileDescriptor.SOCKETOPTION_IP_MULTICAST_LOOP));
		// only the first four bytes of the buffer make the address
		ChannelNatives.setOption(multicast, NativeFileDescriptor.SOCKETOPTION_IP_MULTICAST_IF, Arrays.copyOf(LOOPBACK, 16), 4);
		byte[] address = new byte[16];
		// The buffer form of getOption writes the address and returns its length, 4.
		assertEquals(4, ChannelNatives.getOption(multicast, NativeFileDescriptor.SOCKETOPTION_IP_MULTICAST_IF, address, 16));
		assertArrayEquals(LOOPBACK, Arrays.copyOf(address, 4));
	}
}
