package com.fenreren.support.net.natives;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;

import ej.sni.NativeIOException;
import ej.sni.SNI;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * The class <code>NetworkInterfaceNatives</code> is a set of native methods for a list of  
 * network interfaces in the system.
 */
public class NetworkInterfaceNatives {

	/**
	 * Every native here refreshes an argument array with S3Interface before reading it and flushes
	 * a result array after writing it; without that, the two sides would not see each other's
	 * bytes.
	 */
	static NativeInterface S3Interface = HIL.getInstance();

	/**
	 * Size of the extra data of an IPv4 address structure
	 */
	private static final int IPV4_ADDR_INFO_SIZE = (1+4+1+1+4); // tag + addr + maskbits + hasbroadcastaddr + [broadcastaddr]
	/**
	 * Size of the extra data of an IPv6 address structure
	 */
	private static final int IPV6_ADDR_INFO_SIZE = 1+16+1; // tag + addr + maskbits
	/**
	 * Tag to identify an IPv4 address
	 */
	private static final int IPV4_ADDR_TAG = 4;
	/**
	 * Tag to identify an IPv6 address
	 */
	private static final int IPV6_ADDR_TAG = 6;
	

	/**
	 * Stores the list of interface that can be used : requested from the virtual machine itself.
	 */
	public static NetworkInterface[] IfaceCache;

	
	/**
	 * Returns the name of the interface at the given index in the list of interfaces requested from the virtual machine.
	 * @param ifIndex   index of the interface (if it is supported by S3 stack : getVMInterfacesCount != 0)
	 * @param ifnameBuffer  buffer where to write the name of the interface
	 * @param ifnameBufferLength length of the given buffer
	 * @return the length of the name written during the call
  	 * @throws NativeIOException if the ifnameBuffer is too small for the interface name or the index is invalid
	 */
	public static int getVMInterface(int ifIndex, byte[] ifnameBuffer,int ifnameBufferLength) throws NativeIOException  {
		// IfaceCache is set only by getVMInterfacesCount, so until that has run every index-based
		// call returns 0 instead of failing.
		if( IfaceCache == null)
			return 0;
		else {
			try {
				// The name length is counted in bytes from getBytes(). The buffer must hold those
				// bytes plus one terminating zero, so "eth0" needs 5 bytes.
				byte[] bytes = IfaceCache[ifIndex].getName().getBytes();
				int len = bytes.length;
				System.arraycopy(bytes,0,ifnameBuffer,0,len);
				/* end the string with zero */
				ifnameBuffer[len]=0;
				/* flush the result */
				S3Interface.flushContent(ifnameBuffer, 0, len+1);
				// The returned length leaves out the terminating zero even though len+1 bytes were
				// flushed: "eth0" flushes 5 and returns 4.
				return len;
			}catch (ArrayIndexOutOfBoundsException aioobe) {
				// A bad interface index and a buffer too short for the name plus its zero both end
				// up here and are reported as error -9.
				throw new NativeIOException(-9,aioobe.getMessage());
			}catch (IllegalArgumentException iae) {
				throw new NativeIOException(-9,iae.getMessage());
			}
		}

	}

	/**
	 * Returns the number of address of this interface 
	 * @param ifIndex   index of the interface (if it is supported by S3 stack : getVMInterfacesCount != 0)
	 * @param ifnameBuffer  buffer which content the name of the interface
	 * @param ifnameBufferLength length of the given buffer
	 * @return the number of address of this interface at the moment
	 */
	public static int getVMInterfaceAddressesCount(int ifIndex, byte[] ifnameBuffer,int ifnameBufferLength) throws NativeIOException  {
		if( IfaceCache == null)
			return 0;
		else {
			int nbAddr = 0;
			try {
				// The count is taken from the interface's current address list. Because that list
				// can change, a later getVMInterfaceAddress call may find fewer entries.
				Enumeration addrEnum = IfaceCache[ifIndex].getInetAddresses();
				while (addrEnum.hasMoreElements() ) {
					nbAddr++;
					addrEnum.nextElement();
				}
				return nbAddr;
			}catch (ArrayIndexOutOfBoundsException aioobe) {
				throw new NativeIOException(-9,aioobe.getMessage());
			}
		}
	}


