/*
 * Checked exception that only wraps the underlying cause passed to its constructor.
 */
package com.melnorix.animatic.exception;

public class InvalidFileException extends Exception {
    public InvalidFileException(Throwable e) {
        super(e);
    }
}
