// Stand-in for the simulator engine: no registry serves it. Only what the natives use.
package com.fenreren.hil;

/**
 * Keeps the arrays of the simulated VM and the natives in step: refresh before a native reads a
 * range, flush after it writes one.
 */
public interface NativeInterface {

	void refreshContent(byte[] array, int offset, int length);

	void flushContent(byte[] array, int offset, int length);
}