	/**
	 * Returns the ip address of an interface
	 * @param idxIf   index of the interface (if it is supported by S3 stack : getVMInterfacesCount != 0)
	 * @param ifnameBuffer  buffer which content the name of the interface
	 * @param ifnameBufferLength length of the given buffer
	 * @param idxIfAddr index of the address of the interface (the list of address may vary during the interface 
	 * lifetime: be sure to re-read all addresses if something has changed). This value must be lower than 
	 * "getVMInterfaceAddressesCount"
	 * @param addrInfo buffer where to write the address information
	 * @param addrInfoLength size of the buffer
  	 * @return the length of the address information written in addrInfo
  	 * @throws NativeIOException if the interface or address index is invalid, or the address type is unknown
	 */
	public static int getVMInterfaceAddress(int idxIf, byte[] ifnameBuffer, int ifnameBufferLength, int idxIfAddr, byte[] addrInfo, int addrInfoLength) throws NativeIOException {
		if( IfaceCache == null)
			return 0;
		else {
			try {
				// The address list is fetched again on every call. An idxIfAddr beyond its current
				// size raises IndexOutOfBoundsException, which is reported as -9.
				List<InterfaceAddress> addresses = IfaceCache[idxIf].getInterfaceAddresses() ;
				InterfaceAddress ifaceAddr = addresses.get(idxIfAddr) ;
				InetAddress inetAddr = ifaceAddr.getAddress();
				boolean availBroadcastAddr ;
				int     lenAddrInfo ;

				// IPv4 record, 11 bytes: [0]=4, [1..4] address, [5] prefix length, [6] broadcast
				// flag, [7..10] broadcast address. IPv6 record, 18 bytes: [0]=6, [1..16] address,
				// [17] prefix length.
				if (inetAddr instanceof Inet4Address) {
					addrInfo[0] = IPV4_ADDR_TAG;
					lenAddrInfo = IPV4_ADDR_INFO_SIZE;
					// The full 11 bytes are returned and flushed even when there is no broadcast
					// address; bytes 7..10 are then left as they were.
					availBroadcastAddr = true;
				}
				else if (inetAddr instanceof Inet6Address) {
					addrInfo[0] = IPV6_ADDR_TAG;
					lenAddrInfo = IPV6_ADDR_INFO_SIZE;
					availBroadcastAddr = false;
				}
				else {
					/*
					 * Unknown address type. Trigger an error
					 */
					throw new NativeIOException(-12, null) ;
				}

				byte addrAsByte[] = inetAddr.getAddress();
				System.arraycopy( addrAsByte, 0, addrInfo, 1, addrAsByte.length);
				// The prefix length is truncated to one byte. A /24 is stored as 24, and a /128 is
				// stored as 0x80, which must be read back as an unsigned byte.
				addrInfo[1+addrAsByte.length]=(byte)ifaceAddr.getNetworkPrefixLength();

				if (availBroadcastAddr) {
					/*
					 * Broadcast address is only defined in the context of IPv4
					 */
					InetAddress broadcast = ifaceAddr.getBroadcast();
					if (broadcast!=null) {
						/*
						 * there is a broadcast address in here
						 */
						addrInfo[addrAsByte.length+2]=1;
						byte addrBroadcastAsByte[] = broadcast.getAddress(); 
						// The broadcast address starts at offset 7 and fills bytes 7..10 of the
						// 11-byte IPv4 record.
						System.arraycopy( addrBroadcastAsByte, 0, addrInfo, addrAsByte.length+3, addrBroadcastAsByte.length);
					}
					else {
						/*
						 * no broadcast address for this interface
						 */
						addrInfo[addrAsByte.length+2]=0;
					}
				}

				/*
				 * request the flush of the array address info
				 */
				S3Interface.flushContent(addrInfo, 0, lenAddrInfo);

				return lenAddrInfo;

			}catch (IndexOutOfBoundsException iobe) {
				// This also catches an addrInfo array too small for the record, which is reported
				// as -9 like a bad index.
				throw new NativeIOException(-9,iobe.getMessage());
			}catch (IllegalArgumentException iae) {
				throw new NativeIOException(-9,iae.getMessage());
			}

		}
	}


