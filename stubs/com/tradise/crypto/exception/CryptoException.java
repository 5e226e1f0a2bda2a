// Stand-in for the com.tradise.crypto signing library (see CryptoServiceProvider).
package com.tradise.crypto.exception;

public class CryptoException extends Exception {

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
