/*
 * Adapts a DatagramSocket, or a MulticastSocket passed as one, to the descriptor interface. No
 * streams are created, so the inherited stream fields stay null and packets move through send and
 * receive with DatagramPacket objects. Integer option codes are mapped in switches to the matching
 * socket setters and getters, with boolean options encoded as 1 for on. Multicast-only codes and
 * helper methods cast the socket to MulticastSocket and so require that class. close and
 * setSoTimeout act on the socket directly, and the latter bounds how long receive blocks.
 */
package com.fenreren.cldc.s3;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;

public class NativeFileDescriptorDatagramSocket extends NativeFileDescriptor {
	private final DatagramSocket datagramSocket;
	
	public NativeFileDescriptorDatagramSocket(DatagramSocket datagramSocket) {
		// A null socket is refused here, so every other method can use the field without a check.
		if (datagramSocket == null) {
			throw new IllegalArgumentException();
		}
		this.datagramSocket = datagramSocket;
	}
	
	@Override
	protected void initInputStream() throws IOException {
		// No input stream for datagram socket
	}

	@Override
	protected void initOutputStream() throws IOException {
		// No Output stream for datagram socket
	}

	/**
	 * The timeout argument is not used; connecting a datagram socket only fixes the remote address
	 * used by send and receive.
	 */
	@Override
	public void connect(SocketAddress addr, int timeout) throws IOException {
		datagramSocket.connect(addr);
	}
	
	/**
	 * Returns true when the socket reports itself as no longer connected after the call.
	 */
	public boolean disconnect() {
		datagramSocket.disconnect();
		return !datagramSocket.isConnected();
	}
	

	@Override
	public void bind(String hostname, int port) throws IOException {
		SocketAddress addr = new InetSocketAddress(hostname, port);
		datagramSocket.bind(addr);
	}

	@Override
	public byte[] getLocalAddress() {
		// The address bytes are copied into a new array sized 4 for IPv4 or 16 for IPv6; any other
		// address type gives null.
		try {
			final InetAddress localAddress = datagramSocket.getLocalAddress();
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
			// DatagramSocket.getLocalAddress returns null once the socket is closed, and the
			// resulting exception ends here as a null result.
			return null;
		}
	}

	@Override
	public byte[] getPeerAddress() {
		try {
			final InetAddress inetAddress = datagramSocket.getInetAddress();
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
			// getInetAddress returns null while the socket is unconnected, so an unconnected
			// socket yields null here.
			return null;
		}
	}

	@Override
	public int getPeerPort() {
		// DatagramSocket.getPort returns -1 while unconnected.
		return datagramSocket.getPort();
	}

	@Override
	public int getLocalPort() {
		return datagramSocket.getLocalPort();
	}
	
	public void send(DatagramPacket packet) throws IOException {
		datagramSocket.send(packet);
	}
	
	public void receive(DatagramPacket packet) throws IOException {
		datagramSocket.receive(packet);
	}

	@Override
	public void setOption(int option, int value) throws IOException {
		// Boolean options are on only for a value of exactly 1. Unknown codes are ignored without
		// error.
		switch (option) {
		case SOCKETOPTION_SO_SNDBUF:
			datagramSocket.setSendBufferSize(value);
			break;
		case SOCKETOPTION_SO_RCVBUF:
			datagramSocket.setReceiveBufferSize(value);
			break;
		case SOCKETOPTION_SO_REUSEADDR:
			datagramSocket.setReuseAddress(value==1);
			break;
		case SOCKETOPTION_SO_BROADCAST:
			datagramSocket.setBroadcast(value==1);
			break;
		// setLoopbackMode(true) disables loopback in java.net, so the value is inverted: 1 turns
		// looping on by passing false.
		case SOCKETOPTION_IP_MULTICAST_LOOP:
			((MulticastSocket)datagramSocket).setLoopbackMode(value!=1);
			break;
		case SOCKETOPTION_IP_TOS:
			datagramSocket.setTrafficClass(value);
			break;
		// Requires a MulticastSocket; with a plain DatagramSocket the cast throws
		// ClassCastException.
		case SOCKETOPTION_IP_TTL:
			((MulticastSocket)datagramSocket).setTimeToLive(value);
			break;
		default:
			break;
		}
	}

