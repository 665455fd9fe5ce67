/*
 * Checked exception that carries only a message string.
 */
package com.teldevo.support.exception;

public class LoginFailedException extends Exception {

    public LoginFailedException(String message) {
        super(message);
    }

}
