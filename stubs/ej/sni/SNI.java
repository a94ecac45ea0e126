// Stand-in for the simulator's API: no registry serves it. Only what the natives use.
package ej.sni;

/**
 * Helpers for the arrays that the simulated VM hands to the natives.
 */
public class SNI {

	/**
	 * @return the text of the bytes before the first zero byte (all of them if there is none)
	 */
	public static String toJavaString(byte[] bytes) {
		int length = 0;
		while (length < bytes.length && bytes[length] != 0) {
			length++;
		}
		return new String(bytes, 0, length);
	}
}
