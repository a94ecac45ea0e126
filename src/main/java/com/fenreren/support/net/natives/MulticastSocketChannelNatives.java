package com.fenreren.support.net.natives;

import com.fenreren.cldc.s3.NativeFileDescriptorDatagramSocket;

import ej.sni.NativeIOException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;

/**
 * Network Natives methods for S3 multicast UDP socket
 */
public class MulticastSocketChannelNatives extends SocketChannelNatives {
	   
	/**
	 * Get the TTL of the socket
	 * @param fd
	 * @return the value of TTL
	 */
	public static int getTimeToLive(int fd) throws NativeIOException {
		// Same mapping as the datagram natives: a bad index or non-datagram descriptor gives -3, a
		// timeout -18, a closed channel -11, and other socket or I/O errors -255.
		try{
    		NativeFileDescriptorDatagramSocket fdObj = (NativeFileDescriptorDatagramSocket) getFD(fd);    		
    		return fdObj.getTimeToLive(); 
			
    	}catch(IndexOutOfBoundsException e){
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (ClassCastException e){
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (NullPointerException e){
    		// a null slot means the socket is closed
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (SocketTimeoutException e){
    		throw new NativeIOException(-18, e.getMessage());
    	} catch (SocketException e){
    		throw new NativeIOException(-255, e.getMessage());
    	} catch (ClosedChannelException e){
    		throw new NativeIOException(-11, e.getMessage());   		
    	}catch(IOException e){
    		throw new NativeIOException(-255, e.getMessage());
    	}    	
    }
    
	/**
	 * Set the TTL
	 * @param fd
	 * @param ttl the new value of TTL
	 */
    public static void setTimeToLive(int fd, int ttl) throws NativeIOException {
        try{
    		NativeFileDescriptorDatagramSocket fdObj = (NativeFileDescriptorDatagramSocket) getFD(fd);    		
    		// No range check is made here on ttl. It goes to the descriptor as given.
    		fdObj.setTimeToLive(ttl); 
			
    	}catch(IndexOutOfBoundsException e){
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (ClassCastException e){
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (NullPointerException e){
    		// a null slot means the socket is closed
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (SocketTimeoutException e){
    		throw new NativeIOException(-18, e.getMessage());
    	} catch (SocketException e){
    		throw new NativeIOException(-255, e.getMessage());
    	} catch (ClosedChannelException e){
    		throw new NativeIOException(-11, e.getMessage());   		
    	}catch(IOException e){
    		throw new NativeIOException(-255, e.getMessage());
    	}    	
    }
    
    
    /**
     * join or leave a multicast group
     * @param fd the socket fd
     * @param mode true if join, false if leave
     * @param mcastAddr the IP address of the multicast group
     * @param mcastAddrlength the length of the multicast address
     * @param netIfAddr the IP of the network interface
     * @param netIfAddrlength the length of the network IP
     */
    public static void joinOrLeave(int fd, boolean mode, byte[] mcastAddr, int mcastAddrlength, byte[] netIfAddr, int netIfAddrlength) throws NativeIOException {
    	S3Interface.refreshContent(mcastAddr, 0, mcastAddrlength);
    	S3Interface.refreshContent(netIfAddr, 0, netIfAddrlength);
    	try{    		
    		NativeFileDescriptorDatagramSocket fdObj = (NativeFileDescriptorDatagramSocket)getFD(fd);    		
    		
    		// Only the first mcastAddrlength bytes form the group address. It must be 4 or 16
    		// bytes long, or getByAddress throws UnknownHostException, reported as -255.
    		byte[] realMcastAddr = new byte[mcastAddrlength];
    		System.arraycopy(mcastAddr, 0, realMcastAddr, 0, mcastAddrlength);
    		InetAddress inetMcastAddr = InetAddress.getByAddress(realMcastAddr);
    		
    		NetworkInterface netIf = null;
    		// A zero netIfAddrlength leaves netIf null. NetworkInterface.getByInetAddress also
    		// returns null when no interface has the given address, so both cases reach joinGroup
    		// or leaveGroup with a null interface.
    		if (netIfAddrlength != 0){
    			byte[] realNetIfAddr = new byte[netIfAddrlength];
    			System.arraycopy(netIfAddr, 0, realNetIfAddr, 0, netIfAddrlength);
    			InetAddress inetNetIfAddr = InetAddress.getByAddress(realNetIfAddr);
    			netIf = NetworkInterface.getByInetAddress(inetNetIfAddr);
    		}
    		
    		// Membership uses only the group address. Port 0 just fills the InetSocketAddress.
    		InetSocketAddress mcastSockAddr = new InetSocketAddress(inetMcastAddr, 0);

    		if (mode)
    			fdObj.joinGroup(mcastSockAddr, netIf);
    		else
    			fdObj.leaveGroup(mcastSockAddr, netIf);    			
    	}catch(IndexOutOfBoundsException e){
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (ClassCastException e){
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (NullPointerException e){
    		// a null slot means the socket is closed
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (SocketTimeoutException e){
    		throw new NativeIOException(-18, e.getMessage());
    	} catch (SocketException e){
    		throw new NativeIOException(-255, e.getMessage());
    	} catch (ClosedChannelException e){
    		throw new NativeIOException(-11, e.getMessage());   		
    	}catch(IOException e){
    		throw new NativeIOException(-255, e.getMessage());
    	}    	
    }    
}
