// Stand-in for the simulator's API: no registry serves it. Only what the natives use.
package ej.sni;

import java.io.IOException;

/**
 * Failure of a native, carrying the negative error code that the simulated VM reads.
 */
public class NativeIOException extends IOException {

	private final int errorCode;

	public NativeIOException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
