// Stand-in for the host program that loads this module: the host's unchecked crypto failure.
package org.jalrenor.security.crypto.exception;

public class CryptoRuntimeException extends RuntimeException {
    public CryptoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
