package com.fenreren.support.net.natives;

import com.fenreren.cldc.s3.NativeFileDescriptor;
import com.fenreren.cldc.s3.NativeFileDescriptorSocket;
import com.fenreren.hil.HIL;
import com.fenreren.hil.NativeInterface;

import ej.sni.NativeIOException;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Network Natives methods for S3
 */
public class ChannelNatives {
  /**
   * Shared HIL interface. Every method reading a caller array refreshes it first, and every method
   * filling one flushes exactly the bytes it wrote.
   */
  static NativeInterface S3Interface = HIL.getInstance();  
  
  /** 
   * Pool of socket descriptors
   */
  protected static ArrayList<NativeFileDescriptor> FD_Pool = new ArrayList<NativeFileDescriptor>();
  
	/**
	 * Initialize networking.
	 */
	public static void initialize(){
	}
    
    /**
     * Get an option native value for a given socket descriptor and given option
     *
     * @param fd Socket descriptor
     * @param id Option Id
     * @return Option value
     */
    public static int getOption(int fd, int id) throws NativeIOException {    
    	// Mapping used throughout: a bad index, a wrong descriptor type or a null slot gives -3,
    	// and any other IOException gives -255.
    	try{
	    	NativeFileDescriptor fdObj = getFD(fd);
			int opt;
			
			// Only a null slot counts as closed. An NPE thrown from inside getOption on a live
			// descriptor yields 0 instead of an error.
			try{
				opt = fdObj.getOption(id);
			} catch (NullPointerException e){
				// a null descriptor means the socket is closed
				if (fdObj == null){
					throw new NativeIOException(-3, e.getMessage());
				}
				opt = 0;
			}
	        return opt;
		}catch(IndexOutOfBoundsException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(ClassCastException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(NativeIOException e){
			throw e;
		}catch(IOException e){
			throw new NativeIOException(-255, e.getMessage());
		}
    }

    /**
     * Set an option native value for a given socket descriptor
     *
     * @param fd Socket descriptor
     * @param id Option Id
     * @param opt value
     */
    public static void setOption(int fd, int id, int opt) throws NativeIOException{
    	try{
	    	NativeFileDescriptor fdObj = getFD(fd);	
	    	fdObj.setOption(id, opt);
		}catch(ClassCastException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(IndexOutOfBoundsException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(IOException e){
			throw new NativeIOException(-255, e.getMessage());
		}catch(NullPointerException e){
			throw new NativeIOException(-3, e.getMessage());
		}
    }
 
    /**
     * Get an option value for a given socket descriptor and given option
     * This method is intended to be used only for the methods requiring to return a byte array
     * 
     * @param fd Socket descriptor
     * @param id Option Id
     * @param valoptArray the array that will contain the result
     * @param lenArray length of the array
     * @return Length of the option value
     */
    public static int getOption(int fd, int id, byte[] valoptArray, int lenArray) throws NativeIOException{
    	try{
	    	NativeFileDescriptor fdObj = getFD(fd);	    
				
			try{
				// A null option array on a live descriptor also reaches the NPE handler and
				// returns 0. If valoptArray is shorter than the option, arraycopy throws
				// IndexOutOfBoundsException, reported as -3.
				byte[] valopt = fdObj.getOptionBytes(id);
				int len = valopt.length;
				System.arraycopy(valopt, 0, valoptArray, 0, len);
				S3Interface.flushContent(valoptArray, 0, len);
				return len;
			} catch (NullPointerException e){
				// a null descriptor means the socket is closed
				if (fdObj == null){
		    		throw new NativeIOException(-3, "Socket closed");
		    	}
		    	return 0;
			}
		}catch(IndexOutOfBoundsException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(ClassCastException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(NativeIOException e){
			throw e;
		}catch(IOException e){
			throw new NativeIOException(-255, e.getMessage());
		}
    }

    /**
     * Set an option value for a given socket descriptor.
     * This method is intended to be used only for the methods requiring to pass a byte array
     * 
     * @param fd Socket descriptor
     * @param id Option Id
     * @param valopt value
     */
    public static void setOption(int fd, int id, byte[] valopt, int valoptlength) throws NativeIOException{
    	try{
    		S3Interface.refreshContent(valopt, 0, valoptlength);
    		// Only the first valoptlength bytes are passed on. A 16-byte buffer with valoptlength
    		// 4 becomes a 4-byte array, so the descriptor sees the option's exact size.
    		byte[] valoptBArray = new byte[valoptlength]; 
    		System.arraycopy(valopt, 0, valoptBArray, 0, valoptlength);
	    		    	    	    	
	    	NativeFileDescriptor fdObj = getFD(fd);	
	    	fdObj.setOption(id, valoptBArray); 
	    	
		}catch(ClassCastException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(IndexOutOfBoundsException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(IOException e){
			throw new NativeIOException(-255, e.getMessage());
		}catch(NullPointerException e){
			throw new NativeIOException(-3, e.getMessage());
		}
    }

    /**
     * Bind a socket descriptor a given address and port
     *
     * @param fd Socket descriptor
     * @param address Address
     * @param port Port
     */
	public static void bind(int fd, byte[] address, int addresslen, int port) throws NativeIOException {
		S3Interface.refreshContent(address, 0, addresslen);
		try{
	    	NativeFileDescriptor fdObj = getFD(fd);
	     	byte[] addrArray = new byte[addresslen]; 
	        System.arraycopy(address, 0, addrArray, 0, addresslen);
	        // InetAddress.getByAddress accepts only 4 or 16 bytes. Any other addresslen throws
	        // UnknownHostException, an IOException reported as -255. bind takes the textual form.
	        String ipaddress = InetAddress.getByAddress(addrArray).getHostAddress();
		    
			try{
				fdObj.bind(ipaddress, port);
			} catch (NullPointerException e){
				throw new NativeIOException(-3, "Socket closed");
			}
		
	    }catch(IndexOutOfBoundsException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(ClassCastException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(BindException e){
			// This handler must stay ahead of the IOException one. BindException is an IOException
			// subclass, and reordering would turn -7 into -255.
			throw new NativeIOException(-7, e.getMessage());			
		}catch(NativeIOException e){
			throw e;
		}catch(java.io.IOException e){
			throw new NativeIOException(-255, e.getMessage());
		}
	}
	
	/**
	 * Put the socket in listen mode
	 *
	 * @param fd Socket descriptor
     * @param backlog Length of the queue waiting connections
	 */
	public static void listen(int fd, int backlog) throws NativeIOException {
	}

    /**
     * Close socket and all associated data
     *
     * @param fd Socket descriptor
     */
	public static void closeNative(int fd) throws NativeIOException{
		try{
	    	NativeFileDescriptor fdObj = getFD(fd);
	    	
			try{
				// The slot is cleared only after close returns normally. If close throws, the
				// descriptor stays in the pool at the same index.
				fdObj.close();
	    		dereferenceFD(fd);    		    
			} catch (NullPointerException e){
				throw new NativeIOException(-3, "Socket closed");
			}
		}catch(IndexOutOfBoundsException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(NullPointerException e){
			// No FD with this index
			throw new NativeIOException(-3, e.getMessage());
		}catch(NativeIOException e){
			throw e;
		}catch(java.io.IOException e){
			throw new NativeIOException(-255, e.getMessage());
    	}
	}
		
	
	/**
	 * Shutdown an active socket
	 * @param fd
	 */
    public static void shutdown(int fd)  throws NativeIOException {
		try{
			Socket socket = ((NativeFileDescriptorSocket) getFD(fd)).getSocket();
			socket.shutdownInput();
			socket.shutdownOutput();
		}catch(IndexOutOfBoundsException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(ClassCastException e){
			throw new NativeIOException(-3, e.getMessage());
		}catch(NullPointerException e){
			// a null slot means the socket is closed
			throw new NativeIOException(-3, e.getMessage());
		}catch(IOException e){
			throw new NativeIOException(-255, e.getMessage());
		}
	}

    /**
     * Dereference a file descriptor
     *
     * @param index Socket descriptor index
     */
    public static void dereferenceFD(int index){
        synchronized(FD_Pool){
            // Slots are nulled, never removed, so the indices of other descriptors stay valid. A
            // later getFD on this index returns null, which callers treat as closed.
            FD_Pool.set(index, null);
        }
    }
    
    /**
     * Retrieve a file descriptor
     *
     * @param index Socket descriptor index
     * @return File descriptor
     * @throw IndexOutOfBoundsException If index specified does not exist in the array list.
     */
    public static NativeFileDescriptor getFD(int index) throws IndexOutOfBoundsException{
        synchronized(FD_Pool){
            // Negative or past-end indices throw IndexOutOfBoundsException. A dereferenced slot
            // returns null.
            return FD_Pool.get(index);
        }
    }
    
    /**
     * Add a file descriptor and return the descriptor index
     *
     * @return Descriptor Id
     * @throw IndexOutOfBoundsException Never thrown here
     */

    public static int addFD(NativeFileDescriptor fd) throws IndexOutOfBoundsException{
        synchronized(FD_Pool) {
            // The new descriptor's index is the size before the add: with 3 entries in the pool it
            // gets 3. Indices are never reused, because slots are only nulled.
            int s = FD_Pool.size();
            FD_Pool.add(fd);
            return s;
        }
    }
}
