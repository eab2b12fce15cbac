package org.calsalix.gui;

/**
 * Thrown by View.displayContent when the content cannot be shown in that View.
 */
public class UnknownFileTypeException extends Exception {

    public UnknownFileTypeException(String message) {
        super(message);
    }

    public UnknownFileTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
