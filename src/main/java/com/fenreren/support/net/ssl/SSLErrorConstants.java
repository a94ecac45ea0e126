package com.fenreren.support.net.ssl;

/**
 * Marks the holders of the SSL error codes, whose texts SSLErrorMessages gives.
 */
public interface SSLErrorConstants {
}