	/**
	 * Returns the number of available interfaces
	 * @return the number of interfaces (loopback, localhost) available on the device for this VM. 
	 */
	public synchronized static int getVMInterfacesCount() throws NativeIOException {

		// Each call rebuilds IfaceCache from a fresh snapshot, so indices handed out earlier refer
		// to the new order afterwards.
		Enumeration ifEnumeration;
		try {
			ifEnumeration = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException se ) {
			throw new NativeIOException(-255, se.getMessage());
		}
		
		// A null enumeration means no interfaces. The cache is left untouched in that case.
		if (ifEnumeration == null)
			/* there is no Network Interface */
			return 0; 
		else {

			/* 
			 * we count all the interfaces, we have to aggregate the informations.
			 */
			Vector aggregatedInterfaces = new Vector();
			// The enumeration can be walked only once, and the array size has to be known first,
			// so the elements are gathered into a Vector before being copied out.
			while (ifEnumeration.hasMoreElements()) 
				aggregatedInterfaces.add(ifEnumeration.nextElement());
			
			/*
			 * Now we've gathered all the list of interface : so we copy it into a cache.
			 */
			IfaceCache = new NetworkInterface[aggregatedInterfaces.size()] ;
			aggregatedInterfaces.copyInto(IfaceCache);
			return IfaceCache.length;
		}		
	}

	/**
	 * Returns the Network Interface "up" status
	 * @param ifName  Name of the interface
	 * @param ifNameLen   length of the name of the interface in the ifName array
	 * @return 0 if the interface is up, 1 if the interface is down
	 */
	public static int isUp(byte []ifName,int ifNameLen) throws NativeIOException{
		/* 	
		 * refresh the ifName array to get the name of the interface 
		 */
		S3Interface.refreshContent(ifName,0,ifNameLen+1);

		/*
		 * Build a string from the name given in argument
		 */
		String ifname = SNI.toJavaString(ifName);
		
		// The name was refreshed with ifNameLen+1 bytes so that it includes its terminating zero,
		// which toJavaString needs to find the end of the string.
		try {
			NetworkInterface netIf=NetworkInterface.getByName(ifname);
			if (netIf==null)
				throw new NativeIOException(-9,"Unknown network interface \""+ifname+"\"");
			else {
				
				boolean isUp = netIf.isUp(); 
				// The result is inverted from the boolean: 0 means up and 1 means down. The other
				// flag natives follow the same 0-for-true convention.
				return isUp?0:1;
			}
		}catch (SocketException se ) {
			throw new NativeIOException(-255, se.getMessage());
		}
	}

	/**
	 * Returns the Network interface "loopback" status
	 * @param ifName  Name of the interface
	 * @param ifNameLen   length of the name of the interface in the ifName array
	 * @return 0 if this is a loopback interface, 1 if it is not
	 */
	public static int isLoopback(byte []ifName,int ifNameLen)  throws NativeIOException {
		/* 	
		 * refresh the ifName array to get the name of the interface 
		 */
		S3Interface.refreshContent(ifName,0,ifNameLen+1);
	
		/*
		 * Build a string from the name given in argument
		 */
		String ifname = SNI.toJavaString(ifName);
		
		try {
			NetworkInterface netIf=NetworkInterface.getByName(ifname);
			if (netIf==null)
				throw new NativeIOException(-9,"Unknown network interface \""+ifname+"\"");
			else {
				// 0 means loopback and 1 means not loopback; an unknown name is an error (-9)
				// rather than a result.
				return netIf.isLoopback() ? 0 : 1;
			}
		}catch (SocketException se ) {
			throw new NativeIOException(-255, se.getMessage());
		}

		
	}

	/**
	 * Returns the Network interface "PointToPoint" status
	 * @param ifName  Name of the interface
	 * @param ifNameLen   length of the name of the interface in the ifName array
	 * @return 0 if this is a PointToPoint interface, 1 if this is not a point to point interface
	 */
	public static int isPointToPoint(byte []ifName,int ifNameLen) throws NativeIOException {
		/* 	
		 * refresh the ifName array to get the name of the interface 
		 */
		S3Interface.refreshContent(ifName,0,ifNameLen+1);
	
		/*
		 * Build a string from the name given in argument
		 */
		String ifname = SNI.toJavaString(ifName);
		
		try {
			NetworkInterface netIf=NetworkInterface.getByName(ifname);
			if (netIf==null)
				throw new NativeIOException(-9,"Unknown network interface \""+ifname+"\"");
			else {
				// 0 means point-to-point and 1 means not.
				return netIf.isPointToPoint() ? 0 : 1;
			}
		}catch (SocketException se ) {
			throw new NativeIOException(-255, se.getMessage());
		}

	}

