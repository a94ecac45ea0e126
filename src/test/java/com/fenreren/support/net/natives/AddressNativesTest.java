/*
 * Tests the DNS, local-address and network-interface natives against the host's own loopback
 * setup. Names go in as zero-terminated byte arrays with a length that leaves out the zero.
 * Results are written into caller buffers, and their lengths are returned. Failures arrive as
 * NativeIOException codes, checked through TcpNativesTest.assertCode.
 */
package com.fenreren.support.net.natives;

import static com.fenreren.support.net.natives.TcpNativesTest.LOOPBACK;
import static com.fenreren.support.net.natives.TcpNativesTest.assertCode;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class AddressNativesTest {

	/** A name as the VM passes it: its bytes, then a zero. */
	static byte[] zeroTerminated(String text) {
		return Arrays.copyOf(text.getBytes(), text.length() + 1);
	}

	@Test
	public void namesResolveBothWays() throws Exception {
		byte[] localhost = zeroTerminated("localhost");
		// 9 is the length of "localhost" without its terminator.
		int count = DNSNatives.getHostByNameCount(localhost, 9);
		assertTrue(count >= 1);
		byte[] address = new byte[16];
		int length = DNSNatives.getHostByNameAt(0, localhost, 9, address, 16);
		assertTrue(InetAddress.getByAddress(Arrays.copyOf(address, length)).isLoopbackAddress());
		// Index count is one past the last result, so the lookup is refused with -21.
		assertCode(-21, () -> DNSNatives.getHostByNameAt(count, localhost, 9, address, 16));

		byte[] hostname = new byte[64];
		// The name is written with a zero after it, so comparing 10 bytes checks both the 9
		// returned characters and the terminator.
		assertEquals(9, DNSNatives.getHostByAddr(LOOPBACK, 4, hostname, 64));
		assertArrayEquals(localhost, Arrays.copyOf(hostname, 10));
		// an unclosed IPv6 literal is refused without any lookup
		assertCode(-21, () -> DNSNatives.getHostByNameCount(zeroTerminated("[::1"), 4));
	}

	@Test
	public void localAddresses() throws Exception {
		byte[] result = new byte[256];
		int length = NetworkAddressNatives.getLocalHostnameNative(result, 256);
		assertEquals(InetAddress.getLocalHost().getHostName(), new String(result, 0, length));
		assertEquals(0, result[length]);
		assertEquals(4, NetworkAddressNatives.lookupInaddrAny(result, 256));
		// The any-address is four zero bytes.
		assertArrayEquals(new byte[4], Arrays.copyOf(result, 4));
		assertEquals(4, NetworkAddressNatives.loopbackAddress(result, 256));
		assertArrayEquals(LOOPBACK, Arrays.copyOf(result, 4));
	}

	@Test
	public void loopbackInterface() throws Exception {
		int count = NetworkInterfaceNatives.getVMInterfacesCount();
		byte[] name = new byte[32];
		int index = -1;
		int length;
		// Walks the interfaces by index until one is named "lo". The index then stays at that
		// interface's position for the address and flag calls below.
		do {
			length = NetworkInterfaceNatives.getVMInterface(++index, name, 32);
			assertEquals(0, name[length]);
		} while (!"lo".equals(new String(name, 0, length)));

		int addresses = NetworkInterfaceNatives.getVMInterfaceAddressesCount(index, name, length);
		boolean ipv4Found = false;
		byte[] info = new byte[18];
		for (int i = 0; i < addresses; i++) {
			// A return of 11 marks an IPv4 entry. Byte 0 holds the address length 4, bytes 1 to 4
			// hold the address, and byte 5 is expected to be 8.
			if (NetworkInterfaceNatives.getVMInterfaceAddress(index, name, length, i, info, 18) == 11) {
				assertEquals(4, info[0]);
				assertArrayEquals(LOOPBACK, Arrays.copyOfRange(info, 1, 5));
				assertEquals(8, info[5]);
				ipv4Found = true;
			}
		}
		assertTrue(ipv4Found);
		// Index count is past the last interface, so the call fails with -9.
		assertCode(-9, () -> NetworkInterfaceNatives.getVMInterfaceAddress(count, name, 2, 0, info, 18));

		// These asserts read 0 as yes and 1 as no: the loopback is expected to be up and a
		// loopback interface, not point-to-point, and without multicast.
		assertEquals(0, NetworkInterfaceNatives.isUp(name, length));
		assertEquals(0, NetworkInterfaceNatives.isLoopback(name, length));
		assertEquals(1, NetworkInterfaceNatives.isPointToPoint(name, length));
		assertEquals(1, NetworkInterfaceNatives.supportsMulticast(name, length));
		// The loopback has no hardware address, so the length written is 0.
		assertEquals(0, NetworkInterfaceNatives.getHardwareAddress(name, length, new byte[8], 8));
		assertEquals(65536, NetworkInterfaceNatives.getMTU(name, length));
		byte[] unknown = zeroTerminated("nosuchif0");
		assertCode(-9, () -> NetworkInterfaceNatives.isUp(unknown, 9));
		assertCode(-9, () -> NetworkInterfaceNatives.getMTU(unknown, 9));
	}
}
