package com.fenreren.support.net.natives;

import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;

import ej.sni.NativeIOException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * OS natives methods
 */
public class NetworkAddressNatives {
    static NativeInterface S3Interface = HIL.getInstance();

    /**
     * Network code set that returns the name of local host in the byte array provided as first param.
     * 
     * @param result Byte array where to put the name, terminates to zero.
     * @param length Length of the byte array
     */
    public static int getLocalHostnameNative(byte[] result, int length) throws NativeIOException{
        try {
            // Failure to resolve the local host is reported as -21, the same code the DNS natives
            // use.
            InetAddress addr = InetAddress.getLocalHost();

            String hostname = addr.getHostName();
            byte[] name = hostname.getBytes();
            int len = name.length;
            // result must hold len+1 bytes. The extra byte is the zero terminator, which the flush
            // includes.
            if (len >= length) {
                throw new NativeIOException(-255, "Host name longer than the buffer");
            }
            System.arraycopy(name, 0, result, 0, len);
            result[len] = 0;
            
            S3Interface.flushContent(result, 0, len+1);
            
            return len;                         
        }catch(UnknownHostException e) {
            throw new NativeIOException(-21, e.getMessage());
        }
    }    
    
    /**
     * Network code set that returns the result of a look up of a wildcard address in the byte array 
     * provided as first param.
     * @param result
     * @param length
     */
    public static int lookupInaddrAny(byte[] result, int length) throws NativeIOException{
    	// get into INADDR_ANY, IP 0.0.0.0
    	result[3] = 0;
    	result[2] = 0;
    	result[1] = 0;
    	result[0] = 0;
    	
    	// A result shorter than 4 bytes throws at result[3] before any byte is written. 4 is the
    	// IPv4 address length, which is also the return value.
    	S3Interface.flushContent(result, 0, 4);
    	
        return 4;
    }
    
    /**
     * Network code set that returns the result of a look up of the loopback address in the byte array 
     * provided as first param.
     * @param result
     * @param length
     */
    public static int loopbackAddress(byte[] result, int length) throws NativeIOException{
    	// get into LOOPBACK, IP 127.0.0.1
    	result[0] = 127;
    	result[1] = 0;
    	result[2] = 0;
    	result[3] = 1;
    	
        // result needs at least 4 bytes. The return value is the IPv4 address length.
        S3Interface.flushContent(result, 0, 4);
        
        return 4;
    }
}