	@Override
	public int getOption(int option) throws SocketException, IOException {
		switch (option) {
		case SOCKETOPTION_SO_SNDBUF:
			return datagramSocket.getSendBufferSize();
		case SOCKETOPTION_SO_RCVBUF:
			return datagramSocket.getReceiveBufferSize();
		case SOCKETOPTION_SO_REUSEADDR:
			return datagramSocket.getReuseAddress()?1:0;
		case SOCKETOPTION_SO_BROADCAST:
			return datagramSocket.getBroadcast()?1:0;
		case SOCKETOPTION_IP_MULTICAST_LOOP:
			// This is the inverse of the setter's mapping, so enabled loopback reads back as 1.
			return ((MulticastSocket)datagramSocket).getLoopbackMode()?0:1;
		case SOCKETOPTION_IP_TOS:
			return datagramSocket.getTrafficClass();
		case SOCKETOPTION_IP_TTL:
			return ((MulticastSocket)datagramSocket).getTimeToLive();
			// Unknown codes fall through to return 0, which looks the same as an option that is
			// off.
			default:
		}
		return 0;
	}

	@Override
	public void setOption(int option, byte[] value)
			throws IOException {
		// The bytes are turned into an address before the code is checked, so an array of illegal
		// length throws UnknownHostException even for an unsupported code.
		final InetAddress inetAddr = InetAddress.getByAddress(value);
		
		switch (option) {
		case SOCKETOPTION_IP_MULTICAST_IF:
			((MulticastSocket)datagramSocket).setInterface(inetAddr);
			break;
		// IF2 selects the network interface that owns the given address.
		case SOCKETOPTION_IP_MULTICAST_IF2:
			((MulticastSocket)datagramSocket).setNetworkInterface(NetworkInterface.getByInetAddress(inetAddr));
			break;
		default:
			throw new UnsupportedOperationException("Unsupported option:"+option);
		}
	}

	@Override
	public byte[] getOptionBytes(int option) throws IOException {
		switch (option) {
		// Both interface codes answer with the bytes of getInterface(), so IF2 reads back an
		// address rather than an interface.
		case SOCKETOPTION_IP_MULTICAST_IF:
		case SOCKETOPTION_IP_MULTICAST_IF2:
			return ((MulticastSocket)datagramSocket).getInterface().getAddress();
		default:
			throw new UnsupportedOperationException("Unsupported option:"+option);
		}
	}

	/**
	 * Like the next five helpers, this casts the socket and so works only on a MulticastSocket.
	 */
	public void setTimeToLive(int ttl) throws IOException {
		((MulticastSocket)datagramSocket).setTimeToLive(ttl);
	}

	@SuppressWarnings("deprecation")
	public int getTimeToLive() throws IOException {
		return ((MulticastSocket)datagramSocket).getTimeToLive();
	}

	public void setMulticastInterface(InetAddress inf) throws SocketException {
		((MulticastSocket)datagramSocket).setInterface(inf);
	}

	public InetAddress getMulticastInterface() throws SocketException {
		return ((MulticastSocket)datagramSocket).getInterface();
	}

	public void joinGroup(SocketAddress mcastaddr,
			NetworkInterface netIf) throws IOException {
		((MulticastSocket)datagramSocket).joinGroup(mcastaddr, netIf); 
	}

	public void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf)
			throws IOException {
		((MulticastSocket)datagramSocket).leaveGroup(mcastaddr, netIf);
	}

	@Override
	public boolean isBound() {
		return datagramSocket.isBound();
	}

	/**
	 * Closes the socket itself, because the inherited logic only closes streams and this class has
	 * none.
	 */
	@Override
	public void close() throws IOException {
		datagramSocket.close();
	}
	
	/**
	 * Bounds how long receive waits before SocketTimeoutException; 0 waits without limit.
	 */
	@Override
protected void setSoTimeout(int timeout) throws SocketException {
	datagramSocket.setSoTimeout(timeout);
}
}
