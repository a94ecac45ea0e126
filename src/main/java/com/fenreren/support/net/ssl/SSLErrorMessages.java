/*
 * Maps negative SSL error codes to readable messages for the ErrorMessages interface, and labels
 * them with one fixed category string. A single instance is built when the class is initialized
 * and handed out by getInstance(), so the class holds no other state. messageAt(int) returns an
 * empty string for zero or positive codes, a fixed message for each code listed in its switch, and
 * for any other negative code a generic text that includes the number. The cases run from -201 up
 * to -2, grouped loosely by source: random device, handshake and certificate checks, self-tests,
 * ASN and certificate building, and platform buffer and socket limits.
 */
package com.fenreren.support.net.ssl;

import ej.error.ErrorMessages;

/**
 * Provides the messages associated with the SSL error codes.
 */
public class SSLErrorMessages implements ErrorMessages, SSLErrorConstants {

	// --------------------------------------------------------------------
	// Attributes
	// --------------------------------------------------------------------
	private static SSLErrorMessages instance = new SSLErrorMessages();
	/**
	 * The label returned by category() for every code, whatever the error value.
	 */
	private static final String CategorySSL = "SSL-2.1";

	// --------------------------------------------------------------------
	// Singleton
	// --------------------------------------------------------------------
	public static SSLErrorMessages getInstance()  {
		// The instance is created once during class initialization, so each call returns the same
		// object without any lazy check or locking.
		return instance;
	}

	// --------------------------------------------------------------------
	// Methods from ErrorMessages
	// --------------------------------------------------------------------
	@Override
	public String category() {
		// The same constant comes back no matter which code is being described, so a code on its
		// own does not select a category.
		return CategorySSL;
	}

