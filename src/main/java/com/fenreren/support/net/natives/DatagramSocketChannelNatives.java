package com.fenreren.support.net.natives;

import com.fenreren.cldc.s3.NativeFileDescriptorDatagramSocket;

import ej.sni.NativeIOException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;

/**
 * Network Natives methods for S3 connected UDP socket
 */
public class DatagramSocketChannelNatives extends SocketChannelNatives {
	    
    /**
     * Disconnect a socket from a remote address
     * @param fd the UDP socket fd
     */
    public static void disconnect(int fd) throws NativeIOException{
        boolean res;
            
        try {
        	NativeFileDescriptorDatagramSocket fdObj = (NativeFileDescriptorDatagramSocket) getFD(fd);
			// A dereferenced slot makes fdObj null, so the call throws NPE, reported as -3. A
			// false result is reported as -255.
			res = fdObj.disconnect();
		} catch (NullPointerException e) {
			// no fd Object
			throw new NativeIOException(-3, e.getMessage());
        } catch (ClassCastException e){
        	throw new NativeIOException(-3, e.getMessage());		
		} catch (IndexOutOfBoundsException e){
			throw new NativeIOException(-3, e.getMessage());
		}
            
        if (!res)
        	throw new NativeIOException(-255, "Disconnect fail");
    }
       
    
    /**
     * receive a packet and return its source IP
     * @param fd the UDP socket fd
     * @param dst the buffer to write
     * @param dstOffset the offset in the buffer to write
     * @param dstLength the length of the received packet
     * @param remoteHost the IP address of the source, followed by its port
     * @param remoteHostLength the length of the returned IP
     * @param absoluteTimeout the time to wait until timeout
     * @return the length of the remoteHost IP in the low 32 bits, the length of the packet in the high 32 bits
     */
    public static long receive(int fd, byte[] dst, int dstOffset, int dstLength, byte[] remoteHost, int remoteHostLength, long absoluteTimeout) throws NativeIOException {
    	try{
    		NativeFileDescriptorDatagramSocket fdObj = (NativeFileDescriptorDatagramSocket) getFD(fd);
    		    		
    		DatagramPacket packet = new DatagramPacket(dst, dstOffset, dstLength);    		
    		// The timeout is set on the descriptor before every receive, so each call waits on its
    		// own absoluteTimeout.
    		fdObj.setTimeout(absoluteTimeout);
    		fdObj.receive(packet);
    		
    		InetAddress inetAddress = packet.getAddress();
	        byte[] address = inetAddress.getAddress();
	        int addressLength = address.length;
	        System.arraycopy(address, 0, remoteHost, 0, addressLength);    
	        int port = packet.getPort();
	        // The port follows the address as 4 little-endian bytes. Port 8080 (0x1F90) gives
	        // 0x90, 0x1F, 0, 0. remoteHost must hold addressLength+4 bytes: 8 for IPv4, 20 for
	        // IPv6.
	        remoteHost[addressLength] = (byte) port;
	        remoteHost[addressLength+1] = (byte) (port >> 8);
	        remoteHost[addressLength+2] = (byte) (port >> 16);
	        remoteHost[addressLength+3] = (byte) (port >> 24);
        	
	        // This flushes the whole dstLength range, not only the received bytes.
	        S3Interface.flushContent(dst, dstOffset, dstLength);
	        S3Interface.flushContent(remoteHost, 0, addressLength+4);
      
	        // The packet length goes in the high 32 bits and the address length in the low. 100
	        // bytes from an IPv4 source gives (100 << 32) | 4.
	        return (((long)packet.getLength()) << 32) | addressLength;
        
    	}catch(IndexOutOfBoundsException e){
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (ClassCastException e){
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (NullPointerException e){
    		// a null slot means the socket is closed
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (SocketTimeoutException e){
    		throw new NativeIOException(-18, e.getMessage());
    	} catch (PortUnreachableException e){
    		// This handler must stay ahead of the SocketException one. PortUnreachableException is
    		// a SocketException subclass and would otherwise become -255.
    		throw new NativeIOException(-13, e.getMessage());		
    	} catch (SocketException e){
    		throw new NativeIOException(-255, e.getMessage());
    	} catch (ClosedChannelException e){
    		throw new NativeIOException(-11, e.getMessage());   		
    	}catch(IOException e){
    		throw new NativeIOException(-255, e.getMessage());
    	}    	
    }
    
    
    /**
     * send a packet to a destination port, IP
     * @param fd
     * @param src the buffer to send
     * @param srcoffset the offset in the buffer to send
     * @param srclength the length of the buffer to send
     * @param addr the IP of the destination
     * @param addrlength the length of the IP
     * @param port the destination port
     * @throws NativeIOException
     */
    public static void send(int fd, byte[] src, int srcoffset, int srclength, byte[] addr, int addrlength, int port) throws NativeIOException {
    	S3Interface.refreshContent(src, srcoffset, srclength);
    	S3Interface.refreshContent(addr, 0, addrlength);
    	try{
    		NativeFileDescriptorDatagramSocket fdObj = (NativeFileDescriptorDatagramSocket)getFD(fd);
    		    		
    		// Only the first addrlength bytes form the address. addrlength must be 4 or 16;
    		// otherwise UnknownHostException is reported as -255.
    		byte[] realAddr = new byte[addrlength];
    		System.arraycopy(addr, 0, realAddr, 0, addrlength);
    		InetAddress inetAddr = InetAddress.getByAddress(realAddr);    		
			
    		DatagramPacket packet = new DatagramPacket(src, srcoffset, srclength, inetAddr, port);
    		fdObj.send(packet);     		
    	}catch(IndexOutOfBoundsException e){
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (ClassCastException e){
    		throw new NativeIOException(-3, e.getMessage());
    	} catch (NullPointerException e){
    		// a null slot means the socket is closed
    		throw new NativeIOException(-3, e.getMessage());
     	} catch (SocketTimeoutException e){
    		throw new NativeIOException(-18, e.getMessage());
    	} catch (PortUnreachableException e){
    		throw new NativeIOException(-13, e.getMessage());		
    	} catch (SocketException e){
    		throw new NativeIOException(-255, e.getMessage());
    	} catch (ClosedChannelException e){
    		throw new NativeIOException(-11, e.getMessage());   		
    	}catch(IOException e){
    		throw new NativeIOException(-255, e.getMessage());
    	}    	
    }       
}
