package com.fenreren.support.net.natives;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;

import ej.sni.NativeIOException;
import ej.sni.SNI;

import java.net.InetAddress;

/**
 * DNS Natives
 */
public class DNSNatives{	
    static NativeInterface S3Interface = HIL.getInstance();

	/** 
	 * Inet Addressing code set that returns the host name of an IP given in byte format.
	 * 
	 * @param address IP address
     * @param hostname buffer receiving the zero-terminated host name
     * @return length of the host name
     */
	public static int getHostByAddr(byte[] address, int addresslen, byte[] hostname, int hostnamelen) throws NativeIOException{
		try{			
			// The address array is passed whole to InetAddress.getByAddress, so its length must be
			// 4 or 16. Any failure, including an unresolvable address, becomes -21.
			S3Interface.refreshContent(address, 0, addresslen);
					
			InetAddress addr = InetAddress.getByAddress(address);		
			
			String host = addr.getHostName();
			int len = host.length();
			System.arraycopy(host.getBytes(), 0, hostname, 0, len);
			// hostname must hold len+1 bytes. The extra byte is the terminating zero, which the
			// flush includes.
			hostname[len] = 0;
			S3Interface.flushContent(hostname, 0, len+1);
			
			return len;
		}catch(Exception e){					
			throw new NativeIOException(-21, e.getMessage());			
		}
	}
	
	/** 
	 * Inet Addressing code set that returns the address at a given index among the addresses of a host.
	 * 
	 * @param index the index in the list of IPs
	 * @param hostname name or IPv4 address
     * @param address buffer receiving the corresponding address
     * @return length of the address
	 */
	public static int getHostByNameAt(int index, byte[] hostname, int hostnamelen, byte[] address, int addresslen) throws NativeIOException{
		// The +1 covers the zero terminator that SNI.toJavaString reads up to.
		S3Interface.refreshContent(hostname, 0, hostnamelen+1);
		
		try{
			String hostname_str = SNI.toJavaString(hostname);
			InetAddress[] addrs = InetAddress.getAllByName(hostname_str);
							
            // An index at or past the number of resolved addresses throws, reported as -21.
            // address must hold 4 or 16 bytes.
            byte[] res = addrs[index].getAddress();         
            
            int len = res.length;
            System.arraycopy(res, 0, address, 0, len);            
            S3Interface.flushContent(address, 0, len);
            
            return len;  
        }catch(Exception e) {                    
        	throw new NativeIOException(-21, e.getMessage());
        }
	}
	
	/** 
	 * Inet Addressing code set that returns the number of address for a give hostname or IP.
	 * 
	 * @param hostname name or IPv4 address
	 */
	public static int getHostByNameCount(byte[] hostname, int hostnamelen) throws NativeIOException{
		S3Interface.refreshContent(hostname, 0, hostnamelen+1);
		
		try{
			String hostname_str = SNI.toJavaString(hostname);
			InetAddress[] res = InetAddress.getAllByName(hostname_str);
                        
            return res.length;  
        }catch(Exception e) {                    
        	throw new NativeIOException(-21, e.getMessage());
        }
	}
}