	/**
	 * The message is found by one switch lookup over the code, with no table or shared state, so
	 * concurrent calls do not interact.
	 */
	@Override
	public String messageAt(int err) {
		
		// Zero and positive values are not treated as errors: they get an empty string rather than
		// the "Unknown error" text, which only negative codes can reach.
		if(err >= 0)
			return "";
		
		// The cases are not contiguous. Numbers between listed cases, such as -184, -180 or -179,
		// fall through to the default branch, so messageAt(-184) yields "Unknown error (-184)".
		switch(err){
			// Codes -201 to -197 describe failures to read or set up the random source used for
			// key material.
			case -201:  
				return "random device read would block error"; 
			case -200:  
				return "windows crypt generation error"; 
			case -199: 
				return "windows crypt init error";
			case -198: 
				return "reading random device error";
			case -197: 
				return "opening random device error";
			case -196:  
				return "Unsupported certificate encoded format";
			case -195:  
				return "Bad certificate type"; 
			case -194: 
				return "can't match cipher suite"; 
			case -193: 
				return "unsupported cipher suite";
			case -192: 
				return "Duplicate HandShake message Error";
			case -191: 
				return "Sanity Check on message order Error"; 
			case -190:  
				return "Finished received from peer before Change Cipher Error";
			case -189: 
				return "Peer sent different cert during SCR";
			case -188: 
				return "Invalid Renegotiation Error";
			case -187: 
				return "Send Callback Out of Bounds Read Error";
			case -186:  
				return "Ext Key Use server/client auth not set Error";
			case -185:  
				return "Key Use keyEncipherment not set Error";
			case -183:  
				return "Key Use digitalSignature not set Error"; 
			// Codes -182 and -101 return a single space instead of a description. That text is not
			// empty, so callers that test for "" still see these codes as having a message.
			case -182:   
				return " "; 
			case -181: 
				return "Unrecognized host name Error"; 
			case -178:  
				return "Need peer certificate verify Error"; 
			case -176:  
				return "Receive callback returned more than requested";
			case -175:  
				return "Sanity check on ciphertext failed";
			case -174:
				return "Bad KEA type found";
			case -173:  
				return "Out of order message, fatal";
			case -172:  
				return "No PEM Header Error";
			case -171:  
				return "Suites Pointer Error";
			case -168:  
				return "Maximum Chain Depth Exceeded";
			case -167:
				return "OCSP Responder lookup fail";
			case -166:
				return "OCSP Cert unknown";
			case -165:  
				return "OCSP need URL";
			case -162:  
				return "CRL missing, not loaded";
			case -161:  
				return "CRL Cert revoked";
			case -160:  
				return "OCSP Cert revoked";
			case -159:   
				return "Bad Cert Manager error";
			case -157:  
				return "Not a CA by basic constraint error";
			case -155:  
				return "ECC DHE shared failure";
			case -154:  
				return "ECC Export Key failure";
			case -153:  
				return "ECC Make Key failure";
			case -152:  
				return "Bad ECC Peer Key";
			case -151:  
				return "Bad ECC Curve or unsupported";
			case -150: 
	    	   	return "Bad ECC Curve Type or unsupported";
			// The NTRU group covers -143 to -140 only; -139 is not listed and falls to the default
			// branch.
			case -143:  
	   	    	return "NTRU decrypt error";
			case -142:  
	   	    	return "NTRU encrypt error";
			case -141: 
	   	    	return "NTRU drbg error";
			case -140:  
			    return "NTRU key error";
			case -138: 
		   	    return "peer didn't send cert";
			case -137: 
		        return "wrong client/server type";
			case -136: 
		        return "receive close notify alert";
			case -135: 
		        return "cant decode peer key";
			case -134:   
		        return "record layer length error";
			case -133:  
		        return "psk key callback error";
			case -132: 
		        return "psk server hint error";
			case -131:  
		        return "psk client identity error";
			case -130: 
		        return "verify problem based on signature";
			case -129: 
		        return "verify problem on certificate";
			case -128:  
		        return "malformed buffer input error";
			case -127: 
		        return "non-blocking socket write buffer full";
			// SSLContextSupportNatives.createContext throws code -126 for a protocol it does not
			// map, so callers of messageAt see that case as "record layer version error".
			case -126: 
		        return "record layer version error";
			case -125:  
		        return "premaster secret version mismatch error";
			case -124:   
		        return "handshake layer not ready yet, complete first";
			case -123:   
		        return "non-blocking socket wants data to be read";
			case -122:  
		        return "peer subject name mismatch";
			case -121: 
		        return "client hello malformed";
			case -120:  
		        return "build message failure";
			case -119:  
		        return "server missing DH params";
			case -118:    
		        return "error during rsa priv op";
			case -117:   
		        return "need the private key";
			case -116:   
		        return "need peer's key";
			case -114:     
		        return "error during encryption";
			case -113:      
		        return "fatal alert";
			case -112:     
		        return "error during decryption";
			case -111:   
		        return "unknown type in record header";
			case -110:   
		        return "don't have enough data to complete task";
			case -109:   
		        return "expected data, not there";
			case -108: 
		        return "error state on socket";
			case -107:   
		        return "weird handshake type";
			case -106:
		        return "parse error on header"; 
			case -105:
		        return "verify mac problem";
			case -104:
		        return "verify problem on finished";        	
			case -103:
		        return "not enough memory";
			case -102:
		        return "bad index to key rounds";		       
			case -101:
				return " ";
			// Codes -100 to -80 cover self-test failures and cryptographic state or argument
			// errors. Codes -79 to -72 are not listed and fall to the default branch.
			case -100:
		        return "AESGCM Known Answer Test check FIPS error";
			case -99:
				return "DRBG Continuous Test FIPS error";
		 	case -98:  
		        return "DRBG Known Answer Test check FIPS error";
		 	case -97:
		        return "RSA Known Answer Test check FIPS error";
		 	case -96:  
		        return "HMAC Known Answer Test check FIPS error";
		 	case -95:
		        return "DES3 Known Answer Test check FIPS error";
			case -94:  
		        return "AES Known Answer Test check FIPS error";		        	
		 	case -93:
		        return "In Core Integrity check FIPS error";	       
		 	case -92:
		        return "Output length only set, not for other use error";
		 	case -91:  
		        return "Rsa Padding error";	
		 	case -90:
		        return "FIPS Mode HMAC Minimum Key Length error";
		 	case -89:  
		        return "Random Number Generator failed";
		 	case -88:  
		        return "Name Constraint error";
		 	case -87:  
		        return "FIPS mode not allowed error";
		 	case -86:
		        return "PKCS#7 error: no matching recipient found";		
		 	case -85:  
		        return "PKCS#7 error: mismatched OID value";	
		 	case -84:
		        return "Setting cert request attributes error"; 
		 	case -83:
		        return "Bad padding, message wrong length";  
		 	case -82:
		        return "Bad state operation";  
			case -81:
		        return "Bad alignment error, no alloc help";
			case -80:
				return "Async Init error";              
			// Codes -71 to -60 are authentication-tag, input and feature errors. Codes -59 to -55
			// are not listed.
			case -71:  
		        return "AES-CCM Authentication check fail";     		
			case -70:
		        return "AES-GCM Authentication check fail";        
			case -67:
		        return "Alt Name problem, too big";  
			case -66:  
		        return "No password provided by user";
			case -65:  
		        return "Unicode password too big";
			case -64:
		        return "Feature not compiled in";
			case -63:    
				return "Bad function argument";
	        case -62:
		        return "ECC curve sum OID unsupported, invalid input"; 
	        case -61:
		        return "ECC ASN1 bad key data, invalid input";      
			case -60:
		        return "ECC input argument wrong type, invalid input"; 	  
			// Codes -54 to -31 come from certificate and key parsing. Codes -48 and -33 share the
			// same message text, so the text alone cannot tell them apart.
			case -54:
		        return "ASN OCSP signature error, confirm failure"; 
			case -53:
		        return "ASN CRL no signer error to confirm failure"; 
			case -52:
		        return "ASN CRL signature error, confirm failure"; 
			case -51:
		        return "ASN no signer error to confirm failure";
			case -50:
		        return "X.509 Critical extension ignored";
			case -49:
		        return "ASN NTRU key decode error, invalid input";
			case -48:
		        return "ASN key init error, invalid input";     
			case -47:
		        return "ASN signature error, unsupported key type";
			case -46:
		        return "ASN signature error, unsupported hash type";
			case -45:
		        return "ASN signature error, confirm failure";
			case -44:
		        return "ASN input error, not enough data";
			case -43:
		        return "ASN time error, unkown time type";	
			case -42:
		        return "ASN signature error, mismatched oid";	
			case -41:
		        return "ASN date error, current date after";
			case -40:
		        return "ASN date error, current date before";
			case -39:
		        return "ASN date error, bad size";
			case -38:
		        return "ASN oid error, unknown sum id";
			case -37:
		        return "ASN bit string error, wrong id";
			case -36:
		        return "ASN expect error, not zero";
		 	case -35:
		        return "ASN tag error, not null";
		  	case -34:
		        return "ASN object id error, invalid id";
		  	case -33: 
		        return "ASN key init error, invalid input";
		   	case -32:
		        return "ASN get big int error, invalid data";
			case -31:
		        return "ASN version error, invalid number";
			// Codes -30 to -21 come from building certificates and from RSA buffer and block
			// checks.
			case -30:
		        return "Setting extensions error";
			case -29:  
				return "Setting basic constraint CA true error";
			case -28:  
				return "Setting Cert Issuer name error";
			case -27:  
				return "Setting Certificate Subject name error";
			case -26:  
				return "Setting Certificate Date validity error";
			case -25:  
				return "Setting Certificate Public Key error";
			case -24:  
				return "Setting Certificate AlogID error";
			case -23: 
				return "Buffer error: output too small or input too big";
			case -22:  
				return "RSA buffer error: output too small or input too big";
			case -21:  
				return "RSA wrong block type for RSA function";
			// Codes -11 to -5 and -2 describe limits of the platform and its socket layer. Codes
			// -20 to -12, -4, -3 and -1 are not listed.
			case -11:
				return "Key password size bigger than the immortal buffer reserved for the key passwords";  
			case -10:  
				return "subject/issuer name chaining error";
			case -9:   
				return "basic constraints check failed: intermediate certificate is not a CA certificate";
			case -8:  
				return "No trusted certificate found";
			case -7:
				return "Certificate or key size is bigger than the immortal buffer used to process certificates and keys. Increase the maximum certificate and key size";
			case -6:  
				return "Unable to parse certificate";
			case -5:  
				return "Internal dispatch blocking queue limit reached";
			case -2:
				return "Connection reset";
			// The socket natives throw -3 for timeouts and -202 for other failures, and neither
			// code is listed. So messageAt(-3) returns "Unknown error (-3)" and messageAt(-202)
			// returns "Unknown error (-202)".
			default:
				return "Unknown error (" + err + ")";
		}
	}
}
