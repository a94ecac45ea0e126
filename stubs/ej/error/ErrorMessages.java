// Stand-in for the simulator's API: no registry serves it. Only what the project uses.
package ej.error;

/**
 * Texts of the error codes of one category.
 */
public interface ErrorMessages {

	String category();

	String messageAt(int errorCode);
}
