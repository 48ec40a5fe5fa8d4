/*
 * Checked exception, with or without a message, for Intel HEX handling errors.
 */
package com.alvavia.purifylcd.intelhex;

public class IntelHexException extends Exception {
    public IntelHexException() {
        super();
    }

    public IntelHexException(String message) {
        super(message);
    }
}