	/**
	 * Returns the Network interface "SupportsMulticast" status
	 * @param ifName  Name of the interface
	 * @param ifNameLen   length of the name of the interface in the ifName array
	 * @return 0 if this interface supports multicast operations, 1 if it does not
	 */
	public static int supportsMulticast(byte []ifName,int ifNameLen) throws NativeIOException {
		/* 	
		 * refresh the ifName array to get the name of the interface 
		 */
		S3Interface.refreshContent(ifName,0,ifNameLen+1);
	
		/*
		 * Build a string from the name given in argument
		 */
		String ifname = SNI.toJavaString(ifName);
		
		try {
			NetworkInterface netIf=NetworkInterface.getByName(ifname);
			if (netIf==null)
				throw new NativeIOException(-9,"Unknown network interface \""+ifname+"\"");
			else {
				// 0 means multicast is supported and 1 means it is not.
				return netIf.supportsMulticast()?0:1;
			}
		}catch (SocketException se ) {
			throw new NativeIOException(-255, se.getMessage());
		}

	}

	/**
	 * Returns the Network interface hardware address
	 * @param ifName  Name of the interface
	 * @param ifNameLen   length of the name of the interface in the ifName array
	 * @param hwAddr   array to store the hardware address of the interface
	 * @param hwAddrLen   size of the hwAddr array
	 * @return the size of the interface hardware address or 0 if the interface doesn't have any hardware address
	 */
	public static int getHardwareAddress(byte []ifName,int ifNameLen,byte []hwAddr,int hwAddrLen) throws NativeIOException {
		/* 	
		 * refresh the ifName array to get the name of the interface 
		 */
		S3Interface.refreshContent(ifName,0,ifNameLen+1);
	
		/*
		 * Build a string from the name given in argument
		 */
		String ifname = SNI.toJavaString(ifName);
		
		try {
			NetworkInterface netIf=NetworkInterface.getByName(ifname);
			// Unlike the flag natives, an unknown interface here is not an error; it returns 0,
			// the same as an interface with no hardware address.
			if (netIf==null)
				/* The interface doesn't exists, we return 0 */
				return 0 ;
			else {
				byte[] tmp_hwAddr = netIf.getHardwareAddress();
				if (tmp_hwAddr==null)
					/* no hw addr */
					return 0 ;
				else {
					/* Copy the field here */
					int lenHwAddr = tmp_hwAddr.length;
					/* 
					 * Verify if the destination array is large enough for
					 * the hardware address array; if it is not, we simply return 0.
					 */
					if (hwAddrLen<tmp_hwAddr.length)
						return 0;

					/*
					 * fill the final hardware address array 
					 */
					System.arraycopy(tmp_hwAddr,0,hwAddr,0,lenHwAddr);
					// Only the bytes of the hardware address are flushed, for example 6 for an
					// Ethernet address; the rest of hwAddr is neither written nor flushed.
					S3Interface.flushContent(hwAddr, 0, lenHwAddr);
					return lenHwAddr;
				}
			}
		}catch (SocketException se ) {
			throw new NativeIOException(-255, se.getMessage());
		}
	}

	/**
	 * Returns the Network interface MTU (maximum transmission unit)
	 * @param ifName  Name of the interface
	 * @param ifNameLen   length of the name of the interface in the ifName array
	 * @return the interface MTU length, as reported by the interface
	 * @throws NativeIOException if the interface doesn't exist or there's a problem detected
	 */
	public static int getMTU(byte [] ifName,int ifNameLen) throws NativeIOException {
		int mtu;
		/* 
	 	 * refresh the ifName array to get the name of the interface 
	 	 */
		S3Interface.refreshContent(ifName,0,ifNameLen+1);

		/*
		 * Build a string from the name given in argument
		 */
		String ifname = SNI.toJavaString(ifName);

		try {
			NetworkInterface netIf=NetworkInterface.getByName(ifname);
			if (netIf==null)
				/* The interface doesn't exists */
				throw new NativeIOException(-9,"Unknown network interface \""+ifname+"\"");
			else {
				mtu = netIf.getMTU();
			}

			/*
			 * On Windows, a loopback interface may report an unknown MTU (-1): report 65536 instead
			 */
			if (mtu<0) {
				String jvmOs = System.getProperty("os.name");
				if (jvmOs.startsWith("Windows")) {
					// Only a loopback interface reporting exactly -1 on Windows is changed to
					// 65536. Any other negative MTU is returned unchanged.
					if (netIf.isLoopback() && (mtu==-1)) {
						mtu = 65536;
					}
				}
			}
			return mtu;
		}catch (SocketException se ) {
			throw new NativeIOException(-255, se.getMessage());
		}

	}

}
