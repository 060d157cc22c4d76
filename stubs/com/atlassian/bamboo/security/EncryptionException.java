/* Stand-in for Bamboo's com.atlassian.bamboo.security.EncryptionException: encrypting or decrypting failed. */
package com.atlassian.bamboo.security;

public class EncryptionException extends RuntimeException {
    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
