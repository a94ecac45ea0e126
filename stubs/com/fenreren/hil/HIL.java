// Stand-in for the simulator engine: no registry serves it. Only what the natives use.
package com.fenreren.hil;

/**
 * In one process the arrays a native gets are the caller's own, so there is nothing to copy.
 */
public class HIL implements NativeInterface {

	private static final HIL INSTANCE = new HIL();

	public static NativeInterface getInstance() {
		return INSTANCE;
	}

	@Override
	public void refreshContent(byte[] array, int offset, int length) {
		// the caller's array is already the native's
	}

	@Override
	public void flushContent(byte[] array, int offset, int length) {
		// the native wrote into the caller's array
	}
}
